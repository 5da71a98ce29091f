package com.jz.jeremistensura.npc;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manifestations of NPC Sponsors and the boss bars and music of external Constellation bodies.
 */
public final class ManifestationManager {
    private ManifestationManager() {
    }

    public static void tick(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void suspendForConfig(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearForReset(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void prepareExternalConstellation(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void tickExternalConstellationPresentation(ConstellationManifestationEntity entity, String constellationId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void releaseExternalConstellationPresentation(UUID entityId, MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }
}
