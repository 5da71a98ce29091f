/*
 * Creates or opens the domains file through TomlFiles with no defaults; reload just repeats load,
 * and the loaded config isn't kept.
 */
package com.jz.jeremistensura.config;

import java.util.Map;

/**
 * Domain settings in config/jeremis_tensura-domains.toml.
 */
public final class DomainConfig {
    private static final String FILE = "jeremis_tensura-domains.toml";

    private DomainConfig() {
    }

    public static void load() {
        // No value of this file is read yet, so there are no defaults to write.
        TomlFiles.load(FILE, Map.of());
    }

    public static void reload() {
        load();
    }
}
