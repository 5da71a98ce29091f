/*
 * Wraps an awakening activation in a fixed order of driver calls: resources are clamped first, the
 * driver is started, and in every exit path it is stopped and resources are clamped again. The
 * nested finally ensures the final clamp still runs if stop throws. press never calls release,
 * while holdAndRelease releases only when start succeeded and the driver is not blocked
 * interactively.
 */
package com.jz.jeremistensura.skill;

/** Runs the awakening activation through a driver, always stopping it and clamping resources afterwards. */
public final class AwakeningActivationSequence {
    /**
     * REJECTED means start failed, and INTERACTIVE means the driver reported it is waiting on
     * interaction.
     */
    public enum Result { ACTIVATED, REJECTED, INTERACTIVE }

    public interface Driver {
        void clampResources();
        boolean start();
        boolean blockedInteractive();
        void release();
        void stop();
    }

    private AwakeningActivationSequence() {}

    public static Result press(Driver driver) {
        driver.clampResources();
        try {
            if (!driver.start()) return Result.REJECTED;
            // The interactive check only changes the reported result here; release is never called
            // on this path.
            return driver.blockedInteractive() ? Result.INTERACTIVE : Result.ACTIVATED;
        } finally {
            try {
                driver.stop();
            } finally {
                driver.clampResources();
            }
        }
    }

    /** @deprecated Delegates to {@link #holdAndRelease(Driver)}. */
    @Deprecated
    public static Result tap(Driver driver) { return holdAndRelease(driver); }

    public static Result holdAndRelease(Driver driver) {
        driver.clampResources();
        try {
            if (!driver.start()) return Result.REJECTED;
            // Returning early skips release, so an interactive activation is stopped without being
            // released.
            if (driver.blockedInteractive()) return Result.INTERACTIVE;
            driver.release();
            return Result.ACTIVATED;
        } finally {
            try {
                driver.stop();
            } finally {
                driver.clampResources();
            }
        }
    }
}
