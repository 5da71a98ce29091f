/*
 * Defines the unique Collector skill and reads how many abilities an instance has obtained from
 * its CollectorObtained tag, which reads 0 when absent.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

/**
 * Collector: acquires compatible abilities from combat encounters.
 */
public final class CollectorSkill extends Skill {
    public CollectorSkill() {
        super(SkillType.UNIQUE);
    }

    public static int getObtainedCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("CollectorObtained");
    }
}
