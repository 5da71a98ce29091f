/*
 * Defines a unique two-mode skill that holds no behaviour of its own beyond routing. A server-side
 * press by a player passes the instance and selected mode to PossessedManager.activate. Forgetting
 * the skill lets PossessedManager.removed clean up before the base forget logic runs. Using it
 * costs no magicules, and it cannot be toggled.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class PossessedSkill extends Skill {

    public static final int MODE_POSSESSED = 0;
    public static final int MODE_TAKE_OVER = 1;

    public PossessedSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/possessed.png");
    }

    public int getMaxMastery() {
        return 500;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions. Forward from 1 gives 0, and backward from 0 gives -1
        // mod 2, which is 1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode other than 1 falls back to the possessed id.
        return mode == MODE_TAKE_OVER ? "possessed.take_over" : "possessed.possessed";
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }

        PossessedManager.activate(player, instance, mode);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleanup runs only for server-side players and happens before the base forget logic.
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            PossessedManager.removed(player);
        }
        super.onForgetSkill(instance, entity);
    }
}
