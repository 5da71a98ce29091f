package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * One for All: lineages, contributions, passing the torch and the ONE_FOR_ALL menu. The skill has
 * no class of its own, so its activations are handled here.
 */
public final class OneForAllManager {
    private static boolean initialized;

    private OneForAllManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(OneForAllManager::onActivate);
    }

    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()
                || skill.get().getSkill() != ModSkills.ONE_FOR_ALL.get()) return EventResult.pass();
        throw new UnsupportedOperationException("not written yet");
    }

    /** The new character may receive One for All again. */
    public static void onCharacterReset(ServerPlayer player) {
        OneForAllSavedData.get(player.getServer()).resetAffiliation(player.getUUID());
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminResetStatus(ServerPlayer admin, ServerPlayer target) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminResetLegacy(ServerPlayer admin, ServerPlayer target) {
        throw new UnsupportedOperationException("not written yet");
    }
}
