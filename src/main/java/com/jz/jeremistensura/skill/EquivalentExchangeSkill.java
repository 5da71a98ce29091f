/*
 * A Unique skill that only exposes a count of distinct exchanges read from its tag, which is 0
 * while the key is absent.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

/**
 * Equivalent Exchange: exchanges with distinct entities.
 */
public final class EquivalentExchangeSkill extends Skill {
    public EquivalentExchangeSkill() {
        super(SkillType.UNIQUE);
    }

    public static int getDistinctExchangeCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("EquivalentExchangeDistinctExchanges");
    }
}
