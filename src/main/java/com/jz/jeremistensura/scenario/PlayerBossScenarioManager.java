package com.jz.jeremistensura.scenario;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerBossScenarioManager {
    private PlayerBossScenarioManager() {
    }

    public static int start(ServerPlayer boss, Collection<ServerPlayer> participants, String grade, int minutes) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int start(ServerPlayer boss, Collection<ServerPlayer> participants, String grade, int minutes, BossReward reward) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int cancel(ServerPlayer boss) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A reward named by the admin: its type word, its value and, for items, the count. */
    public record BossReward(String type, String value, int count) {
    }
}
