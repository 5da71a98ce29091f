/*
 * Defers menu openers per player and runs them from the server tick once that player is online
 * with only their inventory menu open. queue appends an opener to a per-server, per-player FIFO
 * deque. Each tick polls at most one opener per waiting player and drops the player's entry once
 * their deque is empty.
 */
package com.jz.jeremistensura.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds menus that open without a chat notice until the player can be shown one. The opener runs
 * later, possibly with a fresh player object, so it re-checks its own state.
 */
public final class UnannouncedGuiGate {
    /**
     * By server, so menus queued in one world never open in the next one the game starts.
     */
    private static final Map<MinecraftServer, Map<UUID, Deque<Consumer<ServerPlayer>>>> QUEUED = new WeakHashMap<>();

    private UnannouncedGuiGate() {
    }

    public static void queue(ServerPlayer player, Consumer<ServerPlayer> opener) {
        // The outer WeakHashMap is keyed by server instance, and each player's openers run oldest
        // first.
        QUEUED.computeIfAbsent(player.getServer(), server -> new HashMap<>())
                .computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>()).add(opener);
    }

    /**
     * Runs on every server tick: an online player with no other menu open gets the oldest queued
     * menu, so one queued menu never opens over another.
     */
    public static void tick(MinecraftServer server) {
        Map<UUID, Deque<Consumer<ServerPlayer>>> players = QUEUED.getOrDefault(server, Map.of());
        // Iterates over a copy of the keys because the loop removes entries, and an opener may add
        // new ones, while it runs.
        for (UUID id : List.copyOf(players.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Offline players, and players with any other container menu open, keep their queue
            // untouched until a later tick.
            if (player == null || player.containerMenu != player.inventoryMenu) continue;
            Deque<Consumer<ServerPlayer>> queued = players.get(id);
            // Taken off first, so an opener may queue again.
            Consumer<ServerPlayer> opener = queued.poll();
            // No empty deque is ever left in the map, so queue's computeIfAbsent finds either a
            // live queue or none.
            if (queued.isEmpty()) players.remove(id);
            opener.accept(player);
        }
    }
}
