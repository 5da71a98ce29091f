package com.jz.jeremistensura.scenario;

import java.util.UUID;
import java.util.function.IntUnaryOperator;

/** Validation and selection rules for Subway station numbers. */
public final class SubwayStationTargeting {
    public static final int NO_TARGET = -1;
    public static final int FIRST_STATION = 1;
    public static final int LAST_STATION = 6;

    private SubwayStationTargeting() {}

    public static boolean validStation(int station) {
        return station >= FIRST_STATION && station <= LAST_STATION;
    }

    public static int validTargetOrNone(int targetStation) {
        return validStation(targetStation) ? targetStation : NO_TARGET;
    }

    /**
     * Returns the station if it is valid; otherwise a stable station derived from the
     * player's UUID, or the first station when there is no player.
     */
    public static int validPlayerStationOrFallback(UUID player, int rawStation) {
        if (validStation(rawStation)) return rawStation;
        if (player == null) return FIRST_STATION;
        // floorMod keeps negative hash codes in 0..5, and adding 1 gives 1..6. For example, a
        // hashCode of -7 gives 5, so station 6. The same UUID always maps to the same station.
        return Math.floorMod(player.hashCode(), LAST_STATION) + FIRST_STATION;
    }

    /**
     * Returns the first station after {@code currentTargetStation}, wrapping around, whose
     * owner is a valid station other than {@code ownerStation}; {@link #NO_TARGET} if none.
     */
    public static int findNextEnemy(int ownerStation, int currentTargetStation,
                                    IntUnaryOperator ownerAtStationOrNegativeOne) {
        // Returns NO_TARGET for a null lookup or an owner outside 1..6.
        if (ownerAtStationOrNegativeOne == null || !validStation(ownerStation)) return NO_TARGET;
        for (int offset = 1; offset <= LAST_STATION; offset++) {
            // Checks every station once, starting after the current target and reaching the
            // current target last. From 6 the scan starts at 1. From NO_TARGET (-1) it starts at
            // 6.
            int candidate = Math.floorMod(currentTargetStation - 1 + offset, LAST_STATION)
                    + FIRST_STATION;
            int candidateOwner = ownerAtStationOrNegativeOne.applyAsInt(candidate);
            // A station counts as an enemy only when its owner is a valid station different from
            // ownerStation. Unowned stations (-1) are skipped.
            if (validStation(candidateOwner) && candidateOwner != ownerStation) return candidate;
        }
        return NO_TARGET;
    }
}
