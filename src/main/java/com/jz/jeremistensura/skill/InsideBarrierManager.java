package com.jz.jeremistensura.skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Barriers that separate the players inside from those outside, chat included.
 */
public final class InsideBarrierManager {
    private static boolean initialized;

    private InsideBarrierManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
    }

    /**
     * Whether chat from one player may reach the other across the active barriers.
     */
    public static boolean canShareChat(ServerPlayer from, ServerPlayer to) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether any barrier that blocks chat is active.
     */
    public static boolean hasChatBarriers() {
        throw new UnsupportedOperationException("not written yet");
    }
}
