/*
 * A Unique skill whose key press opens the Blessing Management menu and whose server-side tick
 * lets a lent ability run out; two static readers give counters kept in its tag.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Divine Blessing: a defensive Unique whose progression rewards surviving threats.
 */
public final class DivineBlessingSkill extends Skill {
    public DivineBlessingSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The menu opens only for a player on the server side.
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) DivineBlessingMenus.open(player);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking only on the server keeps expire, and the skill storage changes it makes, off the
        // client.
        return !entity.level().isClientSide();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        DivineBlessingMenus.expire(instance, entity);
    }

    public static int getDemonLordSeedKillCount(ManasSkillInstance instance) {
        // getInt returns 0 while the key is absent; this class only reads the counter and never
        // writes it.
        return instance.getOrCreateTag().getInt("DivineBlessingDemonLordSeedKills");
    }

    public static int getFatalSurvivalCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("DivineBlessingFatalSurvivals");
    }
}
