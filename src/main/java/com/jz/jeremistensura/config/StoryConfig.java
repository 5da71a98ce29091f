package com.jz.jeremistensura.config;

import java.util.Map;

/**
 * Story settings in config/jeremistensura/stories.toml.
 */
public final class StoryConfig {
    private static final String FILE = "jeremistensura/stories.toml";

    private StoryConfig() {
    }

    public static void load() {
        // No value of this file is read yet, so there are no defaults to write.
        TomlFiles.load(FILE, Map.of());
    }

    public static void reload() {
        load();
    }
}
