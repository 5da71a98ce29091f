package com.jz.jeremistensura.story;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Story progress: completed Stories, objective progress and counters.
 */
public final class PlayerStoryData {
    private PlayerStoryData() {
    }

    public static PlayerStoryData get(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCompleted(ResourceLocation story) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setObjectiveProgress(ResourceLocation story, String key, int amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean complete(ResourceLocation story, long gameTime) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Collection<ResourceLocation> completedStories() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean revoke(ResourceLocation story) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDoubleCounter(String key, double value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void save() {
        throw new UnsupportedOperationException("not written yet");
    }
}
