/*
 * Keeps the Regression Archive's selection limit for each category in a [limits] table of
 * regressor.toml. load fills in a limit of 1 for every category missing from the file, and limit
 * reads the table back. load must run before limit is called, because the config field is null
 * until then.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Regression Archive settings in config/jeremistensura/regressor.toml.
 */
public final class RegressorConfig {
    private static final String FILE = "jeremistensura/regressor.toml";
    /**
     * The archive's categories, in menu order.
     */
    public static final List<String> CATEGORIES = List.of("resistance", "intrinsic", "common", "extra", "battlewill",
            "magic", "unique", "ultimate");
    private static CommentedFileConfig config;

    private RegressorConfig() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        // A dotted key such as "limits.magic" is stored in a nested [limits] table, so the file
        // gets one table that holds eight entries.
        for (String category : CATEGORIES) defaults.put("limits." + category, 1);
        config = TomlFiles.load(FILE, defaults);
    }

    public static void reload() {
        load();
    }

    /**
     * How many entries of the category the archive may select; zero removes the category.
     */
    public static int limit(String category) {
        // A name outside CATEGORIES, such as "weapon", returns 0 without reading the file. That
        // means the category is removed.
        return CATEGORIES.contains(category) ? TomlFiles.getInt(config, "limits." + category) : 0;
    }
}
