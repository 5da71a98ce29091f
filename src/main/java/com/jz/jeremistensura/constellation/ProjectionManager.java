/*
 * Holds the one-time init guard for Sponsor projections, where a second init call returns early.
 */
package com.jz.jeremistensura.constellation;

/**
 * Temporary vessels that a player Sponsor projects beside an Incarnation.
 */
public final class ProjectionManager {
    private static boolean initialized;

    private ProjectionManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
    }
}
