/*
 * An extra skill with two modes, awaken and design, that delegates all behaviour to
 * AwakeningManager. A press dispatches by mode, every tick for a server player is forwarded to
 * tickActive, and forgetting the skill or an ordinary respawn triggers cleanup. It costs no
 * magicule to acquire or use; the only acquisition gate is a max EP threshold.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class AwakeningSkill extends Skill {
    public AwakeningSkill() { super(SkillType.EXTRA); }
    public int getMaxMastery() { return 1000; }

    public double getDefaultAcquiringMagiculeCost() { return 0.0; }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0; }

    /**
     * The passed cost is ignored, and only max EP counts: 200,000 qualifies, 199,999 does not.
     */
    public boolean checkAcquiringRequirement(Player player, double cost) {
        return EnergyHelper.getMaxEP(player) >= 200000.0;
    }

    public int getModes(ManasSkillInstance skill) { return 2; }
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance skill, LivingEntity entity) { return true; }

    public String getModeId(ManasSkillInstance skill, int mode) {
        // Every mode other than 1, including invalid ones, reports the awaken id.
        return mode == 1 ? "awakening.design" : "awakening.awaken";
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance skill, int mode, boolean reverse) {
        // With two modes, both directions alternate: 0 goes to 1 and 1 goes to 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), 2);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/awakening.png");
    }

    public void onPressed(ManasSkillInstance skill, LivingEntity entity, int button, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Mode 1 opens the design screen and mode 0 awakens; other values do nothing.
        if (mode == 1) AwakeningManager.openDesign(player);
        else if (mode == 0) AwakeningManager.awaken(player, skill);
    }

    public void onTick(ManasSkillInstance skill, LivingEntity entity) {
        // Ticking is always enabled, so the manager sees every tick and decides itself whether
        // anything is active.
        if (entity instanceof ServerPlayer player) AwakeningManager.tickActive(player, skill);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) AwakeningManager.cleanup(player);
        super.onForgetSkill(skill, entity);
    }

    @Override
    public void onRespawn(ManasSkillInstance skill, ServerPlayer player, boolean conqueredEnd) {
        super.onRespawn(skill, player, conqueredEnd);
        // Cleanup is skipped when the respawn follows conquering the End, so awakening state
        // survives that transition but not a death.
        if (!conqueredEnd) AwakeningManager.cleanup(player);
    }
}
