/*
 * Lists the event kinds an objective key can name before its optional colon part.
 */
package com.jz.jeremistensura.story;

/**
 * The events that Story objectives listen for.
 */
public enum StoryEventType {
    SPONSOR_FAVOR_GAINED,
    SPONSOR_FAVOR_LOST,
    CONTRACT_ACCEPTED,
    CONTRACT_BROKEN,
    SPONSOR_REJECTED,
    SCENARIO_COMPLETED,
    SCENARIO_FAILED
}
