package com.jz.jeremistensura.constellation;

import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Star Stream standing: Probability, the Star Stream currency, and the Dokkaebi
 * progress that a Character Reset clears.
 */
public final class ConstellationData {
    private static final String DOKKAEBI_PROGRESS = "JeremisDokkaebiProgress";

    private ConstellationData() {
    }

    public static double probability(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setProbability(ServerPlayer player, double probability) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void addProbability(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Clears the hosted and failed Dokkaebi scenario counters and the raw-chicken progress. */
    public static void resetDokkaebiProgress(ServerPlayer player) {
        player.getPersistentData().getCompound("PlayerPersisted").remove(DOKKAEBI_PROGRESS);
    }
}
