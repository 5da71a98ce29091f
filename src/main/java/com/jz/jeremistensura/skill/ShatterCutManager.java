/*
 * Has no instances; installCopyProtection sets the static installed flag on its first call and
 * returns at once on every later call.
 */
package com.jz.jeremistensura.skill;

/**
 * Shatter Cut and its protection against being copied. The protection is installed at common
 * setup, once every registry is complete.
 */
public final class ShatterCutManager {
    private static boolean installed;

    private ShatterCutManager() {
    }

    public static void installCopyProtection() {
        if (installed) return;
        installed = true;
    }
}
