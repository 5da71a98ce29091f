package com.jz.jeremistensura.story;

import java.util.List;

/**
 * A Story and the objectives that complete it.
 */
public record StoryDefinition(List<StoryObjective> objectives) {
}
