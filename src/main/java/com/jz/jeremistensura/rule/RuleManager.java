package com.jz.jeremistensura.rule;

import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.world.entity.LivingEntity;

/**
 * Rulebook and The Law: written rules, their violations and punishments. The counters read by
 * the evolution checklist live on the Rulebook instance; a null instance means Rulebook is not
 * owned.
 */
public final class RuleManager {
    private static boolean initialized;

    private RuleManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(RuleManager::onActivate);
    }

    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()) return EventResult.pass();
        ManasSkillInstance instance = skill.get();
        if (instance.getSkill() != ModSkills.RULEBOOK.get() && instance.getSkill() != ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()) {
            return EventResult.pass();
        }
        throw new UnsupportedOperationException("not written yet");
    }

    public static int rulesApplied(ManasSkillInstance rulebook) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int violationsPunished(ManasSkillInstance rulebook) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int ruleKills(ManasSkillInstance rulebook) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int maxSimultaneous(ManasSkillInstance rulebook) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean cleanBattle(ManasSkillInstance rulebook) {
        throw new UnsupportedOperationException("not written yet");
    }
}
