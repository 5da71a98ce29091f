package com.jz.jeremistensura.skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manslaughter's path to Sandalphon: mastering Manslaughter grants Tensura's Murderer.
 */
public final class SlaughterSkillManager {
    public static final ResourceLocation MURDERER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "murderer");

    private SlaughterSkillManager() {
    }

    public static void ensureMurdererOnMastery(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
