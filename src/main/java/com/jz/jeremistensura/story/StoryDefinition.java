package com.jz.jeremistensura.story;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A Story and the objectives that complete it. Its effect (ep_gain, sponsor_favor,
 * scenario_failure_grace or scenario_reward) adds its value while the Story is completed.
 */
public record StoryDefinition(ResourceLocation id, String title, String grade, String effect, double effectValue,
                              List<StoryObjective> objectives) {
}
