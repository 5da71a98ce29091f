/*
 * Wraps a detached copy of a player's Story compound, read from PlayerPersisted, so completions,
 * objective progress, counters and effect sums are edited there and written back only by save. The
 * compound holds four child compounds: completed Story ids mapped to game time, progress per Story
 * and objective key, named double counters, and effect sums. Each instance overwrites the stored
 * compound when it saves, so when two instances exist for one player, the first must be saved
 * before the second is fetched.
 */
package com.jz.jeremistensura.story;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Story progress: completed Stories, objective progress and counters. Kept under
 * PlayerPersisted/JeremisStories; changes stay on this copy until save().
 */
public final class PlayerStoryData {
    private static final String PLAYER_PERSISTED = "PlayerPersisted", KEY = "JeremisStories";
    private static final String COMPLETED = "Completed", PROGRESS = "Progress", COUNTERS = "Counters", EFFECTS = "Effects";
    private final ServerPlayer player;
    private final CompoundTag tag;

    private PlayerStoryData(ServerPlayer player, CompoundTag tag) {
        this.player = player;
        this.tag = tag;
    }

    public static PlayerStoryData get(ServerPlayer player) {
        // The copy keeps edits away from the player's data until save; a player with no Story data
        // starts from an empty compound.
        return new PlayerStoryData(player, player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(KEY).copy());
    }

    public boolean isCompleted(ResourceLocation story) {
        // Only the presence of the id key counts, not the game time stored under it.
        return tag.getCompound(COMPLETED).contains(story.toString());
    }

    public int objectiveProgress(ResourceLocation story, String key) {
        // A missing Story or key reads as 0.
        return tag.getCompound(PROGRESS).getCompound(story.toString()).getInt(key);
    }

    public void setObjectiveProgress(ResourceLocation story, String key, int amount) {
        CompoundTag progress = child(PROGRESS);
        CompoundTag objectives = progress.getCompound(story.toString());
        objectives.putInt(key, amount);
        // The objectives compound is new when the Story had no progress yet, so it is put back to
        // be kept.
        progress.put(story.toString(), objectives);
    }

    /**
     * Records the Story as completed at the game time, only when it is known, not completed yet and
     * every objective has reached its amount.
     */
    public boolean complete(ResourceLocation story, long gameTime) {
        // An id not found in StoryRegistry gives false through orElse, and a Story with no
        // objectives passes allMatch and completes at once. For example, an objective with amount
        // 3 and progress 2 returns false and records nothing.
        if (isCompleted(story) || !StoryRegistry.get(story).map(definition -> definition.objectives().stream()
                .allMatch(objective -> objectiveProgress(story, objective.key()) >= objective.amount())).orElse(false)) {
            return false;
        }
        child(COMPLETED).putLong(story.toString(), gameTime);
        return true;
    }

    public Collection<ResourceLocation> completedStories() {
        List<ResourceLocation> stories = new ArrayList<>();
        // Keys were written from ResourceLocation.toString, so they parse back into the same ids.
        for (String id : tag.getCompound(COMPLETED).getAllKeys()) stories.add(ResourceLocation.parse(id));
        return stories;
    }

    /**
     * Removes the Story's completion and objective progress; false when there was neither.
     */
    public boolean revoke(ResourceLocation story) {
        // This is measured before the removals, because afterwards neither would be present.
        boolean known = isCompleted(story) || tag.getCompound(PROGRESS).contains(story.toString());
        child(COMPLETED).remove(story.toString());
        child(PROGRESS).remove(story.toString());
        return known;
    }

    /**
     * Removes every completion and all objective progress; returns how many Stories were completed.
     */
    public int revokeAll() {
        // Only completions are counted, not Stories that had progress alone; counters and effects
        // are left in place.
        int completed = tag.getCompound(COMPLETED).size();
        tag.remove(COMPLETED);
        tag.remove(PROGRESS);
        return completed;
    }

    public void setDoubleCounter(String key, double value) {
        child(COUNTERS).putDouble(key, value);
    }

    public double effect(String name) {
        return tag.getCompound(EFFECTS).getDouble(name);
    }

    public void setEffects(CompoundTag effects) {
        tag.put(EFFECTS, effects);
    }

    public void save() {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        // A copy is stored, so later edits on this instance reach the player only at the next
        // save. The PlayerPersisted compound is put back because getCompound returns a new one
        // when it is missing.
        persisted.put(KEY, tag.copy());
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    private CompoundTag child(String key) {
        // tag.getCompound returns a detached empty compound for a missing key, so the child is
        // inserted first to make writes to it stick.
        if (!tag.contains(key)) tag.put(key, new CompoundTag());
        return tag.getCompound(key);
    }
}
