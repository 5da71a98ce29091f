/*
 * Lets a Rulebook or The Law holder write rules that everyone else within 16 blocks of them must
 * keep. init hooks skill activation, damage, healing, chat and block breaking once; each hook
 * calls violate with its rule id, which walks the online writers in range and calls punish for
 * each one whose instance has that rule in force. apply and reverse change the active set stored
 * in the instance's tag. apply and punish also update the counters that the getters at the bottom
 * read back, and those getters give 0 or false for a null instance.
 */
package com.jz.jeremistensura.rule;

import com.jz.jeremistensura.gui.RuleTensuraMenus;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Rulebook and The Law: written rules, their violations and punishments. The counters read by
 * the evolution checklist live on the Rulebook instance; a null instance means Rulebook is not
 * owned. A rule binds everyone but its writer within RANGE blocks; breaking it costs a quarter of
 * the breaker's maximum health.
 */
public final class RuleManager {
    /** The rules a Rulebook can write: id, then the name and condition its menu shows. */
    public static final Map<String, String[]> RULES = new LinkedHashMap<>();
    /**
     * Compared with distanceTo, so it is a straight-line distance in blocks, not a squared one.
     */
    private static final double RANGE = 16.0D;
    /**
     * Key of the compound holding one true entry per rule in force; reversing removes the entry,
     * so its size is the number of active rules.
     */
    private static final String ACTIVE = "RulebookActiveRules";
    private static final String APPLIED = "RulebookRulesApplied";
    private static final String PUNISHED = "RulebookViolationsPunished";
    private static final String KILLS = "RulebookRuleKills";
    private static final String MAX_SIMULTANEOUS = "RulebookMaxSimultaneous";
    /**
     * Set when a rule punishment kills someone while the writer's DIRECT_ATTACK is false; nothing
     * here clears it again.
     */
    private static final String CLEAN_BATTLE = "RulebookCleanBattle";
    /**
     * Set when the instance's owner deals damage with their own body rather than through a
     * projectile or other go-between; cleared when the first rule of an empty set is written.
     */
    private static final String DIRECT_ATTACK = "RulebookDirectAttack";
    /**
     * Guards init so a second call does not register every listener twice, which would punish each
     * violation twice.
     */
    private static boolean initialized;

    static {
        RULES.put("no_attacks", new String[]{"No Attacks", "Attacking anyone breaks it."});
        RULES.put("no_healing", new String[]{"No Healing", "Healing breaks it."});
        RULES.put("no_skills", new String[]{"No Skills", "Activating a skill breaks it."});
        RULES.put("no_breaking", new String[]{"No Breaking", "Breaking a block breaks it."});
        RULES.put("silence", new String[]{"Silence", "Speaking breaks it."});
    }

