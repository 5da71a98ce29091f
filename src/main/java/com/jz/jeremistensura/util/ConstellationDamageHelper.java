/*
 * Applies damage from constellation bodies and heals them slowly. deal looks up the attacker's
 * constellation grade. Historical grade, unknown constellations and ordinary attacks use a
 * mob-attack source. Other constellation attacks use a magic source set to bypass resistances,
 * halved against targets with a nullification skill. tickBossRegeneration is meant to be called
 * every tick.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Damage dealt by constellation bodies.
 */
public final class ConstellationDamageHelper {
    /**
     * A constellation body regains this share of its maximum health each second.
     */
    private static final float REGENERATION_PER_SECOND = 0.01F;

    private ConstellationDamageHelper() {
    }

    /**
     * A Narrative or Mythical constellation attack bypasses Resistances, and a target with any
     * Nullification still takes half; any other hit is an ordinary mob attack.
     */
    public static void deal(LivingEntity attacker, LivingEntity target, float amount, boolean constellationAttack) {
        if (attacker.level().isClientSide() || !target.isAlive()) return;
        // Attackers that are not manifestation bodies, and ids that are not found, count as
        // Historical, so they always take the ordinary path.
        NpcConstellation.Grade grade = attacker instanceof ConstellationManifestationEntity body
                ? NpcConstellation.byIdOrName(body.getConstellationId()).map(NpcConstellation::grade).orElse(NpcConstellation.Grade.HISTORICAL)
                : NpcConstellation.Grade.HISTORICAL;
        if (!constellationAttack || grade == NpcConstellation.Grade.HISTORICAL) {
            target.hurt(attacker.damageSources().mobAttack(attacker), amount);
            return;
        }
        boolean nullified = false;
        // Any learned skill whose id path contains nullification, or any ResistSkill of the
        // NULLIFICATION type, counts, and the first match ends the search.
        for (ManasSkillInstance passive : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation key = passive.getSkillId();
            if ((key != null && key.getPath().contains("nullification")) || (passive.getSkill() instanceof ResistSkill resist
                    && resist.getResistType() == ResistSkill.ResistType.NULLIFICATION)) {
                nullified = true;
                break;
            }
        }
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.MAGIC_GENERIC, attacker);
        // The bypass level is set only when the source is a TensuraDamageSource; otherwise the
        // plain magic source is used.
        if (source instanceof TensuraDamageSource special) special.tensura$setResistanceBypassLevel(2F);
        // For example, 40 damage hits a nullified target for 20.
        target.hurt(source, nullified ? amount * 0.5F : amount);
    }

    /**
     * Runs every tick on both sides; the server heals a living, hurt body once a second.
     */
    public static void tickBossRegeneration(LivingEntity entity) {
        // tickCount % 20 makes this run once every 20 ticks, and it skips the client side, dead
        // entities and entities at full health.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0 || !entity.isAlive()
                || entity.getHealth() >= entity.getMaxHealth()) return;
        // Each run heals one hundredth of max health, so a body with 300 max health regains 3.
        entity.heal(entity.getMaxHealth() * REGENERATION_PER_SECOND);
    }
}
