/*
 * Matches a Story event against an objective key of the form type or type:qualifier, ignoring case
 * in the type part.
 */
package com.jz.jeremistensura.story;

import java.util.Locale;

/**
 * One objective of a Story: the progress key it counts and the amount that completes it. The key is
 * an event type, optionally followed by ":" and a flag, grade or unique id that the event must carry.
 */
public record StoryObjective(String key, int amount) {
    public boolean counts(StoryEventContext event) {
        String[] parts = key.toLowerCase(Locale.ROOT).split(":", 2);
        if (!parts[0].equals(event.type().name().toLowerCase(Locale.ROOT))) return false;
        // With a qualifier, the event matches if a flag of that name is true, the unique id equals
        // it, or the grade contains it. The qualifier is lower-cased, so flag names and unique ids
        // match only when written in lower case.
        return parts.length == 1 || event.flags().getOrDefault(parts[1], false) || parts[1].equals(event.unique())
                || event.grade() != null && event.grade().toLowerCase(Locale.ROOT).contains(parts[1]);
    }
}
