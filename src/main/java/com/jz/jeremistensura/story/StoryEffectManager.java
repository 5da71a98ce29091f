package com.jz.jeremistensura.story;

import net.minecraft.server.level.ServerPlayer;

/**
 * The lasting effects that completed Stories give a player.
 */
public final class StoryEffectManager {
    private StoryEffectManager() {
    }

    public static void reapply(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double epGainBonus(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double sponsorFavorMultiplier(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int scenarioFailureGraceSeconds(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double scenarioRewardMultiplier(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
