// Stand-in for Tensura's reincarnation config, written from this project's callers.
package io.github.manasmods.tensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The starting skill and race pools, and the reset scroll settings, in config/reincarnation_config.toml.
 * Created through ConfigRegistry, which loads the file (writing the defaults when it is missing).
 */
public class ReincarnationConfig {
    public SkillPools Skills = new SkillPools();
    public RacePools Races = new RacePools();
    public ResetScrollSettings ResetScroll = new ResetScrollSettings();

    public ReincarnationConfig() {
        try (CommentedFileConfig file = open()) {
            file.load();
            Skills.startingSkills = list(file, "Skills.startingSkills", Skills.startingSkills);
            Skills.secondSkills = list(file, "Skills.secondSkills", Skills.secondSkills);
            Races.startingRaces = list(file, "Races.startingRaces", Races.startingRaces);
            Races.randomRaces = list(file, "Races.randomRaces", Races.randomRaces);
            Races.reincarnationRaces = list(file, "Races.reincarnationRaces", Races.reincarnationRaces);
            Races.reincarnationRandomRaces = list(file, "Races.reincarnationRandomRaces", Races.reincarnationRandomRaces);
            Races.reincarnationRacesMastered = list(file, "Races.reincarnationRacesMastered", Races.reincarnationRacesMastered);
            Races.reincarnationRandomRacesMastered = list(file, "Races.reincarnationRandomRacesMastered", Races.reincarnationRandomRacesMastered);
            ResetScroll.raceCounter = file.getOrElse("ResetScroll.raceCounter", ResetScroll.raceCounter);
        }
        save();
    }

    public Path getConfigPath() {
        return FMLPaths.CONFIGDIR.get().resolve("reincarnation_config.toml");
    }

    public void save() {
        try (CommentedFileConfig file = open()) {
            file.set("Skills.startingSkills", new ArrayList<>(Skills.startingSkills));
            file.set("Skills.secondSkills", new ArrayList<>(Skills.secondSkills));
            file.set("Races.startingRaces", new ArrayList<>(Races.startingRaces));
            file.set("Races.randomRaces", new ArrayList<>(Races.randomRaces));
            file.set("Races.reincarnationRaces", new ArrayList<>(Races.reincarnationRaces));
            file.set("Races.reincarnationRandomRaces", new ArrayList<>(Races.reincarnationRandomRaces));
            file.set("Races.reincarnationRacesMastered", new ArrayList<>(Races.reincarnationRacesMastered));
            file.set("Races.reincarnationRandomRacesMastered", new ArrayList<>(Races.reincarnationRandomRacesMastered));
            file.set("ResetScroll.raceCounter", ResetScroll.raceCounter);
            file.save();
        }
    }

    private CommentedFileConfig open() {
        try {
            Files.createDirectories(getConfigPath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return CommentedFileConfig.builder(getConfigPath()).sync().build();
    }

    private static List<String> list(CommentedFileConfig file, String path, List<String> fallback) {
        List<?> values = file.get(path);
        if (values == null) return fallback;
        List<String> result = new ArrayList<>();
        for (Object value : values) result.add(String.valueOf(value));
        return result;
    }

    public static class SkillPools {
        public List<String> startingSkills = new ArrayList<>();
        public List<String> secondSkills = new ArrayList<>();
    }

    public static class RacePools {
        public List<String> startingRaces = new ArrayList<>();
        public List<String> randomRaces = new ArrayList<>();
        public List<String> reincarnationRaces = new ArrayList<>();
        public List<String> reincarnationRandomRaces = new ArrayList<>();
        public List<String> reincarnationRacesMastered = new ArrayList<>();
        public List<String> reincarnationRandomRacesMastered = new ArrayList<>();
    }

    public static class ResetScrollSettings {
        public boolean raceCounter = true;
    }
}
