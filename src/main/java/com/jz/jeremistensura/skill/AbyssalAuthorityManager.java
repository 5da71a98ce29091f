package com.jz.jeremistensura.skill;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Abyssal authority over subordinates.
 */
public final class AbyssalAuthorityManager {
    private static boolean initialized;

    private AbyssalAuthorityManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
    }

    /**
     * The entities currently subordinate to the player; empty when there are none.
     */
    public static List<LivingEntity> subordinates(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
