package com.jz.jeremistensura.constellation;

import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Star Stream standing: Probability, the Star Stream currency, and the Dokkaebi
 * progress that a Character Reset clears.
 */
public final class ConstellationData {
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

    public static void resetDokkaebiProgress(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
