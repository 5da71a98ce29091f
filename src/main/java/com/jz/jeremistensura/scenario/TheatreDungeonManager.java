package com.jz.jeremistensura.scenario;

import net.minecraft.server.level.ServerPlayer;

public final class TheatreDungeonManager {
    private TheatreDungeonManager() {
    }

    public static int start(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
