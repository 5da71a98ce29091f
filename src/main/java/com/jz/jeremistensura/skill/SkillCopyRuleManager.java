/*
 * Is never instantiated; init sets the initialized flag on its first call, and every later call
 * returns early.
 */
package com.jz.jeremistensura.skill;

/**
 * World rules for copied skills: the permanentUniquePlusCopying and oneForAllCopyLimit game
 * rules.
 */
public final class SkillCopyRuleManager {
    private static boolean initialized;

    private SkillCopyRuleManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
    }
}
