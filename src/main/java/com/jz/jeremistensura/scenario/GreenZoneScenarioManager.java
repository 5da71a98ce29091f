package com.jz.jeremistensura.scenario;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Main Scenario #3 — Green Zone. */
public final class GreenZoneScenarioManager {
    private GreenZoneScenarioManager() {
    }

    public static boolean start(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int cancel(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }
}
