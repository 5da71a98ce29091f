/*
 * Declares Restless Gambler as a Unique skill and offers three readers of values stored in a skill
 * instance's tag, where a null instance or a missing key reads as 0 or false.
 */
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
        // getOrCreateTag attaches an empty tag to an instance that has none, even when only
        // reading.
        return instance == null ? 0 : instance.getOrCreateTag().getInt("RestlessGamblerJackpots");
    }

    public static boolean survivedFatalInDomain(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean("RestlessGamblerSurvivedFatalInDomain");
    }

    public static boolean killedBossDuringFever(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean("RestlessGamblerKilledBossDuringFever");
    }
}
