/*
 * Handles the server side of Deadly Sentencing and Divine Law: summoning the Gavel, opening a
 * court on a sighted defendant, applying the chosen verdict, enforcing Death Sentences and
 * blocking confiscated skills. openCourt records the judge's defendant in COURTS and opens a
 * verdict menu whose actions come back through handleGui, which consumes that entry. A death
 * verdict stores the judge's UUID on the defendant. onDamage then counts that judge's landed hits,
 * and onDeath clears the state when the judge makes the kill. Verdicts and executions increment
 * per-player counters kept in PlayerPersisted data, which the getters at the end read.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Deadly Sentencing and its evolution Judgement, Lord of Divine Law: the Gavel, the court
 * Domain, trials, verdicts and the counters of the evolution checklist.
 */
public final class DeadlySentencingManager {
    /**
     * The evolution checklist's counters under their getters' names, in the player's PlayerPersisted
     * data, which outlives death.
     */
    private static final String COUNTERS = "JeremisDeadlySentencing";
    /**
     * On a defendant under a Death Sentence: the judge who may carry it out.
     */
    private static final String JUDGE = "JeremisDeathPenaltyJudge";
    /**
     * On a defendant under a Death Sentence: the judge's hits that landed, the last of which carries it out.
     */
    private static final String HITS = "JeremisDeathPenaltyHits";
    /**
     * Reach in blocks for choosing a defendant; the refusal message in openCourt repeats the 24.
     */
    private static final double COURT_RANGE = 24.0D;
    /**
     * Set on the Domain mode when a court opens. Both the normal and the supreme court check and
     * set this same mode.
     */
    private static final int COURT_COOLDOWN = 120;
    /**
     * The defendant of each judge's open court.
     */
    private static final Map<UUID, UUID> COURTS = new HashMap<>();
    /**
     * Keeps init from registering its listeners twice.
     */
    private static boolean initialized;

