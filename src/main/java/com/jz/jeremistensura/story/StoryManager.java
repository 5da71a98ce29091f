/*
 * Announces Story completions, forces a Story complete for a player, and judges whether a scenario
 * difficulty is two grades above the player's normal grade.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.npc.NpcSponsorManager;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Story completion and grading.
 */
public final class StoryManager {
    private StoryManager() {
    }

    public static void onStoryCompleted(ServerPlayer player, PlayerStoryData data, StoryDefinition story) {
        // The count is read after completion was recorded, so it includes this Story.
        player.sendSystemMessage(Component.literal("[Story] " + story.grade() + " Story completed: " + story.title()
                + " (" + data.completedStories().size() + " completed)").withStyle(ChatFormatting.GOLD));
    }

    /**
     * Sets every objective to its amount and completes the Story, as a reward or an administrator
     * does; false when it was already completed.
     */
    public static boolean complete(ServerPlayer player, StoryDefinition story) {
        PlayerStoryData data = PlayerStoryData.get(player);
        if (data.isCompleted(story.id())) return false;
        // Setting each objective to its amount makes the check in data.complete pass for a
        // registered Story.
        for (StoryObjective objective : story.objectives()) data.setObjectiveProgress(story.id(), objective.key(), objective.amount());
        if (data.complete(story.id(), player.level().getGameTime())) onStoryCompleted(player, data, story);
        data.save();
        // reapply runs after save because it reads the saved data.
        StoryEffectManager.reapply(player);
        return true;
    }

    /**
     * A player's normal grade is Historical once their max EP reaches their Historical threshold,
     * and one below it before; a scenario two grades above that counts as above grade.
     */
    public static boolean isTwoGradesAboveNormal(ServerPlayer player, String difficulty) {
        // normal is 0 when max EP meets the Historical threshold, and -1 otherwise.
        int normal = EnergyHelper.getMaxEP(player) >= NpcSponsorManager.historicalThreshold(player) ? 0 : -1;
        // A grade of level 2 is above grade against a normal of 0, and level 1 already is against
        // -1. A difficulty that parse cannot read gives false.
        return NpcSponsorManager.ScenarioDifficulty.parse(difficulty).map(grade -> grade.level() - normal >= 2).orElse(false);
    }
}
