package com.jz.jeremistensura.gui;

import net.minecraft.server.level.ServerPlayer;

/**
 * The J terminal: the player hub and the Admin Console.
 */
public final class HubMenus {
    private HubMenus() {
    }

    public static int openPlayer(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int openAdmin(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handlePlayer(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handleAdmin(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
