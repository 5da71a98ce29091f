// Stand-in for ManasCore's race, written from this project's callers.
package io.github.manasmods.manascore.race.api;

import net.minecraft.resources.ResourceLocation;

/** A race kind, registered under {@link RaceAPI#getRaceRegistryKey()}. */
public abstract class ManasRace {
    public ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getKey(this);
    }
}
