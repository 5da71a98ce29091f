package com.jz.jeremistensura.story;

import net.minecraft.server.level.ServerPlayer;

/**
 * Story completion and grading.
 */
public final class StoryManager {
    private StoryManager() {
    }

    public static void onStoryCompleted(ServerPlayer player, PlayerStoryData data, StoryDefinition story) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isTwoGradesAboveNormal(ServerPlayer player, String difficulty) {
        throw new UnsupportedOperationException("not written yet");
    }
}
