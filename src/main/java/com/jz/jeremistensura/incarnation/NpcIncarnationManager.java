package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class NpcIncarnationManager {
    private NpcIncarnationManager() {
    }

    /**
     * Adds a new Incarnation to the level, already bound to scenarioId, or returns null when it
     * could not spawn.
     */
    public static NpcIncarnationEntity spawn(ServerLevel level, BlockPos pos, WorldScenarioManager.Grade grade,
                                             NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static NpcIncarnationEntity spawnPreset(ServerLevel level, BlockPos pos, NpcIncarnationData.CustomPreset preset,
                                                   WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope,
                                                   UUID scenarioId) {
        throw new UnsupportedOperationException("not written yet");
    }
}
