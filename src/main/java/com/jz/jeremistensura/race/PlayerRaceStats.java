/*
 * Clears a player's Player race stats on a Character Reset by removing the STATS entry from the
 * PlayerPersisted compound.
 */
package com.jz.jeremistensura.race;

import net.minecraft.server.level.ServerPlayer;

/**
 * Levels and stat upgrades of the Player race, kept under PlayerPersisted in STATS.
 */
public final class PlayerRaceStats {
    private static final String STATS = "JeremisPlayerRaceStats";

    private PlayerRaceStats() {
    }

    public static void onCharacterReset(ServerPlayer player) {
        player.getPersistentData().getCompound("PlayerPersisted").remove(STATS);
    }
}
