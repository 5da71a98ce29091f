package com.jz.jeremistensura.config;

import java.util.Map;

/**
 * Regression Archive settings in config/jeremistensura/regressor.toml.
 */
public final class RegressorConfig {
    private static final String FILE = "jeremistensura/regressor.toml";

    private RegressorConfig() {
    }

    public static void load() {
        // No value of this file is read yet, so there are no defaults to write.
        TomlFiles.load(FILE, Map.of());
    }

    public static void reload() {
        load();
    }
}
