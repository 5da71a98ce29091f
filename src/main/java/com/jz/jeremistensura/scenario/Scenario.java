package com.jz.jeremistensura.scenario;

import java.util.UUID;

/**
 * One running scenario instance. trackedEntities holds ";"-joined UUIDs.
 */
public final class Scenario {
    UUID id;
    Type type;
    String objective;
    Difficulty difficulty;
    double amount;
    double progress;
    boolean channelScenario;
    UUID sponsor;
    UUID trackedEntity;
    String trackedEntities;

    public enum Type {
        ELIMINATION
    }

    /** Grades in rising order; level is the rank compared between them. */
    public enum Difficulty {
        F(0), E(1), D(2), C(3), B(4), A(5), S(6), HISTORICAL(7), NARRATIVE(8), MYTHICAL(9);

        final int level;

        Difficulty(int level) {
            this.level = level;
        }
    }

    public enum RewardType {
        PERMANENT_ABILITY, TEMP_ABILITY, TEMP_RESISTANCE
    }
}
