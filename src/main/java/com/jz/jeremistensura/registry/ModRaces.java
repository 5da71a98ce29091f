package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.race.DokkaebiRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's races through one deferred register on the mod event bus.
 */
public final class ModRaces {
    private ModRaces() {
    }

    private static final DeferredRegister<ManasRace> RACES = DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "jeremis_tensura");

    /**
     * The entry race of the Dokkaebi line, offered in the reincarnation pools by
     * ReincarnationPoolInjector.
     */
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_EGG =
            RACES.register("dokkaebi_egg", () -> new DokkaebiRace(DokkaebiRace.Stage.EGG));

    public static void init(IEventBus modEventBus) {
        RACES.register(modEventBus);
    }
}
