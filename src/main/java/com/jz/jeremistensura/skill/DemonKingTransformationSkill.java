/*
 * Provides two separate features on one intrinsic skill. Toggling it switches the Demonic Energy
 * passive, which modifyOutgoingDamage reads through the instance's toggle state to scale Magic and
 * Battlewill damage. Pressing it starts or ends the Demon King Transformation, which is stored as
 * a boolean in the instance tag. While that form is active, each tick reapplies effects and an
 * attack modifier. Every 20 ticks the form drains 10,000 magicules and grants a mastery point.
 * Ending the form restores flight from the saved tag values, removes the modifier and can start a
 * cooldown. Static event handlers resync the form and clear it on login and logout.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.network.DemonFormNetwork;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DemonKingTransformationSkill extends Skill {
    public static final int MODE_TRANSFORMATION = 0;
    /**
     * Written on every toggle, but the static checks below read instance.isToggled() rather than
     * this key.
     */
    private static final String TAG_ENERGY = "JeremisDemonKingEnergy";
    /**
     * Every activity check in this class reads this flag.
     */
    private static final String TAG_TRANSFORM = "JeremisDemonKingTransform";
    /**
     * Set to true only when activation itself turned on mayfly, so that deactivation takes away
     * only flight it granted.
     */
    private static final String TAG_FLIGHT_GRANTED = "JeremisDemonKingFlightGranted";
    /**
     * Holds the flying state from before activation, which deactivation restores if flight is
     * still allowed.
     */
    private static final String TAG_WAS_FLYING = "JeremisDemonKingWasFlying";
    private static final String TAG_LAST_SWITCH = "JeremisDemonKingLastModeSwitch";
    /**
     * Holds the overworld game time at activation, so the stamp does not depend on the player's
     * current dimension.
     */
    private static final String FORM_STARTED = "JeremisDemonKingFormStartedAt";

    public DemonKingTransformationSkill() {
        super(SkillType.INTRINSIC);
    }

    public ResourceLocation getSkillIcon() { return id("textures/skill/intrinsic/demon_king_transformation.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0.0D; }
    public int getMaxMastery() { return 1000; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }
    @Override public int getModes(ManasSkillInstance instance) { return 1; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    /**
     * There is one mode, so cycling always stays on MODE_TRANSFORMATION.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) { return MODE_TRANSFORMATION; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "demon_king_transformation.activate_transformation"; }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        instance.getOrCreateTag().putBoolean(TAG_ENERGY, true);
        instance.markDirty();
        if (entity instanceof ServerPlayer player) {
            SkillFeedback.action(player, Component.literal("Demonic Energy passive enabled.").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        instance.getOrCreateTag().putBoolean(TAG_ENERGY, false);
        instance.markDirty();
        if (entity instanceof ServerPlayer player) {
            SkillFeedback.action(player, Component.literal("Demonic Energy passive disabled.").withStyle(ChatFormatting.GRAY), true);
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting ends an active form without a cooldown, so that flight and the attack
        // modifier are restored before the base class removes the skill.
        if (entity instanceof ServerPlayer player) deactivateTransformation(player, instance, false);
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;

        // The cooldown blocks only starting the form, so a press while transformed always ends it.
        if (instance.onCoolDown(MODE_TRANSFORMATION) && !isTransformationActive(instance)) {
            SkillFeedback.action(player, Component.literal("Transformation is on cooldown.").withStyle(ChatFormatting.RED), true);
            return;
        }

        if (isTransformationActive(instance)) {
            deactivateTransformation(player, instance, true);
        } else {
            activateTransformation(player, instance);
        }
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // Effects last 40 ticks and are reapplied every tick, so they hold while active and run
        // out within two seconds after the form ends.
        if (!isTransformationActive(instance)) return;

        applyTransformationEffects(player, instance);

        // 10k Magicules per second while active.
        if (player.tickCount % 20 == 0 && !NewSkillSupport.consumeMagicules(player, 10_000.0D)) {
            SkillFeedback.route(player, Component.literal("Demon King Transformation ended because you ran out of Magicules.").withStyle(ChatFormatting.RED));
            deactivateTransformation(player, instance, true);
            return;
        }

        // One mastery point is granted per second, only after that second's magicules were paid.
        if (player.tickCount % 20 == 0) {
            instance.addMasteryPoint(player);
        }
    }

    private void activateTransformation(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_TRANSFORM, true);
        tag.putLong(FORM_STARTED, player.server.overworld().getGameTime());

        // Players who can already fly, such as those in creative mode, are recorded as not
        // granted, so deactivation leaves their mayfly alone.
        if (!player.getAbilities().mayfly) {
            tag.putBoolean(TAG_FLIGHT_GRANTED, true);
            player.getAbilities().mayfly = true;
        } else {
            tag.putBoolean(TAG_FLIGHT_GRANTED, false);
        }
        tag.putBoolean(TAG_WAS_FLYING, player.getAbilities().flying);
        // Flying is forced on regardless of the previous state, and onUpdateAbilities sends the
        // changed abilities to the client.
        player.getAbilities().flying = true;
        player.onUpdateAbilities();

        instance.markDirty();
        DemonFormNetwork.sync(player);
        // Applies the effects right away instead of waiting for the next tick.
        applyTransformationEffects(player, instance);
        SkillFeedback.route(player, Component.literal("You unfold demonic wings and enter Demon King Transformation.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    private static void deactivateTransformation(ServerPlayer player, ManasSkillInstance instance, boolean startCooldown) {
        CompoundTag tag = instance.getOrCreateTag();
        // This guard makes deactivation idempotent, so forget, login and logout can call it when
        // nothing is active.
        if (!tag.getBoolean(TAG_TRANSFORM)) return;

        tag.putBoolean(TAG_TRANSFORM, false);
        boolean granted = tag.getBoolean(TAG_FLIGHT_GRANTED);
        boolean wasFlying = tag.getBoolean(TAG_WAS_FLYING);
        tag.remove(TAG_FLIGHT_GRANTED);
        tag.remove(TAG_WAS_FLYING);

        // Mayfly is revoked only if this skill granted it, the player is neither creative nor
        // spectator, and DokkaebiRace.currentStage returns null.
        if (granted && !player.isCreative() && !player.isSpectator() && DokkaebiRace.currentStage(player) == null) {
            player.getAbilities().mayfly = false;
        }
        // For example, if granted flight was just revoked, flying becomes false even though
        // wasFlying was true.
        player.getAbilities().flying = wasFlying && player.getAbilities().mayfly;
        player.onUpdateAbilities();

        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        ResourceLocation id = id("demon_king_transformation_attack");
        // Removes the transient attack modifier that applyTransformationEffects may have added.
        if (attack != null && attack.getModifier(id) != null) attack.removeModifier(id);

        // Cooldowns count seconds: a 10-second cooldown.
        if (startCooldown) instance.setCoolDown(10, MODE_TRANSFORMATION);
        instance.markDirty();
        DemonFormNetwork.sync(player);
        SkillFeedback.action(player, Component.literal("Demon King Transformation ended.").withStyle(ChatFormatting.GRAY), true);
    }

    private void applyTransformationEffects(ServerPlayer player, ManasSkillInstance instance) {
        // A mastered skill raises every amplifier below by one.
        int amp = instance.isMastered(player) ? 1 : 0;
        boolean nativeStrengthen = false;

        // Tries each name in the tensura namespace in order, and the first registered effect wins.
        String[] candidates = {"strengthen", "strengthening", "strengthen_body"};
        for (String effectName : candidates) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", effectName);
            Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.getHolder(id);
            if (effect.isPresent()) {
                // Amplifier 3 + amp means level IV, or level V when mastered. The flags hide
                // particles but keep the icon shown.
                player.addEffect(new MobEffectInstance(effect.get(), 40, 3 + amp, false, false, true));
                nativeStrengthen = true;
                break;
            }
        }

        // Base effects, applied whether or not a native strengthening effect was found.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 2 + amp, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1 + amp, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, 1 + amp, false, false, true));

        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            ResourceLocation id = id("demon_king_transformation_attack");
            // No bonus is added when a native strengthening effect exists. Otherwise the bonus is
            // 12, or 12 + 3 = 15 when mastered.
            double desired = nativeStrengthen ? 0.0D : 12.0D + 3.0D * amp;
            AttributeModifier existing = attack.getModifier(id);
            // The modifier is replaced only when the amount changes by more than 0.001, so calls
            // each tick don't churn it. If desired drops to 0, the old modifier is removed and not
            // added again.
            if (existing != null && Math.abs(existing.amount() - desired) > 0.001D) {
                attack.removeModifier(id);
            }
            if (desired > 0.0D && attack.getModifier(id) == null) {
                attack.addTransientModifier(new AttributeModifier(id, desired, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // While the form is active, its state is resent through DemonFormNetwork once a second.
        if (player.tickCount % 20 == 0 && isTransformationActive(instance(player))) {
            DemonFormNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ManasSkillInstance skill = instance(player);
        // Logging out ends an active form with a cooldown, which restores flight and removes the
        // modifier.
        if (isTransformationActive(skill)) deactivateTransformation(player, skill, true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ManasSkillInstance skill = instance(player);
        // If the tag still marks the form active at login, it is ended, so a player never resumes
        // play transformed.
        if (isTransformationActive(skill)) deactivateTransformation(player, skill, true);
    }


    public static boolean isDemonicEnergyActive(LivingEntity entity) {
        ManasSkillInstance learned = instance(entity);
        // Returns false when the skill is not learned, because instance returns null then.
        return learned != null && learned.isToggled();
    }

    public static boolean isTransformationActive(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_TRANSFORM);
    }

    /** Returns the incoming damage amount, multiplied by Demonic Energy for Magic and Battlewill abilities.
     */
    public static float modifyOutgoingDamage(LivingIncomingDamageEvent event) {
        // The amount passes through unchanged unless several things all hold: the source is a
        // TensuraDamageSource, there is a living attacker whose skill is toggled on, and the
        // ability behind it is Magic or Battlewill.
        if (!(event.getSource() instanceof TensuraDamageSource tensura)) return event.getAmount();
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return event.getAmount();
        ManasSkillInstance skill = instance(attacker);
        if (skill == null || !skill.isToggled()) return event.getAmount();

        if (tensura.tensura$getAbilityInstance() == null || tensura.tensura$getAbilityInstance().getSkill() == null) {
            return event.getAmount();
        }
        ManasSkill ability = tensura.tensura$getAbilityInstance().getSkill();
        if (!(ability instanceof Magic) && !(ability instanceof Battlewill)) return event.getAmount();

        // For example, 20 damage becomes 30 unmastered or 40 mastered. The event itself is not
        // changed, so the caller must apply the returned value.
        float multiplier = skill.isMastered(attacker) ? 2.0F : 1.5F;
        return event.getAmount() * multiplier;
    }

    private static ManasSkillInstance instance(LivingEntity entity) {
        // Returns null for a null entity or when the skill is not learned, and every caller here
        // checks for null.
        return entity == null ? null : SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.DEMON_KING_TRANSFORMATION.get()).orElse(null);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
