/*
 * Declares a skill whose only behaviour here is that it can be toggled. Its tier comes from the
 * SkillType passed to the constructor.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.world.entity.LivingEntity;

/**
 * An acceleration authority: Heavenly Acceleration (tier 1), Made in Heaven (2) and New Heaven
 * (3). It runs while toggled on, until its holder toggles it off or a stronger Time Stop ends it
 * (TemporalAuthorityHelper).
 */
public final class AccelerationSkill extends Skill {
    public AccelerationSkill(SkillType type) {
        super(type);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
}
