package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Deadly Sentencing and its evolution Judgement, Lord of Divine Law: the Gavel, the court
 * Domain, trials, verdicts and the counters of the evolution checklist.
 */
public final class DeadlySentencingManager {
    private static boolean initialized;

    private DeadlySentencingManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(DeadlySentencingManager::onActivate);
    }

    /**
     * Judgement, Lord of Divine Law has no skill class of its own; its modes are handled here.
     */
    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()
                || skill.get().getSkill() != ModSkills.DIVINE_LAW.get()) return EventResult.pass();
        throw new UnsupportedOperationException("not written yet");
    }

    public static void summonWeapon(ServerPlayer player, ManasSkillInstance instance, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Opens the court around the caster; supreme is the five-charge Divine Law court.
     */
    public static void openCourt(ServerPlayer player, boolean supreme, ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handleGui(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guiltyVerdicts(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int deathPenaltyTrials(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int fulfilledExecutions(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int deadlyClashWins(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
