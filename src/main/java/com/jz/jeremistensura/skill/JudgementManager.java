/*
 * Registers three hooks once: the skill activation event, the incoming damage listener and a
 * server tick. A qualifying hit on a holder is cancelled and stored in PENDING with a random key
 * and a deadline 20 ticks ahead. An activation in the matching mode removes it and grants brief
 * invulnerability, speed and magicules; a wrong mode or the deadline replays it through restore.
 * The restoring flag keeps the replayed hit from being held or blocked again, and all state sits
 * in static maps keyed by entity UUID.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.TickEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Judgement and Last Judgement: the dodge QTE on hostile hits, KARMA and the active modes.
 * Neither skill has a class of its own, so their activations are handled here. A direct hostile
 * hit has a 33% chance to be held while the holder is asked for one of W, A, S or D; pressing the
 * skill in that mode (W 0, A 1, S 2, D 3) within a second is a perfect Dodge, anything else lets the
 * stored hit land.
 */
public final class JudgementManager {
    /**
     * The array index is the mode the holder must activate in, and the letter is shown in the
     * prompt.
     */
    private static final String[] KEYS = {"W", "A", "S", "D"};
    /**
     * Tag key on the activated Judgement or Last Judgement instance that counts dodged hits at
     * least as large as the holder's health.
     */
    private static final String LETHAL_DODGES = "JudgementLethalPerfectDodges";
    /**
     * At most one held hit per entity; a second hit arriving while one is pending is not held.
     */
    private static final Map<UUID, Dodge> PENDING = new HashMap<>();
    /**
     * Game tick until which every incoming damage event to that entity is cancelled.
     */
    private static final Map<UUID, Long> INVULNERABLE_UNTIL = new HashMap<>();
    /**
     * True only while restore replays a hit, so onIncomingDamage lets it land unchanged.
     */
    private static boolean restoring;
    private static boolean initialized;

    /**
     * Keeps the target itself, so the tick and a wrong key can replay the hit without a lookup.
     */
    private record Dodge(LivingEntity target, DamageSource source, float amount, int key, long until) {
    }

    private JudgementManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(JudgementManager::onActivate);
        NeoForge.EVENT_BUS.addListener(JudgementManager::onIncomingDamage);
        // The pending values are copied first because restore removes entries from PENDING during
        // the loop.
        TickEvent.SERVER_POST.register(server -> List.copyOf(PENDING.values()).forEach(dodge -> {
            // The deadline is inclusive: the hit lands in the first tick at or after it.
            if (dodge.until() <= dodge.target().level().getGameTime()) restore(dodge);
        }));
    }

    private static boolean isJudgement(ManasSkill skill) {
        return skill == ModSkills.JUDGEMENT.get() || skill == ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get();
    }

    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        // Other skills and the client side pass untouched; every path returns pass, so the
        // activation itself goes on.
        if (skill == null || skill.isEmpty() || entity.level().isClientSide() || !isJudgement(skill.get().getSkill())) {
            return EventResult.pass();
        }
        Dodge dodge = PENDING.get(entity.getUUID());
        if (dodge == null) return EventResult.pass();
        // Any other mode lands the held hit at once.
        if (mode != dodge.key()) {
            restore(dodge);
            return EventResult.pass();
        }
        // Removed before the rewards so the tick cannot also replay the hit.
        PENDING.remove(entity.getUUID());
        // Lethal is judged against health at the moment of the dodge, e.g. a held 12-damage hit
        // with 10 health counts.
        if (dodge.amount() >= entity.getHealth()) {
            CompoundTag tag = skill.get().getOrCreateTag();
            tag.putInt(LETHAL_DODGES, tag.getInt(LETHAL_DODGES) + 1);
            skill.get().markDirty();
        }
        // Seven ticks in which onIncomingDamage cancels all damage to the holder.
        INVULNERABLE_UNTIL.put(entity.getUUID(), entity.level().getGameTime() + 7L);
        // Speed at amplifier 1 for 40 ticks, two seconds.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1));
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxMp = EnergyHelper.getMaxMagicule(entity);
        // Adds 2% of max magicules, capped at the max; with a max of 5,000 that is 100.
        existence.setMagicule(Math.min(maxMp, existence.getMagicule() + maxMp * 0.02D));
        if (entity instanceof ServerPlayer player) player.displayClientMessage(Component.literal("Perfect Dodge!"), true);
        return EventResult.pass();
    }

    /** The held hit lands as it was. */
    private static void restore(Dodge dodge) {
        PENDING.remove(dodge.target().getUUID());
        // try/finally clears the flag even if hurt throws, so later hits are not waved through.
        restoring = true;
        try {
            // hurt fires the damage event again; with restoring set, onIncomingDamage returns
            // early, so the replayed hit is neither held again nor cancelled.
            dodge.target().hurt(dodge.source(), dodge.amount());
        } finally {
            restoring = false;
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = (LivingEntity) event.getEntity();
        if (target.level().isClientSide()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        // Only holders of Judgement or Last Judgement are affected.
        if (storage.getSkill(ModSkills.JUDGEMENT.get()).isEmpty()
                && storage.getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()).isEmpty()) return;
        if (restoring) return;
        long now = target.level().getGameTime();
        // During the window after a perfect Dodge every hit is cancelled, held or not.
        if (INVULNERABLE_UNTIL.getOrDefault(target.getUUID(), 0L) > now) {
            event.setCanceled(true);
            return;
        }
        // Holds a hit only when none is pending, its source is another living entity that also
        // struck directly (projectiles and indirect damage land normally), and a roll under 0.33
        // succeeds.
        if (PENDING.containsKey(target.getUUID()) || !(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == target
                || event.getSource().getDirectEntity() != attacker || target.getRandom().nextFloat() >= 0.33F) return;
        int key = target.getRandom().nextInt(KEYS.length);
        // Stores the event's current amount and a deadline of now + 20 ticks, one second.
        PENDING.put(target.getUUID(), new Dodge(target, event.getSource(), event.getAmount(), key, now + 20L));
        // Cancelled so the hit does not land now; restore later applies the stored amount.
        event.setCanceled(true);
        if (target instanceof ServerPlayer player) player.displayClientMessage(Component.literal("Dodge! Press " + KEYS[key]), true);
    }

    /**
     * Lethal attacks the player survived through a perfect Dodge.
     */
    public static int lethalPerfectDodges(ServerPlayer player) {
        // Reads only the Judgement instance's tag; dodges counted on Last Judgement are not
        // included, and a player without Judgement gets 0.
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JUDGEMENT.get())
                .map(judgement -> judgement.getOrCreateTag().getInt(LETHAL_DODGES)).orElse(0);
    }
}
