package com.jz.jeremistensura.returner;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Returner journey: its menu and what it suspends.
 */
public final class ReturnerManager {
    private ReturnerManager() {
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A player who accepted the journey holds an Otherworld cell, and their Sponsor benefits wait. */
    public static boolean sponsorBenefitsSuspended(ServerPlayer player) {
        return ReturnerWorldData.get(player.getServer()).find(player.getUUID()) != null;
    }
}
