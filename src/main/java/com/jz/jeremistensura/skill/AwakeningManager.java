package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;

/**
 * Awakening: the saved design of active skills, colour and phrase, and the temporary awakened
 * state that activating it starts.
 */
public final class AwakeningManager {
    private AwakeningManager() {
    }

    public static void openDesign(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void awaken(ServerPlayer player, ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void tickActive(ServerPlayer player, ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Ends the temporary awakened state.
     */
    public static void cleanup(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Actions of the HUB menu whose context starts with "awakening".
     */
    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
