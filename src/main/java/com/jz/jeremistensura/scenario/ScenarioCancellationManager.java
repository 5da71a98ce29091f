package com.jz.jeremistensura.scenario;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ScenarioCancellationManager {
    private ScenarioCancellationManager() {
    }

    public static boolean isSubwayDeathLocked(ServerPlayer player, SubwayScenarioData data) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void markSubwayDeath(ServerPlayer player, UUID runId, long phaseEnds) {
        throw new UnsupportedOperationException("not written yet");
    }
}
