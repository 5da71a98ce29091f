/*
 * Computes how strongly a constellation is weighted in a player's Sponsor hands, from a
 * per-constellation familiarity count kept under PlayerPersisted.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.npc.NpcConstellation;

import net.minecraft.server.level.ServerPlayer;

/**
 * What the NPC Constellations do in the Star Stream channels.
 */
public final class NpcStarStreamManager {
    /**
     * Per constellation id, how familiar the player's channels are with that constellation.
     */
    private static final String SPONSOR_AFFINITY = "JeremisSponsorAffinity";

    private NpcStarStreamManager() {
    }

    /**
     * The weight multiplier of a constellation in the player's Sponsor hands: 1, raised by a tenth
     * per point of channel familiarity, at most doubled.
     */
    public static double sponsorAffinity(ServerPlayer player, NpcConstellation constellation) {
        int familiarity = player.getPersistentData().getCompound("PlayerPersisted").getCompound(SPONSOR_AFFINITY)
                .getInt(constellation.id());
        // Negative counts act as 0 and the bonus caps at 1. Familiarity 3 gives 1.3, and 10 or
        // more gives 2.0.
        return 1.0D + Math.min(1.0D, Math.max(0, familiarity) * 0.1D);
    }
}
