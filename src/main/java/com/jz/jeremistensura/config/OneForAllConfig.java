package com.jz.jeremistensura.config;

import java.util.Map;

/**
 * One for All settings in config/jeremistensura/one_for_all.toml.
 */
public final class OneForAllConfig {
    private static final String FILE = "jeremistensura/one_for_all.toml";

    private OneForAllConfig() {
    }

    public static void load() {
        // No value of this file is read yet, so there are no defaults to write.
        TomlFiles.load(FILE, Map.of());
    }

    public static void reload() {
        load();
    }
}
