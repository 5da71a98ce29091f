/*
 * Loads the Nebula settings with coin, Prestige and level defaults. It derives a Nebula's level
 * and EP bonus from the two progression lists, which are read by position.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nebula settings in config/jeremistensura/nebulas.toml.
 */
public final class NebulaConfig {
    private static final String FILE = "jeremistensura/nebulas.toml";
    private static CommentedFileConfig config;

    private NebulaConfig() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("economy.scenario_coin_base", 50);
        defaults.put("progression.scenario_prestige", 1);
        defaults.put("progression.level_prestige", List.of(0, 5, 15, 30, 50));
        defaults.put("progression.level_ep_bonus", List.of(0.0, 0.05, 0.05, 0.05, 0.05));
        config = TomlFiles.load(FILE, defaults);
    }

    /**
     * Coins of a grade-1 scenario reward; CoinManager multiplies it by the grade.
     */
    public static int scenarioCoinBase() {
        return TomlFiles.getInt(config, "economy.scenario_coin_base");
    }

    /**
     * Prestige a Nebula gains when one of its members completes a scenario.
     */
    public static int scenarioPrestige() {
        return TomlFiles.getInt(config, "progression.scenario_prestige");
    }

    /**
     * The Nebula level of a Prestige: 1 plus each further level threshold it reaches.
     */
    public static int level(int prestige) {
        List<?> thresholds = config.get("progression.level_prestige");
        int level = 1;
        while (level < thresholds.size() && prestige >= ((Number) thresholds.get(level)).intValue()) level++;
        return level;
    }

    /**
     * The members' extra EP gain rate at a Nebula level.
     */
    public static double levelEpBonus(int level) {
        // Level 1 reads entry 0, so with the defaults level 1 adds 0.0 and level 3 reads 0.05.
        return TomlFiles.getDouble(config, "progression.level_ep_bonus", level - 1);
    }
}
