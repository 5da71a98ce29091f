/*
 * Gives a server player a registered skill as a fresh instance flagged to skip magicule cost, and
 * turns text into a registry id only when it is written as a full namespace:path. The id that
 * resolve returns is the form grantPermanent expects, so resolve can check a query before the
 * grant is made.
 */
package com.jz.jeremistensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sponsor-bestowed abilities: granted directly by exact namespaced id, with no EP or Magicule
 * acquisition cost.
 */
public final class SponsorAbilityGrantHelper {
    private SponsorAbilityGrantHelper() {
    }

    /**
     * True only when the ability was newly learned.
     */
    public static boolean grantPermanent(ServerPlayer player, ResourceLocation id) {
        // The registry lookup happens before the null check, so an unknown id and a missing player
        // both return false without learning anything.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (player == null || skill == null) return false;
        ManasSkillInstance instance = skill.createDefaultInstance();
        // The flag is written into this instance's own tag before learnSkill, so it is part of the
        // instance that gets learned.
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // The result is learnSkill's own boolean, passed through unchanged.
        return SkillAPI.getSkillsFrom(player).learnSkill(instance, Component.literal("Sponsor bestowal"));
    }

    /**
     * The id when the query is an exact namespaced id the skill registry holds; anything else,
     * including a bare path, gives empty.
     */
    public static Optional<ResourceLocation> resolve(String query) {
        // The colon test runs on the raw string. "avatar" gives empty without any parsing, while
        // "jeremis_tensura:avatar" goes on to tryParse.
        if (query == null || query.indexOf(':') < 0) return Optional.empty();
        // tryParse returns null rather than throwing on malformed text, and that null leads to
        // empty.
        ResourceLocation id = ResourceLocation.tryParse(query.trim());
        return id != null && SkillAPI.getSkillRegistry().get(id) != null ? Optional.of(id) : Optional.empty();
    }
}
