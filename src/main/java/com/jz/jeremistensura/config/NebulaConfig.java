package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.LinkedHashMap;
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
        config = TomlFiles.load(FILE, defaults);
    }

    /**
     * Coins of a grade-1 scenario reward; CoinManager multiplies it by the grade.
     */
    public static int scenarioCoinBase() {
        return TomlFiles.getInt(config, "economy.scenario_coin_base");
    }
}
