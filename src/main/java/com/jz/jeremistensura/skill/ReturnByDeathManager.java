package com.jz.jeremistensura.skill;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Return by Death, the world-exclusive Unique: one owner per world, and fatal damage returns the
 * owner to an earlier safe position.
 */
public final class ReturnByDeathManager {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "return_by_death");
    private static boolean initialized;

    private ReturnByDeathManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.UNLOCK_SKILL.register(ReturnByDeathManager::onUnlock);
        NeoForge.EVENT_BUS.addListener(ReturnByDeathManager::onDeath);
    }

    /**
     * Only one UUID may own the skill in a world.
     */
    private static EventResult onUnlock(ManasSkillInstance skill, LivingEntity entity, Changeable<MutableComponent> reason) {
        if (!ID.equals(skill.getSkillId()) || entity.level().isClientSide()) return EventResult.pass();
        throw new UnsupportedOperationException("not written yet");
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || SkillAPI.getSkillsFrom(entity).getSkill(ID).isEmpty()) return;
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether the player may obtain the skill: no other existence in this world owns it.
     */
    public static boolean isAuthorityAvailableFor(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Releases the world owner so another player may obtain the skill.
     */
    public static int adminRelease(CommandSourceStack source) {
        throw new UnsupportedOperationException("not written yet");
    }
}
