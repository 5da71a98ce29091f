/*
 * Defines a unique skill with two modes that can't be toggled and that acts only when pressed by a
 * server player. Mode 0 asks DeadlySentencingManager to summon a weapon. Any other mode opens the
 * court through the same manager, passing false as its flag.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DeadlySentencingSkill extends Skill {
    public static final int MODE_SUMMON_GAVEL = 0;
    public static final int MODE_DOMAIN = 1;

    public DeadlySentencingSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return id("textures/skill/unique/deadly_sentencing.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // With two modes, floorMod makes cycling flip between 0 and 1 in either direction, for
        // example (0 - 1) mod 2 = 1.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_SUMMON_GAVEL -> "deadly_sentencing.summon_gavel";
            case MODE_DOMAIN -> "deadly_sentencing.domain";
            default -> super.getModeId(instance, mode);
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Non-player entities and client-side calls do nothing, so the manager is only ever given
        // a ServerPlayer.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        if (mode == MODE_SUMMON_GAVEL) {
            DeadlySentencingManager.summonWeapon(player, instance, mode);
        } else {
            DeadlySentencingManager.openCourt(player, false, instance);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
