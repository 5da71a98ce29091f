package com.jz.jeremistensura.story;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The known Stories, by id.
 */
public final class StoryRegistry {
    private StoryRegistry() {
    }

    public static Optional<StoryDefinition> get(ResourceLocation id) {
        throw new UnsupportedOperationException("not written yet");
    }
}
