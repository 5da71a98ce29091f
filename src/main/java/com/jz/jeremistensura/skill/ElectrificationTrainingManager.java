package com.jz.jeremistensura.skill;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Kyrgios Energy Training, the admin-started scenario that can teach Electrification.
 */
public final class ElectrificationTrainingManager {
    private ElectrificationTrainingManager() {
    }

    public static int startAdmin(CommandSourceStack source, ServerPlayer target) {
        throw new UnsupportedOperationException("not written yet");
    }
}
