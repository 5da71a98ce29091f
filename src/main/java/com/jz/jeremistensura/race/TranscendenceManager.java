package com.jz.jeremistensura.race;

import net.minecraft.server.level.ServerPlayer;

/**
 * The seven stages of Transcendence and the authority level they grant.
 */
public final class TranscendenceManager {
    private TranscendenceManager() {
    }

    public static void onCharacterReset(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
