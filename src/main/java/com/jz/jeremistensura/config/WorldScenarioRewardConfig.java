/*
 * Looks up the EP and Probability reward pool for a World Scenario grade in
 * world_scenario_rewards.toml. load writes two 9-entry lists under [pools], and ep and probability
 * index them by the grade's ordinal through the clamped list reader. A grade past the end of a
 * shortened list therefore reuses the last entry. load must run before either getter.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * World Scenario EP reward pools in config/jeremistensura/world_scenario_rewards.toml: one EP and
 * one Probability pool per grade, F to Mythical, shared by the surviving participants.
 */
public final class WorldScenarioRewardConfig {
    private static final String FILE = "jeremistensura/world_scenario_rewards.toml";
    private static CommentedFileConfig config;

    private WorldScenarioRewardConfig() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        // Each entry lines up with a grade ordinal, so ordinal 0 reads 10000 EP and ordinal 8
        // reads 5000000.
        defaults.put("pools.ep", List.of(10000, 25000, 50000, 100000, 250000, 500000, 1000000, 2500000, 5000000));
        defaults.put("pools.probability", List.of(1000, 2000, 5000, 10000, 25000, 50000, 100000, 250000, 500000));
        config = TomlFiles.load(FILE, defaults);
    }

    public static void reload() {
        load();
    }

    public static double ep(WorldScenarioManager.Grade grade) {
        // Suppose the host shortens the list to 3 entries. Then ordinal 5 reads entry 2.
        return TomlFiles.getDouble(config, "pools.ep", grade.ordinal());
    }

    public static double probability(WorldScenarioManager.Grade grade) {
        return TomlFiles.getDouble(config, "pools.probability", grade.ordinal());
    }
}
