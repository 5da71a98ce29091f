// Stand-in for ManasCore's skill API, written from this project's callers.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final SkillRegistry REGISTRY = Registry.register(BuiltInRegistries.REGISTRY, KEY.location(), new SkillRegistry(KEY));
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();

    static {
        // Each learned skill hears of its owner's respawn.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            for (ManasSkillInstance instance : getSkillsFrom(player).getLearnedSkills()) {
                instance.getSkill().onRespawn(instance, player, event.isEndConquered());
            }
        });
    }

    private SkillAPI() {
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return KEY; }

    public static SkillRegistry getSkillRegistry() { return REGISTRY; }

    /** The skills an entity holds; they live in the entity's attached data. */
    public static synchronized SkillStorage getSkillsFrom(LivingEntity entity) {
        return STORAGES.computeIfAbsent(entity, SkillStorage::new);
    }
}