    private DeadlySentencingManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(DeadlySentencingManager::onActivate);
        NeoForge.EVENT_BUS.addListener(DeadlySentencingManager::onDeath);
        NeoForge.EVENT_BUS.addListener(DeadlySentencingManager::onDamage);
    }

    /**
     * While Judicial Confiscation lasts, its holder's skills can't be activated or toggled. Registered
     * with the other skill guards, ahead of the skills' own activation listeners.
     */
    public static void initConfiscation() {
        // Both guards share confiscated, so activation and toggling are refused under the same
        // condition.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> confiscated(entity));
        SkillEvents.TOGGLE_SKILL.register((selected, entity) -> confiscated(entity));
    }

    private static EventResult confiscated(LivingEntity entity) {
        // Without the Judicial Confiscation effect the guard passes, leaving the action to later
        // listeners.
        if (entity.getActiveEffects().stream().noneMatch(e -> e.getEffect().value() == ModEffects.JUDICIAL_CONFISCATION.get())) return EventResult.pass();
        if (entity instanceof ServerPlayer player) tell(player, "Your Skills are confiscated.", ChatFormatting.RED);
        // interruptFalse stops the activation or toggle.
        return EventResult.interruptFalse();
    }

    /**
     * The judge's (amplifier + 1)th hit on the sentenced defendant carries out the Death Sentence.
     */
    private static void onDamage(LivingDamageEvent.Pre event) {
        LivingEntity defendant = event.getEntity();
        // The Death Penalty effect's amplifier sets how many hits the sentence takes; sentence is
        // null once the effect has ended.
        MobEffectInstance sentence = defendant.getActiveEffects().stream()
                .filter(e -> e.getEffect().value() == ModEffects.DEATH_PENALTY.get()).findFirst().orElse(null);
        // Only damage from the entity whose UUID is stored as judge counts. Anyone else hits
        // normally and adds nothing.
        if (sentence == null || !defendant.getPersistentData().hasUUID(JUDGE) || event.getSource().getEntity() == null
                || !event.getSource().getEntity().getUUID().equals(defendant.getPersistentData().getUUID(JUDGE))) return;
        int hits = defendant.getPersistentData().getInt(HITS) + 1;
        defendant.getPersistentData().putInt(HITS, hits);
        // With amplifier 4, as handleGui sets it, hits 1 to 4 deal normal damage and hit 5 becomes
        // Float.MAX_VALUE. The hit is counted before the check.
        if (hits > sentence.getAmplifier()) event.setNewDamage(Float.MAX_VALUE);
    }

    /**
     * Judgement, Lord of Divine Law has no skill class of its own; its modes are handled here.
     */
    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        // Only Divine Law activations on the server are handled; everything else passes untouched.
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()
                || skill.get().getSkill() != ModSkills.DIVINE_LAW.get()) return EventResult.pass();
        if (entity instanceof ServerPlayer player) {
            // The Gavel mode summons the Gavel; every other mode opens the supreme court.
            if (mode == DeadlySentencingSkill.MODE_SUMMON_GAVEL) summonWeapon(player, skill.get(), mode);
            else openCourt(player, true, skill.get());
        }
        // Always passes, so other activation listeners still run.
        return EventResult.pass();
    }

    /**
     * A Death Sentence is fulfilled when its judge kills the sentenced defendant.
     */
    private static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // The kill counts only when the death was not cancelled, the killer is the stored judge as
        // a player, and the Death Penalty effect is still on the victim.
        if (event.isCanceled() || !victim.getPersistentData().hasUUID(JUDGE)
                || !(event.getSource().getEntity() instanceof ServerPlayer judge)
                || !judge.getUUID().equals(victim.getPersistentData().getUUID(JUDGE))
                || victim.getActiveEffects().stream().noneMatch(e -> e.getEffect().value() == ModEffects.DEATH_PENALTY.get())) return;
        // Clearing the judge and hit count keeps a later sentence from starting with stale state.
        victim.getPersistentData().remove(JUDGE);
        victim.getPersistentData().remove(HITS);
        count(judge, "fulfilledExecutions");
        SkillFeedback.route(judge, Component.literal("The Death Sentence on " + victim.getName().getString() + " is fulfilled.").withStyle(ChatFormatting.DARK_RED));
    }

    public static void summonWeapon(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // The cooldown is checked before magicules are taken, so a refused call costs nothing.
        if (instance.onCoolDown(mode)) {
            tell(player, "Summon Gavel is on cooldown.", ChatFormatting.RED);
            return;
        }
        if (!NewSkillSupport.consumeMagicules(player, 5_000.0D)) {
            tell(player, "Summon Gavel needs 5,000 Magicules.", ChatFormatting.RED);
            return;
        }
        // The Gavel is bound to its owner: one at a time, in the main hand.
        Inventory inventory = player.getInventory();
        // Every Gavel in any slot is removed first, including one already held. In that case the
        // main-hand read below sees an empty stack, so the old Gavel is not re-added.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(ModItems.GAVEL.get())) inventory.setItem(slot, ItemStack.EMPTY);
        }
        ItemStack held = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GAVEL.get()));
        // The displaced item goes back into the inventory, or is dropped at the player when there
        // is no room.
        if (!held.isEmpty() && !inventory.add(held)) player.drop(held, false);
        inventory.setChanged();
        // Puts a cooldown of 1 on the Gavel mode and grants a mastery point.
        instance.setCoolDown(1, mode);
        instance.addMasteryPoint(player);
        instance.markDirty();
        tell(player, "The Gavel answers your call.", ChatFormatting.GOLD);
    }

    /**
     * Opens the court around the caster; supreme is the five-charge Divine Law court.
     */
    public static void openCourt(ServerPlayer player, boolean supreme, ManasSkillInstance instance) {
        if (instance.onCoolDown(DeadlySentencingSkill.MODE_DOMAIN)) {
            tell(player, "Deadly Sentencing is on cooldown.", ChatFormatting.RED);
            return;
        }
        LivingEntity defendant = NewSkillSupport.target(player, COURT_RANGE);
        if (defendant == null) {
            tell(player, "No defendant within 24 blocks.", ChatFormatting.RED);
            return;
        }
        // Magicules are taken only after a defendant is found: 150,000 for the supreme court and
        // 100,000 otherwise.
        double cost = supreme ? 150_000.0D : 100_000.0D;
        if (!NewSkillSupport.consumeMagicules(player, cost)) {
            // %,d groups the digits, giving 150,000 or 100,000.
            tell(player, "Deadly Sentencing needs " + String.format("%,d", (long) cost) + " Magicules.", ChatFormatting.RED);
            return;
        }
        // A judge holds one court at a time; opening another replaces the earlier defendant.
        COURTS.put(player.getUUID(), defendant.getUUID());
        instance.setCoolDown(COURT_COOLDOWN, DeadlySentencingSkill.MODE_DOMAIN);
        instance.addMasteryPoint(player);
        instance.markDirty();
        // The entry actions verdict|acquit, verdict|confiscation and verdict|death are exactly
        // what handleGui accepts.
        TensuraListMenu.open(player, TensuraListMenu.Kind.COURT, supreme ? "Supreme Deadly Sentencing" : "Deadly Sentencing",
                "Defendant: " + defendant.getName().getString(), List.of(
                        new TensuraListMenu.Entry("Not Guilty", "The defendant goes free", "verdict|acquit"),
                        new TensuraListMenu.Entry("Guilty: Confiscation", "Skills confiscated for 20s", "verdict|confiscation"),
                        new TensuraListMenu.Entry("Guilty: Death Sentence", "A 30s five-hit Death Sentence", "verdict|death")));
    }

    public static boolean handleGui(ServerPlayer player, String action) {
        // Anything not starting with verdict| becomes an empty verdict and is rejected on the next
        // line.
        String verdict = action.startsWith("verdict|") ? action.substring("verdict|".length()) : "";
        if (!List.of("acquit", "confiscation", "death").contains(verdict) || !COURTS.containsKey(player.getUUID())) return false;
        // The court is consumed here, so a verdict is applied at most once, even when the
        // defendant has gone.
        UUID defendantId = COURTS.remove(player.getUUID());
        player.closeContainer();
        // A defendant that is no longer in the judge's level, or is dead, ends the court with no
        // verdict, but the call still returns true.
        if (!(player.serverLevel().getEntity(defendantId) instanceof LivingEntity defendant) || !defendant.isAlive()) {
            tell(player, "The defendant has left the court.", ChatFormatting.GRAY);
            return true;
        }
        String name = defendant.getName().getString();
        switch (verdict) {
            case "acquit" -> tell(player, "Not guilty: " + name + " goes free.", ChatFormatting.GRAY);
            case "confiscation" -> {
                // 400 ticks is the 20 seconds shown in the menu.
                defendant.addEffect(new MobEffectInstance(ModEffects.JUDICIAL_CONFISCATION, 400, 0));
                count(player, "guiltyVerdicts");
                tell(player, "Guilty: " + name + "'s Skills are confiscated.", ChatFormatting.GOLD);
            }
            default -> {
                // 600 ticks gives the 30-second sentence, and amplifier 4 makes the fifth hit
                // lethal in onDamage.
                defendant.addEffect(new MobEffectInstance(ModEffects.DEATH_PENALTY, 600, 4));
                // The judge is stored and old hits are cleared, so a repeated sentence counts from
                // zero.
                defendant.getPersistentData().putUUID(JUDGE, player.getUUID());
                defendant.getPersistentData().remove(HITS);
                count(player, "guiltyVerdicts");
                count(player, "deathPenaltyTrials");
                tell(player, "Guilty: " + name + " is sentenced to death.", ChatFormatting.DARK_RED);
            }
        }
        return true;
    }

    private static CompoundTag counters(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
        // Creates the nested counter tag once and writes PlayerPersisted back, so the returned tag
        // is the stored one and the counts persist.
        if (!data.contains(COUNTERS)) data.put(COUNTERS, new CompoundTag());
        player.getPersistentData().put("PlayerPersisted", data);
        return data.getCompound(COUNTERS);
    }

    private static void count(ServerPlayer player, String counter) {
        // An absent counter reads 0, so the first count stores 1.
        counters(player).putInt(counter, counters(player).getInt(counter) + 1);
    }

    private static void tell(ServerPlayer player, String message, ChatFormatting color) {
        SkillFeedback.action(player, Component.literal(message).withStyle(color), true);
    }

    /**
     * Each getter reads the counter under its own name; a counter never incremented reads 0.
     */
    public static int guiltyVerdicts(ServerPlayer player) {
        return counters(player).getInt("guiltyVerdicts");
    }

    public static int deathPenaltyTrials(ServerPlayer player) {
        return counters(player).getInt("deathPenaltyTrials");
    }

    public static int fulfilledExecutions(ServerPlayer player) {
        return counters(player).getInt("fulfilledExecutions");
    }

    public static int deadlyClashWins(ServerPlayer player) {
        return counters(player).getInt("deadlyClashWins");
    }
}
