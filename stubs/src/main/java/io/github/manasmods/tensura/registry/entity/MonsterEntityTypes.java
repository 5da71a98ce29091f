// Stand-in for Tensura's monster entity types, written from this project's callers.
package io.github.manasmods.tensura.registry.entity;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/** Tensura's monsters that the callers spawn, each a plain mob of its own type. */
public final class MonsterEntityTypes {
    public static final Supplier<EntityType<Monster>> ARMY_WASP = register("army_wasp");
    public static final Supplier<EntityType<Monster>> ARMORSAURUS = register("armorsaurus");
    public static final Supplier<EntityType<Monster>> TEMPEST_SERPENT = register("tempest_serpent");
    public static final Supplier<EntityType<Monster>> DIREWOLF = register("direwolf");

    private MonsterEntityTypes() {
    }

    private static Supplier<EntityType<Monster>> register(String id) {
        EntityType<Monster> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", id),
                EntityType.Builder.of(Monster::new, MobCategory.MONSTER).build(id));
        return () -> type;
    }

    public static final class Monster extends Mob {
        private Monster(EntityType<Monster> type, Level level) {
            super(type, level);
        }
    }
}
