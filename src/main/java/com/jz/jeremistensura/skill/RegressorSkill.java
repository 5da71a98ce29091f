package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Regressor: the permanent worldline skill, its Regression Archive and Transmission.
 */
public final class RegressorSkill extends Skill {
    public RegressorSkill() {
        super(SkillType.UNIQUE);
    }

    public static void openInitialArchive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openWorldlineArchive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void toggleArchiveSelection(ServerPlayer player, String category, String entry) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void cycleArchiveCategory(ServerPlayer player, String category) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void confirmArchive(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openTransmissionMenu(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void prioritizeTransmission(ServerPlayer player, String entry) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getRegressionCount(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
