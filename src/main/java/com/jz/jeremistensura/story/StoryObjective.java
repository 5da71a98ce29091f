package com.jz.jeremistensura.story;

/**
 * One objective of a Story: the progress key it counts and the amount that completes it.
 */
public record StoryObjective(String key, int amount) {
}
