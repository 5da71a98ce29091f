/*
 * Holds the Returner settings from returner.toml: whether the starter pool is on, and the spacing
 * of Returner cells. load writes the defaults true and 10000 when they are missing, and the
 * getters read the loaded config. This means load must run before either getter.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Returner settings in config/jeremistensura/returner.toml.
 */
public final class ReturnerConfig {
    private static final String FILE = "jeremistensura/returner.toml";
    private static CommentedFileConfig config;

    private ReturnerConfig() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("starter_pool", true);
        // The dotted key puts spacing under a [cells] table. Cells sit 10000 blocks apart until
        // the host changes it.
        defaults.put("cells.spacing", 10000);
        config = TomlFiles.load(FILE, defaults);
    }

    public static void reload() {
        load();
    }

    public static boolean starterPoolEnabled() {
        // The file must hold a boolean here. The value is unboxed straight from the loaded config.
        return config.<Boolean>get("starter_pool");
    }

    /**
     * Distance between the centres of two Returner cells, in blocks.
     */
    public static int cellSpacing() {
        return TomlFiles.getInt(config, "cells.spacing");
    }
}
