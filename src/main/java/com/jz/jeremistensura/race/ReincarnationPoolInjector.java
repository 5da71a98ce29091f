/*
 * Edits the Tensura reincarnation config so that this mod's starter unique skills and entry races
 * appear in its pools. Skills are reconciled on every call: managed ids are removed from the
 * starting and second skill lists, and only the enabled ones are added back. Races are seeded at
 * most once, tracked by marker files beside the config file: a pending file is written before
 * seeding and a completion marker after a successful save. A backup with neither marker counts as
 * an older install that is treated as already seeded. When anything changed, a one-time backup of
 * the config file is made before saving.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class ReincarnationPoolInjector {
    /**
     * Managed ids: any of these in the skill lists is removed and re-added only if enabled, so a
     * user's own entry for a disabled one is dropped.
     */
    private static final List<String> STARTER_UNIQUES = List.of(
            "jeremis_tensura:awakener",
            "jeremis_tensura:false_mirage",
            "jeremis_tensura:collector",
            "jeremis_tensura:manslaughter",
            "jeremis_tensura:possessed",
            "jeremis_tensura:equivalent_exchange",
            "jeremis_tensura:adaptor",
            "jeremis_tensura:reader",
            "jeremis_tensura:returner",
            "jeremis_tensura:the_world",
            "jeremis_tensura:heavenly_acceleration",
            "jeremis_tensura:divine_blessing",
            "jeremis_tensura:restless_gambler",
            "jeremis_tensura:evil_kitchen",
            "jeremis_tensura:rulebook",
            "jeremis_tensura:judgement",
            "jeremis_tensura:deadly_sentencing",
            "jeremis_tensura:avatar",
            "jeremis_tensura:ocean_memory",
            "jeremis_tensura:one_for_all"
    );
    private static final String DOKKAEBI_EGG = "jeremis_tensura:dokkaebi_egg";
    private static final String OCEAN_SPIRIT_ENTRY = "jeremis_tensura:lesser_ocean_spirit";
    private static final String PLAYER = "jeremis_tensura:player";
    private static final List<String> ENTRY_RACES = List.of(DOKKAEBI_EGG, OCEAN_SPIRIT_ENTRY, PLAYER);
    /**
     * Suffix of the one-time config backup, whose presence also drives LEGACY detection.
     */
    private static final String BACKUP_SUFFIX = ".jeremis_backup";
    private static final String RACE_SEED_MARKER_SUFFIX = ".jeremis_races_seed_v1";
    private static final String RACE_SEED_PENDING_SUFFIX = ".jeremis_races_seed_v1.pending";

    /**
     * FRESH means seeding is needed, LEGACY means a backup exists without seed markers, DONE means
     * the completion marker exists, and UNAVAILABLE means the config path could not be found.
     */
    private enum RaceSeedState { FRESH, LEGACY, DONE, UNAVAILABLE }

    private ReincarnationPoolInjector() {}

    public static synchronized void inject() {
        ReincarnationConfig config;
        try {
            // Any failure while fetching the config, including errors rather than exceptions,
            // skips injection entirely.
            config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        } catch (Throwable ignored) {
            return;
        }
        if (config == null || config.Skills == null || config.Races == null) return;

        RaceSeedState raceSeedState = inspectRaceSeedState(config);
        // An older install is marked complete without seeding, so its race lists are left as they
        // are.
        if (raceSeedState == RaceSeedState.LEGACY) {
            completeRaceSeed(config);
            raceSeedState = RaceSeedState.DONE;
        }
        boolean raceSeedPending = raceSeedState == RaceSeedState.FRESH;
        // If the pending file cannot be written, races are not seeded on this run.
        if (raceSeedPending && !beginRaceSeed(config)) {
            raceSeedPending = false;
        }

        // Skill reconciliation runs whatever the seed state is.
        boolean changed = reconcileStarterSkills(config);
        if (raceSeedPending) changed |= seedRaceLists(config);

        // Stays true when nothing changed, so a fresh seed that found every entry race already
        // present still gets marked complete.
        boolean saved = true;
        if (changed) {
            createBackup(config);
            saved = save(config);
        }
        // Completion is recorded only after a successful save; a failed save leaves the pending
        // file so the next run seeds again.
        if (raceSeedPending && saved) completeRaceSeed(config);
    }

    private static boolean reconcileStarterSkills(ReincarnationConfig config) {
        boolean changed = false;
        // The returner skill also needs ReturnerConfig.starterPoolEnabled(), and every id must
        // pass FeatureConfig.skillEnabled.
        List<String> enabledStarterUniques = STARTER_UNIQUES.stream()
                .filter(id -> !id.equals("jeremis_tensura:returner") || ReturnerConfig.starterPoolEnabled())
                .filter(id -> FeatureConfig.skillEnabled(ResourceLocation.tryParse(id)))
                .toList();
        // Example: ["x", "jeremis_tensura:reader"] with only avatar enabled becomes ["x",
        // "jeremis_tensura:avatar"]; reader is stripped as a managed id and only enabled ids are
        // appended.
        List<String> newStartingSkills = reconcile(config.Skills.startingSkills, STARTER_UNIQUES, enabledStarterUniques);
        if (!sameList(config.Skills.startingSkills, newStartingSkills)) {
            config.Skills.startingSkills = newStartingSkills;
            changed = true;
        }
        List<String> newSecondSkills = reconcile(config.Skills.secondSkills, STARTER_UNIQUES, enabledStarterUniques);
        if (!sameList(config.Skills.secondSkills, newSecondSkills)) {
            config.Skills.secondSkills = newSecondSkills;
            changed = true;
        }
        return changed;
    }

    /**
     * Appends the three entry races to each of the six race lists, keeping the existing order and
     * dropping duplicates and blanks.
     */
    private static boolean seedRaceLists(ReincarnationConfig config) {
        boolean changed = false;

        List<String> startingRaces = append(config.Races.startingRaces, ENTRY_RACES);
        if (!sameList(config.Races.startingRaces, startingRaces)) {
            config.Races.startingRaces = startingRaces;
            changed = true;
        }

        List<String> randomRaces = append(config.Races.randomRaces, ENTRY_RACES);
        if (!sameList(config.Races.randomRaces, randomRaces)) {
            config.Races.randomRaces = randomRaces;
            changed = true;
        }

        List<String> reincarnationRaces = append(config.Races.reincarnationRaces, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRaces, reincarnationRaces)) {
            config.Races.reincarnationRaces = reincarnationRaces;
            changed = true;
        }

        List<String> reincarnationRandomRaces = append(config.Races.reincarnationRandomRaces, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRandomRaces, reincarnationRandomRaces)) {
            config.Races.reincarnationRandomRaces = reincarnationRandomRaces;
            changed = true;
        }

        List<String> reincarnationRacesMastered = append(config.Races.reincarnationRacesMastered, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRacesMastered, reincarnationRacesMastered)) {
            config.Races.reincarnationRacesMastered = reincarnationRacesMastered;
            changed = true;
        }

        List<String> reincarnationRandomRacesMastered = append(config.Races.reincarnationRandomRacesMastered, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRandomRacesMastered, reincarnationRandomRacesMastered)) {
            config.Races.reincarnationRandomRacesMastered = reincarnationRandomRacesMastered;
            changed = true;
        }

        return changed;
    }

    private static RaceSeedState inspectRaceSeedState(ReincarnationConfig config) {
        Path original = configPath(config);
        if (original == null) return RaceSeedState.UNAVAILABLE;
        Path marker = sibling(original, RACE_SEED_MARKER_SUFFIX);
        Path pending = sibling(original, RACE_SEED_PENDING_SUFFIX);
        Path backup = sibling(original, BACKUP_SUFFIX);
        // The checks run in priority order: the completion marker wins over the pending file, and
        // the pending file wins over the backup.
        if (Files.exists(marker)) return RaceSeedState.DONE;
        if (Files.exists(pending)) return RaceSeedState.FRESH;
        if (Files.exists(backup)) return RaceSeedState.LEGACY;
        return RaceSeedState.FRESH;
    }

    private static boolean beginRaceSeed(ReincarnationConfig config) {
        Path original = configPath(config);
        if (original == null) return false;
        Path pending = sibling(original, RACE_SEED_PENDING_SUFFIX);
        // A pending file left by an interrupted run is reused, so that run's seed is finished.
        if (Files.exists(pending)) return true;
        try {
            Path parent = pending.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(pending, "Jeremi's Tensura race seed v1 pending\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void completeRaceSeed(ReincarnationConfig config) {
        Path original = configPath(config);
        if (original == null) return;
        Path marker = sibling(original, RACE_SEED_MARKER_SUFFIX);
        Path pending = sibling(original, RACE_SEED_PENDING_SUFFIX);
        try {
            Path parent = marker.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(marker,
                    "Jeremi's Tensura race seed v1 complete. Tensura reincarnation_config.toml now owns race availability.\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // The pending file is deleted only after the marker is written, so a failed marker
            // write still leaves a record that seeding started.
            Files.deleteIfExists(pending);
        } catch (IOException ignored) {
            // The pending marker stays, so the seed is attempted again on the next run.
        }
    }

    private static Path configPath(ReincarnationConfig config) {
        // Any failure to resolve the path yields null, which makes the state UNAVAILABLE and stops
        // beginRaceSeed from starting a seed.
        try { return config.getConfigPath(); } catch (Throwable ignored) { return null; }
    }

    private static Path sibling(Path original, String suffix) {
        // Example: config.toml with ".jeremis_races_seed_v1" gives
        // config.toml.jeremis_races_seed_v1 in the same directory.
        return original.resolveSibling(original.getFileName().toString() + suffix);
    }

    private static boolean save(ReincarnationConfig config) {
        try { config.save(); return true; } catch (Throwable ignored) { return false; }
    }

    private static List<String> append(List<String> original, List<String> additions) {
        Set<String> values = new LinkedHashSet<>();
        // Trims values, drops null or blank ones and keeps the first occurrence in order, so ["
        // a", "b", "a"] plus ["b", "c"] gives ["a", "b", "c"].
        if (original != null) for (String value : original) if (value != null && !value.isBlank()) values.add(value.trim());
        for (String value : additions) if (value != null && !value.isBlank()) values.add(value.trim());
        return new ArrayList<>(values);
    }

    private static List<String> reconcile(List<String> original, List<String> managed, List<String> enabled) {
        Set<String> managedIds = new LinkedHashSet<>(managed);
        List<String> preserved = new ArrayList<>();
        // Managed ids are matched against the trimmed value, so " jeremis_tensura:reader " is
        // removed too.
        if (original != null) for (String value : original) if (value != null && !value.isBlank() && !managedIds.contains(value.trim())) preserved.add(value.trim());
        return append(preserved, enabled);
    }

    private static boolean sameList(List<String> first, List<String> second) {
        // A null list counts as equal to an empty result, so it is not replaced just to become an
        // empty list.
        if (first == null) return second == null || second.isEmpty();
        return first.equals(second);
    }

    private static void createBackup(ReincarnationConfig config) {
        try {
            Path original = config.getConfigPath();
            if (original == null || !Files.exists(original)) return;
            Path backup = original.resolveSibling(original.getFileName() + BACKUP_SUFFIX);
            // An existing backup is never overwritten, so it keeps the config as it was before the
            // first change.
            if (Files.exists(backup)) return;
            Files.copy(original, backup, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (Throwable ignored) {
        }
    }
}
