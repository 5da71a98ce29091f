package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Judgement and Last Judgement: the dodge QTE on hostile hits, KARMA and the active modes.
 * Neither skill has a class of its own, so their activations are handled here.
 */
public final class JudgementManager {
    private static boolean initialized;

    private JudgementManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(JudgementManager::onActivate);
        NeoForge.EVENT_BUS.addListener(JudgementManager::onIncomingDamage);
    }

    private static boolean isJudgement(ManasSkill skill) {
        return skill == ModSkills.JUDGEMENT.get() || skill == ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get();
    }

    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        if (skill == null || skill.isEmpty() || entity.level().isClientSide() || !isJudgement(skill.get().getSkill())) {
            return EventResult.pass();
        }
        throw new UnsupportedOperationException("not written yet");
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = (LivingEntity) event.getEntity();
        if (target.level().isClientSide()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        if (storage.getSkill(ModSkills.JUDGEMENT.get()).isEmpty()
                && storage.getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()).isEmpty()) return;
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Lethal attacks the player survived through a perfect Dodge.
     */
    public static int lethalPerfectDodges(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
