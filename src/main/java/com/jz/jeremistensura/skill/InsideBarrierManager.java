/*
 * Keeps a static list of barriers, each the set of UUIDs inside it, and answers chat queries
 * against that list; init only sets a guard flag.
 */
package com.jz.jeremistensura.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Barriers that separate the players inside from those outside, chat included.
 */
public final class InsideBarrierManager {
    private static boolean initialized;
    /**
     * Each active barrier, as the players inside it.
     */
    private static final List<Set<UUID>> BARRIERS = new ArrayList<>();

    private InsideBarrierManager() {
    }

    public static void init() {
        // The flag makes repeated init calls do nothing.
        if (initialized) return;
        initialized = true;
    }

    /**
     * Whether chat from one player may reach the other across the active barriers.
     */
    public static boolean canShareChat(ServerPlayer from, ServerPlayer to) {
        // Chat passes only when both players are on the same side of every barrier, e.g. one
        // inside and one outside blocks it; with no barriers the loop is empty and the answer is
        // true.
        for (Set<UUID> inside : BARRIERS) {
            if (inside.contains(from.getUUID()) != inside.contains(to.getUUID())) return false;
        }
        return true;
    }

    /**
     * Whether any barrier that blocks chat is active.
     */
    public static boolean hasChatBarriers() {
        return !BARRIERS.isEmpty();
    }
}
