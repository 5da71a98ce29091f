/*
 * Counts one event against every unfinished registered Story of the event's player, completes
 * those that reach all their amounts, then saves and refreshes effects once.
 */
package com.jz.jeremistensura.story;

import net.minecraft.server.level.ServerPlayer;

/**
 * Hands Story events to the Stories that count them: each matching objective of an unfinished Story
 * counts the event once, and a Story whose objectives all reach their amounts completes.
 */
public final class StoryEventDispatcher {
    private StoryEventDispatcher() {
    }

    public static void dispatch(StoryEventContext context) {
        ServerPlayer player = context.player();
        PlayerStoryData data = PlayerStoryData.get(player);
        boolean changed = false;
        for (StoryDefinition story : StoryRegistry.all()) {
            if (data.isCompleted(story.id())) continue;
            boolean counted = false;
            for (StoryObjective objective : story.objectives()) {
                if (!objective.counts(context)) continue;
                // Each matching objective gains exactly 1, whatever value the event carries, so
                // one event can advance several objectives and several Stories.
                data.setObjectiveProgress(story.id(), objective.key(), data.objectiveProgress(story.id(), objective.key()) + 1);
                counted = true;
            }
            // Completion is checked only when this Story counted something. It is recorded before
            // the message, so the message's count includes this Story.
            if (counted && data.complete(story.id(), player.level().getGameTime())) StoryManager.onStoryCompleted(player, data, story);
            changed |= counted;
        }
        if (!changed) return;
        // The save must come before reapply, which reads its own copy from the player's data and
        // saves it. An event that counts nothing writes nothing.
        data.save();
        StoryEffectManager.reapply(player);
    }
}
