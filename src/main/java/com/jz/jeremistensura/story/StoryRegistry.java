/*
 * Looks up Story definitions in the map StoryConfig provides, reading it afresh on each call.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The known Stories, by id, as stories.toml defines them.
 */
public final class StoryRegistry {
    private StoryRegistry() {
    }

    public static Optional<StoryDefinition> get(ResourceLocation id) {
        // An unknown id gives an empty Optional instead of null.
        return Optional.ofNullable(StoryConfig.stories().get(id));
    }

    public static Collection<StoryDefinition> all() {
        return StoryConfig.stories().values();
    }
}
