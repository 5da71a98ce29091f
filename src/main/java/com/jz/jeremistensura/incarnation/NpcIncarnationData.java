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

    /** A named Incarnation preset an admin can spawn. */
    public static final class CustomPreset {
        private CustomPreset() {
        }

        public static List<String> ids() {
            throw new UnsupportedOperationException("not written yet");
        }

        public static Optional<CustomPreset> byId(String id) {
            throw new UnsupportedOperationException("not written yet");
        }
    }
}
