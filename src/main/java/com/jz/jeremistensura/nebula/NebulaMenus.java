package com.jz.jeremistensura.nebula;

import net.minecraft.server.level.ServerPlayer;

/**
 * Actions of the Nebula menus.
 */
public final class NebulaMenus {
    private NebulaMenus() {
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
