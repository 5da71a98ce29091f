package com.jz.jeremistensura.scenario;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RegionalScenarioManager {
    private RegionalScenarioManager() {
    }

    public static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int decline(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminStartAt(ServerPlayer player, ServerLevel level, BlockPos pos, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminStart(ServerPlayer player, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }
}
