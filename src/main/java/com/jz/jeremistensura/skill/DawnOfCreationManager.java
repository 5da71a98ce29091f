package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Server side of Dawn of Creation: its seven modes, the retaliatory authority toggle, the admin
 * menu and Descend.
 */
public final class DawnOfCreationManager {
    private static boolean initialized;

    private DawnOfCreationManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(DawnOfCreationManager::onIncomingDamage);
    }

    /**
     * Hits on an owner of Dawn of Creation meet its retaliatory authority.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = (LivingEntity) event.getEntity();
        if (target.level().isClientSide()
                || SkillAPI.getSkillsFrom(target).getSkill(ModSkills.DAWN_OF_CREATION.get()).isEmpty()) return;
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setRetaliatoryAuthority(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void tickSkill(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void press(ManasSkillInstance instance, LivingEntity entity, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Returns whether the hold goes on.
     */
    public static boolean hold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void release(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether the instance was created by Dawn of Creation's admin authority.
     */
    public static boolean isAdminCreated(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isAuthorized(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasAuthority(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isRelinquished(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int confirmDescend(ServerPlayer player, String confirmation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
