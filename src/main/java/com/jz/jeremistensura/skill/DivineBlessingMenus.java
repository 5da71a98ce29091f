package com.jz.jeremistensura.skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Blessing Management, the BLESSING menu of Divine Blessing.
 */
public final class DivineBlessingMenus {
    private DivineBlessingMenus() {
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
