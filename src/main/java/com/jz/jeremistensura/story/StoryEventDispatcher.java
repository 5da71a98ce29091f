package com.jz.jeremistensura.story;

/**
 * Hands Story events to the Stories that count them.
 */
public final class StoryEventDispatcher {
    private StoryEventDispatcher() {
    }

    public static void dispatch(StoryEventContext context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
