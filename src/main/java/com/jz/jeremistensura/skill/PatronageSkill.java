/*
 * Implements a unique skill with two press-driven modes. Mode 0 requires a server-side player to
 * be looking at a full-health player within a 12-block reach, and then hands both players to
 * PatronageManager.begin. Mode 1 spends 1,000 magicules and deals 100 dark damage to a target
 * within 60 blocks. It also draws a dust beam along the look direction and sets a 5-second
 * cooldown. Learning the skill adds permanent 10% total multipliers to mastery gain and learning
 * gain, and forgetting it removes them again.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PatronageSkill extends Skill {

    public static final int MODE_PATRONAGE = 0;
    public static final int MODE_ELDRITCH_BLAST = 1;

    /**
     * This is the damage type for Eldritch Blast hits, resolved through the damage-type registry
     * each time a hit lands.
     */
    private static final ResourceKey<DamageType> DARK_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, id("patronage_dark"));

    /**
     * These are fixed modifier ids. Apply and remove use the same ids, so removal finds exactly
     * what apply added, and the null checks in apply keep relearning from stacking a second copy.
     */
    private static final ResourceLocation LEARNING = id("patronage_learning");
    private static final ResourceLocation MASTERY = id("patronage_mastery");

    public PatronageSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return id("textures/skill/unique/patronage.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode other than 1, including out-of-range values, maps to the Patronage id.
        return mode == MODE_ELDRITCH_BLAST ? "patronage.eldritch_blast" : "patronage.patronage";
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        applyKnowledgeBonuses(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        removeKnowledgeBonuses(entity);
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only server-side players act; other living entities and client calls do nothing.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        if (mode == MODE_PATRONAGE) {
            LivingEntity target = NewSkillSupport.target(player, 12.0D);

            // The target is rejected when it is absent, not a player, or missing any health; for
            // example, 19.5 of 20 health is refused.
            if (!(target instanceof ServerPlayer targetPlayer) || targetPlayer.getHealth() < targetPlayer.getMaxHealth()) {
                SkillFeedback.action(player, Component.literal("Look at a full-health player to negotiate Patronage.").withStyle(ChatFormatting.RED), true);
                return;
            }

            PatronageManager.begin(player, targetPlayer);
            return;
        }

        // The cooldown is checked first, so a blast on cooldown spends nothing. Once magicules are
        // taken, a miss below still costs them.
        if (instance.onCoolDown(mode) || !NewSkillSupport.consumeMagicules(player, 1_000.0D)) {
            return;
        }

        LivingEntity target = NewSkillSupport.target(player, 60.0D);

        // A miss still draws the full 60-block beam and starts the cooldown, but it grants no
        // mastery point.
        if (target == null) {
            particles(player, 60.0D);
            instance.setCoolDown(5, mode);
            return;
        }

        DamageSource source = TensuraDamageTypes.getEntityDamageSource(player.level(), DARK_DAMAGE, player);
        target.hurt(source, 100.0F);

        // The beam stops at the target, capped at 60 blocks. For example, a squared distance of
        // 400 gives a 20-block beam.
        particles(player, Math.min(60.0D, Math.sqrt(player.distanceToSqr(target))));

        instance.setCoolDown(5, mode);
        instance.addMasteryPoint(player);
    }

    private static void particles(ServerPlayer player, double range) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        DustParticleOptions particle = new DustParticleOptions(new Vector3f(0.65F, 0.15F, 0.95F), 1.2F);

        // One burst of 2 particles is sent every 0.5 blocks, starting 0.5 blocks out. A 20-block
        // range gives 40 bursts, and a range below 0.5 sends none.
        for (double d = 0.5D; d <= range; d += 0.5D) {
            Vec3 p = start.add(look.scale(d));
            level.sendParticles(particle, p.x, p.y, p.z, 2, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    private static void applyKnowledgeBonuses(LivingEntity entity) {
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);

        if (mastery != null && mastery.getModifier(MASTERY) == null) {
            // ADD_MULTIPLIED_TOTAL scales the final attribute value, so 0.10 makes it 1.10 times
            // what it would otherwise be.
            mastery.addOrReplacePermanentModifier(new AttributeModifier(MASTERY, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);

        if (learning != null && learning.getModifier(LEARNING) == null) {
            learning.addOrReplacePermanentModifier(new AttributeModifier(LEARNING, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeKnowledgeBonuses(LivingEntity entity) {
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null && mastery.getModifier(MASTERY) != null) {
            mastery.removeModifier(MASTERY);
        }

        AttributeInstance learning = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (learning != null && learning.getModifier(LEARNING) != null) {
            learning.removeModifier(LEARNING);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
