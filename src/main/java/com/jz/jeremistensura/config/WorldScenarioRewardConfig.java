package com.jz.jeremistensura.config;

import java.util.Map;

/**
 * World Scenario EP reward pools in config/jeremistensura/world_scenario_rewards.toml.
 */
public final class WorldScenarioRewardConfig {
    private static final String FILE = "jeremistensura/world_scenario_rewards.toml";

    private WorldScenarioRewardConfig() {
    }

    public static void load() {
        // No value of this file is read yet, so there are no defaults to write.
        TomlFiles.load(FILE, Map.of());
    }

    public static void reload() {
        load();
    }
}
