/*
 * Defines an intrinsic skill with seven modes. It keeps no state of its own and hands every action
 * to DawnOfCreationManager. Press, hold, release and tick are forwarded only on the server, along
 * with the current mode and held ticks. Toggling switches the manager's retaliatory-authority flag
 * on or off. Learning and forgetting call the manager too.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class DawnOfCreationSkill extends Skill {
    /**
     * Mode indices run without gaps from 0 to 6, and getModes relies on MODE_DESCEND being the
     * highest of them.
     */
    public static final int MODE_AND_THEN_IT_STOPPED = 0;
    public static final int MODE_DIVINE_SMITE = 1;
    public static final int MODE_WORLD_CREATOR = 2;
    public static final int MODE_DISCARD = 3;
    public static final int MODE_JUDGEMENT_DAY = 4;
    public static final int MODE_IN_GODS_IMAGE = 5;
    public static final int MODE_DESCEND = 6;

    public DawnOfCreationSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/intrinsic/dawn_of_creation.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    public int getMaxMastery() {
        return 1;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // MODE_DESCEND + 1 gives a count of seven, so adding a mode after Descend means updating
        // this line.
        return MODE_DESCEND + 1;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions with seven modes: reversing from 0 gives -1 mod 7 = 6,
        // and advancing from 6 gives 7 mod 7 = 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_AND_THEN_IT_STOPPED -> "dawn_of_creation.and_then_it_stopped";
            case MODE_DIVINE_SMITE -> "dawn_of_creation.divine_smite";
            case MODE_WORLD_CREATOR -> "dawn_of_creation.world_creator";
            case MODE_DISCARD -> "dawn_of_creation.discard";
            case MODE_JUDGEMENT_DAY -> "dawn_of_creation.judgement_day";
            case MODE_IN_GODS_IMAGE -> "dawn_of_creation.in_gods_image";
            case MODE_DESCEND -> "dawn_of_creation.descend";
            // Any index outside 0 to 6 falls back to the parent class's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Modes that are not listed here (And Then It Stopped, Discard and Descend) cost no
        // magicules.
        return switch (mode) {
            case MODE_DIVINE_SMITE -> 100_000.0D;
            case MODE_WORLD_CREATOR -> 250_000.0D;
            case MODE_JUDGEMENT_DAY -> 200_000.0D;
            case MODE_IN_GODS_IMAGE -> 100_000.0D;
            default -> 0.0D;
        };
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72000 ticks is one hour at Minecraft's 20 ticks per second.
        return 72000;
    }

    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns true only for modes 0, 1, 4 and 6, so World Creator, Discard and In God's Image
        // get false when a hold is interrupted.
        return mode == MODE_AND_THEN_IT_STOPPED
                || mode == MODE_DIVINE_SMITE
                || mode == MODE_JUDGEMENT_DAY
                || mode == MODE_DESCEND;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Unlike tick and press, the toggle handlers have no client-side check, so the manager
        // receives the call on either side.
        DawnOfCreationManager.setRetaliatoryAuthority(instance, entity, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.setRetaliatoryAuthority(instance, entity, false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The base class's learn handling runs before the manager's setup, while on forget the
        // manager's cleanup runs before the base class, mirroring that order.
        super.onLearnSkill(instance, entity);
        DawnOfCreationManager.onLearn(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        DawnOfCreationManager.onForget(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Per-tick work is done only on the server side.
        if (!entity.level().isClientSide()) {
            DawnOfCreationManager.tickSkill(instance, entity);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        DawnOfCreationManager.press(instance, entity, mode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client the hold always reports true without asking the manager, while on the
        // server the manager's result decides.
        if (entity.level().isClientSide()) return true;
        return DawnOfCreationManager.hold(instance, entity, heldTicks, mode);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!entity.level().isClientSide()) {
            DawnOfCreationManager.release(instance, entity, heldTicks, mode);
        }
    }
}
