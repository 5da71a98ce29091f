package com.jz.jeremistensura.starstream;

import net.minecraft.server.level.ServerPlayer;

/**
 * The awakening ritual that precedes a cosmic awakening.
 */
public final class CosmicAwakeningTrialManager {
    private CosmicAwakeningTrialManager() {
    }

    public static boolean startForced(ServerPlayer player, CosmicAwakeningManager.Alignment alignment) {
        throw new UnsupportedOperationException("not written yet");
    }
}
