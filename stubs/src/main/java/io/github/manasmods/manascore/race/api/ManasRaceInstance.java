// Stand-in for ManasCore's race instance, written from this project's callers.
package io.github.manasmods.manascore.race.api;

import net.minecraft.resources.ResourceLocation;

/** The race an entity has. */
public class ManasRaceInstance {
    private final ManasRace race;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() { return race; }

    public ResourceLocation getRaceId() { return race.getRegistryName(); }
}
