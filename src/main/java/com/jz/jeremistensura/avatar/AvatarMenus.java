package com.jz.jeremistensura.avatar;

import net.minecraft.server.level.ServerPlayer;

/**
 * Actions of the Avatar menus.
 */
public final class AvatarMenus {
    private AvatarMenus() {
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
