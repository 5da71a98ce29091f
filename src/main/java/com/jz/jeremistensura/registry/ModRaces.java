/*
 * Declares the mod's races in a deferred register keyed by the race API's registry key, and init
 * attaches it to the mod event bus. The Dokkaebi line is derived from DokkaebiRace.Stage, so
 * adding a Stage constant adds a race.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.race.ChickenRace;
import com.jz.jeremistensura.race.DokkaebiRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's races through one deferred register on the mod event bus.
 */
public final class ModRaces {
    private ModRaces() {
    }

    /**
     * EGG gets its own holder and skip(1) registers every later constant by its name lowercased
     * with Locale.ROOT; for example SEMI_ADVANCED becomes the id dokkaebi_semi_advanced.
     */
    private static final DeferredRegister<ManasRace> RACES = DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "jeremis_tensura");

    /**
     * The entry race of the Dokkaebi line, offered in the reincarnation pools by
     * ReincarnationPoolInjector.
     */
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_EGG =
            RACES.register("dokkaebi_egg", () -> new DokkaebiRace(DokkaebiRace.Stage.EGG));
    /** The later stages of the Dokkaebi line, each its own race, from Low to King. */
    public static final List<DeferredHolder<ManasRace, DokkaebiRace>> DOKKAEBI_STAGES = Arrays.stream(DokkaebiRace.Stage.values()).skip(1)
            .map(stage -> RACES.register("dokkaebi_" + stage.name().toLowerCase(Locale.ROOT), () -> new DokkaebiRace(stage))).toList();
    /** The raw-chicken side evolution. */
    public static final DeferredHolder<ManasRace, ChickenRace> CHICKEN = RACES.register("chicken", ChickenRace::new);
    /** The Lesser Ocean Spirit and Player entry races, offered in the reincarnation pools beside the egg. */
    public static final DeferredHolder<ManasRace, ManasRace> LESSER_OCEAN_SPIRIT = RACES.register("lesser_ocean_spirit", () -> new ManasRace() {});
    /**
     * Like LESSER_OCEAN_SPIRIT, this is an anonymous subclass with no overrides, so it behaves as
     * the base ManasRace.
     */
    public static final DeferredHolder<ManasRace, ManasRace> PLAYER = RACES.register("player", () -> new ManasRace() {});

    public static void init(IEventBus modEventBus) {
        RACES.register(modEventBus);
    }
}
