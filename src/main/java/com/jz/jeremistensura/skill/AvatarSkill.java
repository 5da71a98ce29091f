/*
 * A four-mode unique skill whose presses are dispatched by mode index to AvatarManager, which
 * holds all the avatar behaviour. It never ticks and cannot be toggled, so it acts only on presses
 * and when the skill is forgotten.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.avatar.AvatarManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class AvatarSkill extends Skill {
    /**
     * Mode indices are both cycle positions and, for avatar creation, the cooldown slot checked in
     * onPressed.
     */
    public static final int MODE_CREATE_AVATAR = 0;
    public static final int MODE_DESIGNATE_CONSCIOUSNESS = 1;
    public static final int MODE_ORDER = 2;
    public static final int MODE_HAREM = 3;

    public AvatarSkill() { super(SkillType.UNIQUE); }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/avatar.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return 100_000.0D; }

    public int getMaxMastery() { return 1000; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }

    @Override
    public int getModes(ManasSkillInstance instance) { return 4; }

    /**
     * floorMod wraps in both directions: reverse from 0 gives 3, and forward from 3 gives 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_CREATE_AVATAR -> "avatar.create_avatar";
            case MODE_DESIGNATE_CONSCIOUSNESS -> "avatar.designate_consciousness";
            case MODE_ORDER -> "avatar.order";
            case MODE_HAREM -> "avatar.harem";
            // Out-of-range modes fall back to the superclass id.
            default -> super.getModeId(instance, mode);
        };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server-side players act; client calls and non-player entities are ignored.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;

        switch (mode) {
            case MODE_CREATE_AVATAR -> {
                // Only avatar creation is gated by a cooldown here; the order and harem modes
                // receive the instance and handle any limits themselves.
                if (!instance.onCoolDown(MODE_CREATE_AVATAR)) AvatarManager.createAvatar(instance, player);
            }

            case MODE_DESIGNATE_CONSCIOUSNESS -> AvatarManager.openDesignation(player);

            case MODE_ORDER -> AvatarManager.useOrder(instance, player);

            case MODE_HAREM -> AvatarManager.useHarem(instance, player);

            // Unknown modes do nothing.
            default -> {
            }
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The manager is notified only on the server, but the superclass forget handling runs in
        // every case.
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            AvatarManager.onAvatarSkillForgotten(player);
        }

        super.onForgetSkill(instance, entity);
    }
}
