package com.jz.jeremistensura.skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Limiter: seals on HP, SHP, usable MP and Aura, melee damage and movement speed, set from its
 * HUB menu.
 */
public final class LimiterManager {
    private static boolean initialized;

    private LimiterManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
