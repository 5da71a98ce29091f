/*
 * Reads and saves config/jeremistensura/player_race.toml with no defaults, so the first load only
 * creates an empty file. No setting from it is exposed yet.
 */
package com.jz.jeremistensura.config;

import java.util.Map;

/**
 * Player Race settings in config/jeremistensura/player_race.toml.
 */
public final class PlayerRaceConfig {
    private static final String FILE = "jeremistensura/player_race.toml";

    private PlayerRaceConfig() {
    }

    public static void load() {
        // No value of this file is read yet, so there are no defaults to write.
        TomlFiles.load(FILE, Map.of());
    }

    /**
     * Re-reading is the same as a first load. The file is opened again and nothing is kept in
     * memory.
     */
    public static void reload() {
        load();
    }
}
