// Stand-in for ManasCore's race storage, written from this project's callers.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** The race id an entity has, kept as "manascore:race" in the entity's attached data. */
public class RaceStorage {
    private static final String KEY = "manascore:race";
    private final LivingEntity owner;

    public RaceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public Optional<ManasRaceInstance> getRace() {
        ResourceLocation id = ResourceLocation.tryParse(owner.hostAttachments().getString(KEY));
        ManasRace race = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        return race == null ? Optional.empty() : Optional.of(new ManasRaceInstance(race));
    }

    public void setRace(ManasRace race) {
        owner.hostAttachments().putString(KEY, race.getRegistryName().toString());
    }
}
