package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.npc.NpcConstellation;

import net.minecraft.server.level.ServerPlayer;

/**
 * What the NPC Constellations do in the Star Stream channels.
 */
public final class NpcStarStreamManager {
    private NpcStarStreamManager() {
    }

    public static double sponsorAffinity(ServerPlayer player, NpcConstellation constellation) {
        throw new UnsupportedOperationException("not written yet");
    }
}
