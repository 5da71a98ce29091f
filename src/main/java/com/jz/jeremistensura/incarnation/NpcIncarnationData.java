/*
 * Groups the value types used when spawning NPC Incarnations: a scope enum, a personality enum and
 * a fixed table of presets. CustomPreset keeps a private, immutable list of four entries, each
 * with an id, display name, personality and health. ids() lists the ids in table order, byId looks
 * one up, and NpcIncarnationManager reads the package-private fields directly.
 */
package com.jz.jeremistensura.incarnation;

import java.util.List;
import java.util.Optional;

/**
 * Types that describe an NPC Incarnation.
 */
public final class NpcIncarnationData {
    private NpcIncarnationData() {
    }

    /** Whose scenario an Incarnation was spawned for. */
    public enum ScenarioScope {
        PERSONAL, REGIONAL
    }

    public enum Personality {
        LOYAL_DEFENDER, BOSS_HUNTER, COWARD, LAST_HIT_THIEF, BETRAYER, SPONSOR_FANATIC
    }

    /** A named Incarnation preset an admin can spawn: the guidebook's named Incarnations. */
    public static final class CustomPreset {
        /**
         * Health here becomes the spawned NPC's base max health; only one preset differs from the
         * default of 500.
         */
        private static final List<CustomPreset> PRESETS = List.of(
                new CustomPreset("marrowfen", "Marrowfen", Personality.BOSS_HUNTER, 500.0F),
                new CustomPreset("v3l1nda7", "V3L1NDA7", Personality.LAST_HIT_THIEF, 500.0F),
                new CustomPreset("kyrgios_rodgraim", "Kyrgios Rodgraim", Personality.LOYAL_DEFENDER, 2000.0F),
                new CustomPreset("master_of_the_theatre", "Master of the Theatre", Personality.BETRAYER, 500.0F));
        final String id;
        final String name;
        final Personality personality;
        final float health;

        private CustomPreset(String id, String name, Personality personality, float health) {
            this.id = id;
            this.name = name;
            this.personality = personality;
            this.health = health;
        }

        public static List<String> ids() {
            return PRESETS.stream().map(preset -> preset.id).toList();
        }

        public static Optional<CustomPreset> byId(String id) {
            // Case is ignored, so "MARROWFEN" finds the first preset; an unknown id gives an empty
            // Optional.
            return PRESETS.stream().filter(preset -> preset.id.equalsIgnoreCase(id)).findFirst();
        }
    }
}
