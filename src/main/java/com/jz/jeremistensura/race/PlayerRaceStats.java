package com.jz.jeremistensura.race;

import net.minecraft.server.level.ServerPlayer;

/**
 * Levels and stat upgrades of the Player race.
 */
public final class PlayerRaceStats {
    private PlayerRaceStats() {
    }

    public static void onCharacterReset(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