    private RuleManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(RuleManager::onActivate);
        NeoForge.EVENT_BUS.addListener(RuleManager::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener((LivingHealEvent event) -> violate(event.getEntity(), "no_healing"));
        NeoForge.EVENT_BUS.addListener((ServerChatEvent event) -> violate(event.getPlayer(), "silence"));
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> violate(event.getPlayer(), "no_breaking"));
    }

    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        // A missing skill or a client-side activation passes through untouched, so rule logic runs
        // only on the server.
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()) return EventResult.pass();
        ManasSkillInstance instance = skill.get();
        // Any skill other than the two rule skills counts as a no_skills violation; the activation
        // itself is never cancelled, since every path returns pass.
        if (instance.getSkill() != ModSkills.RULEBOOK.get() && instance.getSkill() != ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()) {
            violate(entity, "no_skills");
            return EventResult.pass();
        }
        // Activating a rule skill opens the rule menu instead of breaking a rule, and only for
        // players.
        if (entity instanceof ServerPlayer player) RuleTensuraMenus.open(player);
        return EventResult.pass();
    }

    /** The player's Rulebook, or The Law that it became. */
    public static Optional<ManasSkillInstance> rulebook(LivingEntity entity) {
        Optional<ManasSkillInstance> rulebook = SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.RULEBOOK.get());
        // Rulebook is preferred; The Law is looked up only when Rulebook is absent.
        return rulebook.isPresent() ? rulebook : SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
    }

    public static boolean isActive(ManasSkillInstance rulebook, String rule) {
        // A missing ACTIVE compound reads as empty, so a fresh instance has no rule in force.
        return rulebook.getOrCreateTag().getCompound(ACTIVE).getBoolean(rule);
    }

    /** Writes the rule; the first rule in force begins a battle that has seen no direct attack. */
    public static void apply(ServerPlayer player, ManasSkillInstance rulebook, String rule) {
        CompoundTag tag = rulebook.getOrCreateTag();
        CompoundTag active = tag.getCompound(ACTIVE);
        if (active.getBoolean(rule)) {
            player.sendSystemMessage(Component.literal(RULES.get(rule)[0] + " is already in force."));
            return;
        }
        // Only the first rule of an empty set starts a new battle and resets the direct-attack
        // flag; adding to a running set keeps it.
        if (active.isEmpty()) tag.putBoolean(DIRECT_ATTACK, false);
        active.putBoolean(rule, true);
        // Put back because getCompound gives a new detached tag when ACTIVE was missing, and
        // changes to it would otherwise be lost.
        tag.put(ACTIVE, active);
        // Counts every write, so writing a rule again after reversing it counts again.
        tag.putInt(APPLIED, tag.getInt(APPLIED) + 1);
        // E.g. two rules in force and a third written make the size 3, and the maximum keeps 3
        // even after later reversals.
        tag.putInt(MAX_SIMULTANEOUS, Math.max(tag.getInt(MAX_SIMULTANEOUS), active.size()));
        rulebook.markDirty();
        player.sendSystemMessage(Component.literal("Rule written: " + RULES.get(rule)[0] + ". " + RULES.get(rule)[1]).withStyle(ChatFormatting.GOLD));
    }

    public static void reverse(ServerPlayer player, ManasSkillInstance rulebook, String rule) {
        CompoundTag active = rulebook.getOrCreateTag().getCompound(ACTIVE);
        if (!active.getBoolean(rule)) {
            player.sendSystemMessage(Component.literal(RULES.get(rule)[0] + " is not in force."));
            return;
        }
        active.remove(rule);
        // Put back for the same reason as in apply.
        rulebook.getOrCreateTag().put(ACTIVE, active);
        rulebook.markDirty();
        player.sendSystemMessage(Component.literal("Rule reversed: " + RULES.get(rule)[0] + ".").withStyle(ChatFormatting.GOLD));
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The credited entity is taken as the attacker, so a projectile's shooter counts; damage
        // with no living source is ignored.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker.level().isClientSide()) return;
        // Only hits where the attacker is also the direct entity mark DIRECT_ATTACK, and only on
        // the attacker's own rule skill.
        if (event.getSource().getDirectEntity() == attacker) {
            rulebook(attacker).ifPresent(rulebook -> rulebook.getOrCreateTag().putBoolean(DIRECT_ATTACK, true));
        }
        // Every attack, direct or not, is checked against no_attacks.
        violate(attacker, "no_attacks");
    }

    /** Punishes the breaker once for each writer in range who has the rule in force. */
    private static void violate(LivingEntity breaker, String rule) {
        if (breaker == null || breaker.level().isClientSide()) return;
        for (ServerPlayer writer : breaker.getServer().getPlayerList().getPlayers()) {
            // Writers never bind themselves, must share the breaker's level, and stop punishing
            // once an earlier punishment in this loop has killed the breaker.
            if (writer == breaker || writer.level() != breaker.level() || writer.distanceTo(breaker) > RANGE || !breaker.isAlive()) continue;
            Optional<ManasSkillInstance> rulebook = rulebook(writer);
            // Two writers in range with the same rule punish twice, e.g. 5 and then 5 more of a 20
            // maximum health.
            if (rulebook.isPresent() && isActive(rulebook.get(), rule)) punish(writer, rulebook.get(), breaker, rule);
        }
    }

    private static void punish(ServerPlayer writer, ManasSkillInstance rulebook, LivingEntity breaker, String rule) {
        String name = RULES.get(rule)[0];
        if (breaker instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal("You broke the rule " + name + " and are punished.").withStyle(ChatFormatting.RED));
        }
        // A quarter of maximum health as magic damage: 20 maximum health costs 5.
        breaker.hurt(breaker.damageSources().magic(), breaker.getMaxHealth() * 0.25F);
        CompoundTag tag = rulebook.getOrCreateTag();
        tag.putInt(PUNISHED, tag.getInt(PUNISHED) + 1);
        // A breaker killed by this punishment adds a kill, and it is a clean battle as well when
        // the writer has made no direct attack since the battle began.
        if (!breaker.isAlive()) {
            tag.putInt(KILLS, tag.getInt(KILLS) + 1);
            if (!tag.getBoolean(DIRECT_ATTACK)) tag.putBoolean(CLEAN_BATTLE, true);
        }
        rulebook.markDirty();
        writer.sendSystemMessage(Component.literal(breaker.getName().getString() + " broke " + name + " and was punished.").withStyle(ChatFormatting.GOLD));
    }

    public static int rulesApplied(ManasSkillInstance rulebook) {
        return rulebook == null ? 0 : rulebook.getOrCreateTag().getInt(APPLIED);
    }

    public static int violationsPunished(ManasSkillInstance rulebook) {
        return rulebook == null ? 0 : rulebook.getOrCreateTag().getInt(PUNISHED);
    }

    public static int ruleKills(ManasSkillInstance rulebook) {
        return rulebook == null ? 0 : rulebook.getOrCreateTag().getInt(KILLS);
    }

    public static int maxSimultaneous(ManasSkillInstance rulebook) {
        return rulebook == null ? 0 : rulebook.getOrCreateTag().getInt(MAX_SIMULTANEOUS);
    }

    public static boolean cleanBattle(ManasSkillInstance rulebook) {
        return rulebook != null && rulebook.getOrCreateTag().getBoolean(CLEAN_BATTLE);
    }
}
