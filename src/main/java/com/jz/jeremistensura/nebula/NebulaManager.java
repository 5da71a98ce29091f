package com.jz.jeremistensura.nebula;

import net.minecraft.server.level.ServerPlayer;

/**
 * Nebulas: player groups with a shared treasury and bonuses.
 */
public final class NebulaManager {
    private NebulaManager() {
    }

    public static double epGainBonus(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onScenarioCompleted(ServerPlayer player, String difficulty, boolean completed) {
        throw new UnsupportedOperationException("not written yet");
    }
}
