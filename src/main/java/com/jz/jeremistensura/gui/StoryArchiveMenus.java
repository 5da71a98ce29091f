/*
 * Builds the two screens of the story archive as TensuraListMenu lists and routes their button
 * actions. open lists every registered story with its grade and completion status, each row
 * carrying a "view|<id>" action, and ends with a back row. handle maps "archive", "back" and
 * "view|<id>" to the archive list, the player hub, or one story's page of objective progress and
 * effect. Both screens read PlayerStoryData afresh on every call, so they always show current
 * progress.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryObjective;
import com.jz.jeremistensura.story.StoryRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The no-slot Story Archive: every Story with its grade and status, a page per Story with its
 * objectives and effect, and a Back button to the Player GUI.
 */
public final class StoryArchiveMenus {
    private StoryArchiveMenus() {
    }

    /**
     * Always returns 1, which handle's "> 0" check turns into true.
     */
    public static int open(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (StoryDefinition story : StoryRegistry.all()) {
            entries.add(new TensuraListMenu.Entry(story.title(), story.grade() + " | " + status(data, story), "view|" + story.id()));
        }
        entries.add(new TensuraListMenu.Entry("Back", "Player GUI", "back"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.STORY, "Story Archive",
                data.completedStories().size() + " completed", entries);
        return 1;
    }

    public static boolean handle(ServerPlayer player, String action) {
        if (action.equals("archive")) return open(player) > 0;
        if (action.equals("back")) return HubMenus.openPlayer(player) > 0;
        // Only "view|" actions reach a story page: the text after the five-character prefix is
        // parsed as a resource location and looked up in StoryRegistry, and an unparsable or
        // unregistered id leaves the Optional empty so handle returns false.
        Optional<StoryDefinition> story = action.startsWith("view|")
                ? Optional.ofNullable(ResourceLocation.tryParse(action.substring(5))).flatMap(StoryRegistry::get) : Optional.empty();
        if (story.isEmpty()) return false;
        PlayerStoryData data = PlayerStoryData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (StoryObjective objective : story.get().objectives()) {
            // Objective rows show progress such as "3 / 10" and carry an empty action string,
            // unlike the view, back and archive rows.
            entries.add(new TensuraListMenu.Entry(objective.key(),
                    data.objectiveProgress(story.get().id(), objective.key()) + " / " + objective.amount(), ""));
        }
        // The effect row is added only when the story's effect text is not blank.
        if (!story.get().effect().isBlank()) {
            entries.add(new TensuraListMenu.Entry("Effect: " + story.get().effect(), "+" + story.get().effectValue(), ""));
        }
        entries.add(new TensuraListMenu.Entry("Back", "Story Archive", "archive"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.STORY, story.get().title(),
                story.get().grade() + " | " + status(data, story.get()), entries);
        return true;
    }

    private static String status(PlayerStoryData data, StoryDefinition story) {
        return data.isCompleted(story.id()) ? "Completed" : "In progress";
    }
}
