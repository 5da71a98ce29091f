/*
 * Loads the One for All blacklist, which defaults to two of this mod's skill ids, and answers
 * membership checks for skill ids.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.List;
import java.util.Map;

/**
 * One for All settings in config/jeremistensura/one_for_all.toml.
 */
public final class OneForAllConfig {
    private static final String FILE = "jeremistensura/one_for_all.toml";
    private static CommentedFileConfig config;

    private OneForAllConfig() {
    }

    public static void load() {
        config = TomlFiles.load(FILE, Map.of("blacklist", List.of("jeremis_tensura:return_by_death", "jeremis_tensura:regressor")));
    }

    public static void reload() {
        load();
    }

    /**
     * Skills that can't be contributed to a lineage or drawn as a clean founder's bonus.
     */
    public static boolean blacklisted(String skill) {
        // The skill must match an entry exactly as a full string, such as
        // jeremis_tensura:regressor; a path alone won't match.
        return config.<List<?>>get("blacklist").contains(skill);
    }
}
