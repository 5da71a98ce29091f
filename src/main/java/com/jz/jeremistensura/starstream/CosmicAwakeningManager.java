package com.jz.jeremistensura.starstream;

import net.minecraft.server.level.ServerPlayer;

/**
 * Constellation and Demon King awakenings of players.
 */
public final class CosmicAwakeningManager {
    private CosmicAwakeningManager() {
    }

    public enum Alignment {
        CONSTELLATION("Constellation"),
        DEMON_KING("Demon King");

        private final String display;

        Alignment(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }
    }

    public static int forceAwaken(ServerPlayer player, Alignment alignment) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void editProgress(ServerPlayer player, Alignment alignment, String metric, boolean add, int amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setAwakened(ServerPlayer player, Alignment alignment, boolean awakened) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isAwakened(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isDemonKing(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void markPreviousSponsor(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onCharacterReset(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double scenarioEpMultiplier(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
