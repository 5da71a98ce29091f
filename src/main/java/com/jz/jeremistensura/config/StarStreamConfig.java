/*
 * Reads and saves config/jeremistensura/star_stream.toml with no defaults, so the first load only
 * creates an empty file. No balance value is exposed yet.
 */
package com.jz.jeremistensura.config;

import java.util.Map;

/**
 * Star Stream balance values in config/jeremistensura/star_stream.toml.
 */
public final class StarStreamConfig {
    private static final String FILE = "jeremistensura/star_stream.toml";

    private StarStreamConfig() {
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
