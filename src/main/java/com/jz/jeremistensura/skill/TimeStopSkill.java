/*
 * Each instance is one time-stop skill with its own tier and duration. A press by a server player
 * hands the fixed radius, the duration and the tier to TemporalStasisManager.begin, then adds a
 * mastery point.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A time-stop authority: The World (tier 1), Chronos (2) and The World Over Heaven (3). A press
 * stops time in a 100-block radius that moves with the user.
 */
public final class TimeStopSkill extends Skill {
    private static final double RADIUS = 100.0D;
    private final int tier;
    private final int durationTicks;

    public TimeStopSkill(SkillType type, int tier, int durationTicks) {
        super(type);
        this.tier = tier;
        this.durationTicks = durationTicks;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Other entities get no stasis and no mastery.
        if (!(entity instanceof ServerPlayer player)) return;
        TemporalStasisManager.begin(player, RADIUS, durationTicks, tier);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }
}
