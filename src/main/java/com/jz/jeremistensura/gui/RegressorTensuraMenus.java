package com.jz.jeremistensura.gui;

import net.minecraft.server.level.ServerPlayer;

/**
 * Regression Archive menus.
 */
public final class RegressorTensuraMenus {
    private RegressorTensuraMenus() {
    }

    public static void openInitialCategory(ServerPlayer player, String category) {
        throw new UnsupportedOperationException("not written yet");
    }
}
