package com.jz.jeremistensura.npc;

import net.minecraft.server.level.ServerPlayer;

/**
 * The special attacks of Constellation bosses.
 */
public final class ConstellationBossCombat {
    private ConstellationBossCombat() {
    }

    public static void prepare(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Returns true when it handled this tick's attack on the target.
     */
    public static boolean tick(ConstellationManifestationEntity entity, ServerPlayer target, long now, float ordinaryDamage) {
        throw new UnsupportedOperationException("not written yet");
    }
}
