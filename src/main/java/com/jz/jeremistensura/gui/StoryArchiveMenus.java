package com.jz.jeremistensura.gui;

import net.minecraft.server.level.ServerPlayer;

/**
 * The no-slot Story Archive.
 */
public final class StoryArchiveMenus {
    private StoryArchiveMenus() {
    }

    public static int open(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
