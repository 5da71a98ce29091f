/*
 * Declares four entity types in one deferred register and attaches it to the mod event bus in
 * init. Each type is built from its entity's constructor in the MISC mob category, with the same
 * string passed to register and to build. The holders resolve only after the entity type registry
 * has been populated.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's entity types through one deferred register on the mod event bus.
 */
public final class ModEntities {
    private ModEntities() {
    }

    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "jeremis_tensura");

    /**
     * MISC is the category natural mob spawning does not use, so these types are not counted
     * against hostile or passive spawn caps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ConstellationManifestationEntity>> CONSTELLATION_MANIFESTATION =
            ENTITIES.register("constellation_manifestation", () -> EntityType.Builder
                    .<ConstellationManifestationEntity>of(ConstellationManifestationEntity::new, MobCategory.MISC)
                    .build("constellation_manifestation"));

    public static final DeferredHolder<EntityType<?>, EntityType<AvatarEntity>> AVATAR =
            ENTITIES.register("avatar", () -> EntityType.Builder
                    .<AvatarEntity>of(AvatarEntity::new, MobCategory.MISC)
                    .build("avatar"));

    public static final DeferredHolder<EntityType<?>, EntityType<NpcIncarnationEntity>> NPC_INCARNATION =
            ENTITIES.register("npc_incarnation", () -> EntityType.Builder
                    .<NpcIncarnationEntity>of(NpcIncarnationEntity::new, MobCategory.MISC)
                    .build("npc_incarnation"));

    /**
     * The build argument is the type's id string; keep it equal to the register name when renaming
     * an entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcDokkaebiEntity>> NPC_DOKKAEBI =
            ENTITIES.register("npc_dokkaebi", () -> EntityType.Builder
                    .<NpcDokkaebiEntity>of(NpcDokkaebiEntity::new, MobCategory.MISC)
                    .build("npc_dokkaebi"));

    /**
     * Call during mod construction; if the register is attached later, every holder stays unbound
     * and get() cannot resolve.
     */
    public static void init(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
    }
}
