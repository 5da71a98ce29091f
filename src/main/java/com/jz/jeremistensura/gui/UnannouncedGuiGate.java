package com.jz.jeremistensura.gui;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Holds menus that open without a chat notice until the player can be shown one. The opener runs
 * later, possibly with a fresh player object, so it re-checks its own state.
 */
public final class UnannouncedGuiGate {
    private UnannouncedGuiGate() {
    }

    public static void queue(ServerPlayer player, Consumer<ServerPlayer> opener) {
        throw new UnsupportedOperationException("not written yet");
    }
}
