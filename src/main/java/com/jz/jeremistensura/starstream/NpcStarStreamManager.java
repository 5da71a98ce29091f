package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.npc.NpcConstellation;

import net.minecraft.server.level.ServerPlayer;

/**
 * What the NPC Constellations do in the Star Stream channels.
 */
public final class NpcStarStreamManager {
    private NpcStarStreamManager() {
    }

    /**
     * 1 plus the familiarity the player's channels built with the Constellation, kept under
     * PlayerPersisted.
     */
    public static double sponsorAffinity(ServerPlayer player, NpcConstellation constellation) {
        return 1.0D + player.getPersistentData().getCompound("PlayerPersisted").getCompound("JeremisSponsorAffinity").getDouble(constellation.id());
    }
}
