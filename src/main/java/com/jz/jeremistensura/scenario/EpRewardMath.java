/*
 * Two pure helpers for EP rewards: scaling an amount by a bonus rate, and separating the native
 * share of an observed base-EP gain from addon payouts.
 */
package com.jz.jeremistensura.scenario;

/**
 * Arithmetic shared by the EP reward paths.
 */
public final class EpRewardMath {
    private EpRewardMath() {
    }

    /** The amount grown by the bonus rate, e.g. 100 at a rate of 0.25 gives 125. */
    public static double rewardedAmount(double amount, double bonusRate) {
        // A rate of 0 leaves the amount unchanged.
        return amount * (1.0D + bonusRate);
    }

    /**
     * The part of an observed base-EP gain that the game paid itself: the gain less the addon
     * payouts made in the same span, never below 0. Before 100, after 108 and addon 5 give 3.
     */
    public static double nativeAward(double beforeBaseEp, double afterBaseEp, double addonPayouts) {
        // Before 100, after 103 and addon 5 give -2, which is clamped to 0.
        return Math.max(0.0D, afterBaseEp - beforeBaseEp - addonPayouts);
    }
}
