package com.jz.jeremistensura.scenario;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

public final class GlobalWorldReset {
    private GlobalWorldReset() {
    }

    public static boolean isPending(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int schedule(CommandSourceStack source) {
        throw new UnsupportedOperationException("not written yet");
    }
}
