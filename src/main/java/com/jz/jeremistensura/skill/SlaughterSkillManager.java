/*
 * Checks one player and grants Tensura's Murderer skill once their Manslaughter instance is
 * mastered, looking Murderer up by id in the skill registry on every call.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manslaughter's path to Sandalphon: mastering Manslaughter grants Tensura's Murderer.
 */
public final class SlaughterSkillManager {
    public static final ResourceLocation MURDERER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "murderer");

    private SlaughterSkillManager() {
    }

    public static void ensureMurdererOnMastery(ServerPlayer player) {
        ManasSkill murderer = SkillAPI.getSkillRegistry().get(MURDERER_ID);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Returns early when no skill is registered under MURDERER_ID or when the player already
        // has Murderer, so repeated calls never learn it twice.
        if (murderer == null || storage.getSkill(murderer).isPresent()) return;
        if (storage.getSkill(ModSkills.MANSLAUGHTER.get()).filter(manslaughter -> manslaughter.isMastered(player)).isPresent()) {
            storage.learnSkill(murderer.createDefaultInstance(), Component.literal("Manslaughter mastered"));
        }
    }
}
