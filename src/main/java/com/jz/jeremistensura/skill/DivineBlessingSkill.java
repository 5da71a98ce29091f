package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

/**
 * Divine Blessing: a defensive Unique whose progression rewards surviving threats.
 */
public final class DivineBlessingSkill extends Skill {
    public DivineBlessingSkill() {
        super(SkillType.UNIQUE);
    }

    public static int getDemonLordSeedKillCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("DivineBlessingDemonLordSeedKills");
    }

    public static int getFatalSurvivalCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("DivineBlessingFatalSurvivals");
    }
}
