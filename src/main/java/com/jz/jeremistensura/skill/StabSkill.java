/*
 * Static read-only accessors for seven integer counters kept in the Stab skill instance's tag.
 * Each returns 0 while its key has never been written, and getOrCreateTag supplies the tag itself
 * if it is missing.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

/**
 * Stab. Its evolution into The World After the Fall counts the uses, hits and kills read here; each
 * is a counter on the Stab instance.
 */
public final class StabSkill extends Skill {
    public StabSkill() {
        super(SkillType.UNIQUE);
    }

    public static int getWeakUses(ManasSkillInstance instance) {
        // Nothing in this class increments these keys, so the key strings must match whatever
        // writes them, or every reader sees 0.
        return instance.getOrCreateTag().getInt("StabWeakUses");
    }

    public static int getWeakHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("StabWeakHits");
    }

    public static int getNormalHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("StabNormalHits");
    }

    public static int getKills(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("StabKills");
    }

    public static int getTwentyStacksReached(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("StabTwentyStacksReached");
    }

    public static int getGlowHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("StabGlowHits");
    }

    /**
     * The method name and the key differ: getBossFinisherCount reads StabBossFinishers.
     */
    public static int getBossFinisherCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("StabBossFinishers");
    }
}
