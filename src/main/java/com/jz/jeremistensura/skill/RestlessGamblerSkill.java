package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

/**
 * Restless Gambler: reckless combat, Fever and Jackpot gambling. A null instance means the
 * skill is not owned.
 */
public final class RestlessGamblerSkill extends Skill {
    public RestlessGamblerSkill() {
        super(SkillType.UNIQUE);
    }

    public static int getJackpotCount(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean survivedFatalInDomain(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean killedBossDuringFever(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }
}
