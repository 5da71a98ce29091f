/*
 * Computes the EP total that scales an observed change by a correction factor, for the decimal EP
 * rules.
 */
package com.jz.jeremistensura.rule;

/**
 * Arithmetic of the decimal EP rules.
 */
public final class EpDecimalMath {
    private EpDecimalMath() {
    }

    /**
     * The value an EP total should reach when an observed gain is scaled by the correction
     * factor: base + observedGain × correction. With base 0 it is the corrected gain itself, e.g.
     * an observed gain of 6 with a correction of 0.5 gives 3.
     */
    public static double correctObservedGainTarget(double base, double observedGain, double correction) {
        // A negative observedGain scales a loss instead: base 100, gain -10 and correction 0.5
        // give 95.
        return base + observedGain * correction;
    }
}
