/*
 * Lists the Cursed Energy Types that are stored by name in player data, and parses stored text
 * back into a type.
 */
package com.jz.jeremistensura.domain;

import java.util.Locale;
import java.util.Optional;

/**
 * A player's persistent Cursed Energy Type. Neutral may only learn Empty Domain; every other type
 * leads to its own advanced Domain.
 */
public enum CursedEnergyType {
    NEUTRAL, BLAZING, UMBRAL, STORM, CRIMSON, REFLECTIVE, GRAVITATIONAL, SPIRITUAL;

    /**
     * Matches a type name in any letter case, e.g. "blazing"; anything else is empty.
     */
    public static Optional<CursedEnergyType> parse(String raw) {
        if (raw == null) return Optional.empty();
        // Surrounding spaces are dropped and the case is ignored, so " Storm " gives STORM. Null
        // or an unknown name gives an empty result.
        String name = raw.trim().toUpperCase(Locale.ROOT);
        for (CursedEnergyType type : values()) {
            if (type.name().equals(name)) return Optional.of(type);
        }
        return Optional.empty();
    }
}
