/*
 * Implements a three-mode gamble skill whose state lives in the skill instance's NBT tag. That
 * state includes an invulnerability end tick with a pending self-damage percent, a refusal end
 * tick, an unlock flag, a guaranteed-next flag and a natural-20 counter. onPressed dispatches to
 * one mode handler, and each handler checks its own cooldown and writes deadlines as absolute game
 * ticks. onTakenDamage reads those deadlines to cancel incoming damage. onTick, enabled by canTick
 * while a deadline is pending, applies the delayed self-damage when invulnerability ends and
 * clears an expired refusal.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class PridefulMirrageSkill extends Skill {

    public static final int MODE_STUBBORN_PRIDE = 0;
    public static final int MODE_STUBBORN_REFUSAL = 1;
    public static final int MODE_UNREACHABLE_MIRRAGE = 2;

    /**
     * These are the NBT keys. CompoundTag returns 0 or false for missing keys, so an absent
     * "Until" value means that window is inactive.
     */
    private static final String TAG_INVUL_UNTIL = "PridefulMirrageInvulnerableUntil";
    private static final String TAG_POST_DAMAGE = "PridefulMirragePostDamagePercent";
    private static final String TAG_REFUSAL_UNTIL = "PridefulMirrageRefusalUntil";
    private static final String TAG_UNREACHABLE_UNLOCKED = "PridefulMirrageUnreachableUnlocked";
    private static final String TAG_GUARANTEED_NEXT = "PridefulMirrageGuaranteedNext";
    /**
     * Counts only dice that actually rolled 20; the forced 20 from the guaranteed flag does not
     * increase it.
     */
    public static final String TAG_NATURAL_TWENTIES = "PridefulMirrageNaturalTwenties";

    private static final ResourceLocation UNREACHABLE_BARRIER =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "unreachable_mirrage_barrier");

    public PridefulMirrageSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/prideful_mirrage.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250_000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Modes outside 0 to 2 cost nothing.
        return switch (mode) {
            case MODE_STUBBORN_PRIDE -> 12_000.0D;
            case MODE_STUBBORN_REFUSAL -> 15_000.0D;
            case MODE_UNREACHABLE_MIRRAGE -> 20_000.0D;
            default -> 0.0D;
        };
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps across three modes. Forward from 2 returns 0 and backward from 0 returns 2, and
        // out-of-range values snap to an end; for example, 5 forward gives 0 and -3 backward gives
        // 2.
        if (reverse) {
            return currentMode <= 0 ? 2 : currentMode - 1;
        }

        return currentMode >= 2 ? 0 : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STUBBORN_PRIDE -> "prideful_mirrage.stubborn_pride";
            case MODE_STUBBORN_REFUSAL -> "prideful_mirrage.stubborn_refusal";
            case MODE_UNREACHABLE_MIRRAGE -> "prideful_mirrage.unreachable_mirrage";
            default -> super.getModeId(instance, mode);
        };
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            return false;
        }

        long now = entity.level().getGameTime();
        // Invulnerability keeps ticking after its end tick passes, until onTick clears the key, so
        // the delayed damage still runs. Refusal ticks only while its end is in the future; a
        // stale refusal key is harmless because onTakenDamage also compares against now.
        return tag.getLong(TAG_INVUL_UNTIL) > 0L || tag.getLong(TAG_REFUSAL_UNTIL) > now;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        long invulUntil = tag.getLong(TAG_INVUL_UNTIL);
        // Both keys are removed before damaging, so the delayed effect runs once. A stored percent
        // of -1 from a roll of 20 restores everything instead of dealing damage.
        if (invulUntil > 0L && now >= invulUntil) {
            double percent = tag.getDouble(TAG_POST_DAMAGE);
            tag.remove(TAG_INVUL_UNTIL);
            tag.remove(TAG_POST_DAMAGE);
            applyPercentSelfDamage(entity, percent);
            instance.markDirty();
        }

        long refusalUntil = tag.getLong(TAG_REFUSAL_UNTIL);
        if (refusalUntil > 0L && now >= refusalUntil) {
            tag.remove(TAG_REFUSAL_UNTIL);
            instance.markDirty();
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        if (mode == MODE_STUBBORN_REFUSAL) {
            useStubbornRefusal(instance, entity);
            return;
        }

        if (mode == MODE_UNREACHABLE_MIRRAGE) {
            useUnreachableMirrage(instance, entity);
            return;
        }

        useStubbornPride(instance, entity);
    }

    /**
     * This always returns true and only changes the amount. Invulnerability is checked first, so a
     * refusal window is not used up by hits taken while invulnerable.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        float incoming = amount.get();

        if (tag.getLong(TAG_INVUL_UNTIL) > now) {
            amount.set(0.0F);
            return true;
        }

        // Refusal triggers only on a hit at least equal to current health. For example, 10
        // incoming damage at 8 health consumes it, restores full health and spiritual health, adds
        // 60% of max magicules, and zeroes the damage. Smaller hits pass through and keep the
        // window open.
        if (tag.getLong(TAG_REFUSAL_UNTIL) > now && incoming >= entity.getHealth()) {
            tag.remove(TAG_REFUSAL_UNTIL);
            restoreHealthAndSpiritualHealth(entity);
            recoverMagicules(entity, 0.60D);
            instance.markDirty();
            send(entity, "Stubborn Refusal refused death.", ChatFormatting.GOLD);
            amount.set(0.0F);
            return true;
        }

        return true;
    }

    /**
     * Every effect is accepted unchanged.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        return true;
    }

    private void useStubbornPride(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STUBBORN_PRIDE)) {
            return;
        }

        int roll = rollD20(instance, entity);
        sendRoll(entity, "Dice Roll: " + roll);

        int invulSeconds;
        double postDamagePercent;
        int cooldownSeconds;

        // Roll table example: a roll of 12 gives 5s of invulnerability, then a 40% cut to current
        // health and spiritual health, with a 40s cooldown.
        if (roll == 1) {
            invulSeconds = 0;
            postDamagePercent = 0.50D;
            cooldownSeconds = 60;
            send(entity, "Your Mirrage Shatters. Roll: 1", ChatFormatting.DARK_RED);
        } else if (roll <= 10) {
            invulSeconds = 5;
            postDamagePercent = 0.50D;
            cooldownSeconds = 45;
            send(entity, "Stubborn Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 15) {
            invulSeconds = 5;
            postDamagePercent = 0.40D;
            cooldownSeconds = 40;
            send(entity, "Stubborn Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 17) {
            invulSeconds = 7;
            postDamagePercent = 0.50D;
            cooldownSeconds = 30;
            send(entity, "Stubborn Pride holds for 7s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 19) {
            invulSeconds = 8;
            postDamagePercent = 0.30D;
            cooldownSeconds = 30;
            send(entity, "Stubborn Pride holds for 8s. Roll: " + roll, ChatFormatting.GRAY);
        } else {
            // On a roll of 20, the -1 percent makes the end of the 20s window restore everything
            // again instead of damaging. handleNaturalTwenty rolls a second die for the unlock.
            invulSeconds = 20;
            postDamagePercent = -1.0D;
            cooldownSeconds = 5;
            handleNaturalTwenty(instance, entity);
            send(entity, "Perfect Pride. Roll: 20", ChatFormatting.GOLD);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(cooldownSeconds, MODE_STUBBORN_PRIDE);

        // A 20 also restores everything immediately, in addition to the restore when the window
        // ends.
        if (roll == 20) {
            restoreAll(entity);
        }

        // Only a roll of 1 has zero seconds, so its 50% cut applies at once.
        if (invulSeconds <= 0) {
            applyPercentSelfDamage(entity, postDamagePercent);
        } else {
            setInvulnerableThenDamage(instance, entity, invulSeconds, postDamagePercent);
        }
    }

    private void useStubbornRefusal(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STUBBORN_REFUSAL)) {
            return;
        }

        // The fate value splits as follows: 0 to 49 is heads (50%), 50 to 98 is tails (49%), and
        // 99 is middle (1%). The guaranteed flag, shared with rollD20, forces heads, and whichever
        // mode reads it first consumes it.
        int fate = entity.getRandom().nextInt(100);

        if (instance.getOrCreateTag().getBoolean(TAG_GUARANTEED_NEXT)) {
            fate = 0;
            instance.getOrCreateTag().remove(TAG_GUARANTEED_NEXT);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, MODE_STUBBORN_REFUSAL);

        if (fate < 50) {
            // 200 ticks is the 10 seconds named in the message.
            instance.getOrCreateTag().putLong(TAG_REFUSAL_UNTIL, entity.level().getGameTime() + 200L);
            instance.markDirty();
            send(entity, "Stubborn Refusal: Heads. Fatal damage will be refused for 10s.", ChatFormatting.GOLD);
            return;
        }

        if (fate < 99) {
            // The 0.50 is a remaining multiplier: current health halves with a floor of 1, and
            // current magicules halve.
            reduceCurrentHpAndMagicules(entity, 0.50D);
            send(entity, "Stubborn Refusal: Tails. Health and magicules fall to 50%.", ChatFormatting.RED);
            return;
        }

        // Middle puts every mode on a 60s cooldown, overriding the shorter ones just set, and then
        // switches the skill off.
        for (int i = 0; i < getModes(instance); i++) {
            instance.setCoolDown(60, i);
        }

        forceToggleOff(instance, entity);
        send(entity, "Stubborn Refusal: Middle. Your Mirrage collapses.", ChatFormatting.DARK_RED);
    }

    private void useUnreachableMirrage(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_UNREACHABLE_MIRRAGE)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();

        // Available once a double 20 has unlocked it, or once the skill is mastered.
        if (!tag.getBoolean(TAG_UNREACHABLE_UNLOCKED) && !instance.isMastered(entity)) {
            send(entity, "Unreachable Mirrage has not been reached yet.", ChatFormatting.RED);
            return;
        }

        // The barrier equals 1.3 times max health; for example, 40 max health gives 52 points. It
        // uses a fixed id, so repeated use replaces it rather than stacking.
        applyMultilayerBarrier(entity, 1.30D, UNREACHABLE_BARRIER);

        // Once mastered, each use arms the guaranteed flag, making the next Stubborn Pride roll a
        // 20 or the next Stubborn Refusal land heads.
        if (instance.isMastered(entity)) {
            tag.putBoolean(TAG_GUARANTEED_NEXT, true);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(10, MODE_UNREACHABLE_MIRRAGE);
        instance.markDirty();
    }

    private int rollD20(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();

        if (tag.getBoolean(TAG_GUARANTEED_NEXT)) {
            tag.remove(TAG_GUARANTEED_NEXT);
            instance.markDirty();
            return 20;
        }

        // nextInt(20) gives 0 to 19, so the roll is 1 to 20.
        int naturalRoll = 1 + entity.getRandom().nextInt(20);
        if (naturalRoll == 20) {
            tag.putInt(TAG_NATURAL_TWENTIES, tag.getInt(TAG_NATURAL_TWENTIES) + 1);
            instance.markDirty();
        }

        return naturalRoll;
    }

    public static int getNaturalTwentyCount(ManasSkillInstance instance) {
        // Returns 0 when there is no instance or no tag yet.
        return instance == null || instance.getTag() == null
                ? 0
                : instance.getTag().getInt(TAG_NATURAL_TWENTIES);
    }

    private void handleNaturalTwenty(ManasSkillInstance instance, LivingEntity entity) {
        // The second roll is an independent d20, so the unlock has a 1-in-20 chance per natural
        // 20. Once set, the flag is never cleared here.
        int second = 1 + entity.getRandom().nextInt(20);

        if (second == 20) {
            instance.getOrCreateTag().putBoolean(TAG_UNREACHABLE_UNLOCKED, true);
            instance.markDirty();
            send(entity, "Double 20: Unreachable Mirrage has been reached.", ChatFormatting.LIGHT_PURPLE);
        }
    }

    private static void setInvulnerableThenDamage(ManasSkillInstance instance, LivingEntity entity, int seconds, double damagePercent) {
        CompoundTag tag = instance.getOrCreateTag();
        // The deadline is seconds times 20 ticks from now; for example, 7s at game time 1000
        // stores 1140.
        tag.putLong(TAG_INVUL_UNTIL, entity.level().getGameTime() + (long) seconds * 20L);
        tag.putDouble(TAG_POST_DAMAGE, damagePercent);
        instance.markDirty();
    }

    private static void applyPercentSelfDamage(LivingEntity entity, double percent) {
        if (percent < 0.0D) {
            restoreAll(entity);
            return;
        }

        // Current health and spiritual health are multiplied by (1 - percent), each floored at 1%
        // of its max but never below 1. For example, with 100 max and 60 current, a 0.5 cut gives
        // 30, while 1.5 current gives 1.
        float minHealth = Math.max(1.0F, entity.getMaxHealth() * 0.01F);
        entity.setHealth(Math.max(minHealth, entity.getHealth() * (float) (1.0D - percent)));

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double minSHP = Math.max(1.0D, maxSHP * 0.01D);
        existence.setSpiritualHealth(Math.max(minSHP, existence.getSpiritualHealth() * (1.0D - percent)));
        existence.markDirty();
    }

    private static void reduceCurrentHpAndMagicules(LivingEntity entity, double remainingMultiplier) {
        entity.setHealth(Math.max(1.0F, entity.getHealth() * (float) remainingMultiplier));

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() * remainingMultiplier));
        existence.markDirty();
    }

    /**
     * Adds maxPercent of max magicules, capped at the max; for example, with 1000 max and 700
     * current, 0.60 gives 1000.
     */
    private static void recoverMagicules(LivingEntity entity, double maxPercent) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double max = EnergyHelper.getMaxMagicule(entity);
        existence.setMagicule(Math.min(max, existence.getMagicule() + max * maxPercent));
        existence.markDirty();
    }

    private static void restoreHealthAndSpiritualHealth(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
    }

    private static void restoreAll(LivingEntity entity) {
        restoreHealthAndSpiritualHealth(entity);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.markDirty();
    }

    private static void forceToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        try {
            // Looks up setToggled(boolean) reflectively. If anything thrown on that path reaches
            // here, onToggleOff is called instead.
            instance.getClass().getMethod("setToggled", boolean.class).invoke(instance, false);
        } catch (Throwable ignored) {
            instance.onToggleOff(entity);
        }

        instance.markDirty();
    }

    private static void applyMultilayerBarrier(LivingEntity entity, double healthMultiplier, ResourceLocation modifierId) {
        AttributeInstance barrierAttribute = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrierAttribute == null) {
            return;
        }

        // The result is at least 1 point, even when max health is tiny.
        double points = Math.max(1.0D, entity.getMaxHealth() * healthMultiplier);

        if (barrierAttribute.getModifier(modifierId) != null) {
            barrierAttribute.removeModifier(modifierId);
        }

        barrierAttribute.addOrReplacePermanentModifier(new AttributeModifier(
                modifierId,
                points,
                AttributeModifier.Operation.ADD_VALUE
        ));
    }

    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            SkillFeedback.action(player, Component.literal(message).withStyle(color), true);
        }
    }

    /**
     * Roll results go both to the action bar and through SkillFeedback.route.
     */
    private static void sendRoll(LivingEntity entity, String message) {
        if (entity instanceof ServerPlayer player) {
            Component component = Component.literal(message).withStyle(ChatFormatting.AQUA);
            SkillFeedback.action(player, component, true);
            SkillFeedback.route(player, component);
        }
    }
}
