package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

/**
 * Stab. Its evolution into The World After the Fall counts the uses, hits and kills read here.
 */
public final class StabSkill extends Skill {
    public StabSkill() {
        super(SkillType.UNIQUE);
    }

    public static int getWeakUses(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getWeakHits(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getNormalHits(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getKills(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getTwentyStacksReached(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getGlowHits(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getBossFinisherCount(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }
}
