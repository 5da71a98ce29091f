// Stand-in for ManasCore's race API, written from this project's callers.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final Registry<ManasRace> REGISTRY = Registry.register(BuiltInRegistries.REGISTRY, KEY.location(), new Registry<>(KEY));

    private RaceAPI() {
    }

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return KEY; }

    public static Registry<ManasRace> getRaceRegistry() { return REGISTRY; }

    /** The race an entity has; it lives in the entity's attached data. */
    public static RaceStorage getRaceFrom(LivingEntity entity) {
        return new RaceStorage(entity);
    }
}
