package com.jz.jeremistensura.starstream;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Spawns and finds the NPC Dokkaebis that host channels.
 */
public final class NpcDokkaebiManager {
    private NpcDokkaebiManager() {
    }

    public static void callDokkaebi(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static NpcDokkaebiEntity spawnNear(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static NpcDokkaebiEntity find(MinecraftServer server, UUID id) {
        throw new UnsupportedOperationException("not written yet");
    }
}
