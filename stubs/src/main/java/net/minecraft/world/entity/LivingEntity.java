// Stand-in for the host's living entity, written from this project's callers.
package net.minecraft.world.entity;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private boolean dead;
    public int deathTime;
    public float yBodyRot;
    public float yHeadRot;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /** The entity's value of an attribute; the stand-in gives every living entity every attribute. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return super.isAlive() && health > 0.0F; }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F || isDeadOrDying()) return;
        setHealth(health + event.getAmount());
    }

    /**
     * Deals damage as the host does: invulnerability, the incoming-damage event, each learned skill's damage hook, the short cooldown after a hit,
     * the damage events around the health change, and death when health runs out.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (isRemoved() || dead || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        Changeable<Float> taken = Changeable.of(incoming.getAmount());
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            if (!skill.getSkill().onTakenDamage(skill, this, source, taken)) return false;
        }
        amount = taken.get();
        float dealt = amount;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, dealt));
        dealt = pre.getNewDamage();
        // No armor, enchantment protection or absorption lowers the damage here, though the host
        // applies them before health changes.
        if (dealt > 0.0F) setHealth(health - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, dealt));
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            attacker.lastHurtMob = this;
        }
        hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Posts the death event; a cancelled death leaves the entity as the listeners left it. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        // Only the flag is set here, while the host also drops loot and credits the killer at this
        // point.
        dead = true;
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public void knockback(double strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, ratioX, ratioZ));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0D) return;
        hasImpulse = true;
        double length = Math.sqrt(event.getRatioX() * event.getRatioX() + event.getRatioZ() * event.getRatioZ());
        // A zero direction leaves motion unchanged here, where the host picks a random direction
        // instead.
        if (length == 0.0D) return;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(event.getRatioX() / length * strength, 0.0D, event.getRatioZ() / length * strength);
        setDeltaMovement(motion.x / 2.0D - push.x, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y, motion.z / 2.0D - push.z);
    }

    /** The entity that gets credit for this one's death: the last one that hurt it. */
    public LivingEntity getKillCredit() { return lastHurtByMob; }
    /**
     * Kept until another attacker replaces it, while the host clears it after 100 ticks or when
     * that attacker dies.
     */
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    /** Each learned skill may change or block the effect first. */
    public boolean addEffect(MobEffectInstance added) {
        Changeable<MobEffectInstance> changeable = Changeable.of(added);
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            if (!skill.getSkill().onEffectAdded(skill, this, null, changeable)) return false;
        }
        MobEffectInstance effect = changeable.get();
        MobEffect type = effect.getEffect().value();
        // A second effect of the same type replaces the first, while the host merges them and
        // keeps the higher amplifier or longer duration.
        if (effects.put(type, effect) != null) type.removeAttributeModifiers(this);
        type.addAttributeModifiers(this, effect.getAmplifier());
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        if (effects.remove(effect.value()) == null) return false;
        effect.value().removeAttributeModifiers(this);
        return true;
    }
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(effects.values()); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Starts the arm swing that other players see; the stand-in has no one watching. */
    public void swing(InteractionHand hand) {
    }

    /** The stand-in's players have no beds to sleep in. */
    public boolean isSleeping() { return false; }

    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    /** True when no solid block stands between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        // Samples points a quarter block apart and treats any non-air block as blocking, so two
        // eyes 2.5 blocks apart give 10 steps and 9 checked points, while the host clips a ray
        // against block collision shapes.
        int steps = (int) Math.ceil(from.distanceTo(to) * 4.0D);
        for (int i = 1; i < steps; i++) {
            Vec3 at = from.add(to.subtract(from).scale(i / (double) steps));
            if (!level().getBlockState(net.minecraft.core.BlockPos.containing(at.x, at.y, at.z)).isAir()) return false;
        }
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        for (MobEffectInstance effect : List.copyOf(effects.values())) {
            if (effect.tick()) continue;
            effects.remove(effect.getEffect().value());
            effect.getEffect().value().removeAttributeModifiers(this);
        }
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
            return;
        }
        if (hostAttachments().contains("manascore:skills")) SkillAPI.getSkillsFrom(this).tick();
        aiStep();
    }

    /** Applies the entity's motion, which slows down as it goes; the stand-in's levels have no gravity or terrain. */
    public void aiStep() {
        Vec3 motion = getDeltaMovement();
        if (motion.lengthSqr() < 1.0E-6D) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        move(MoverType.SELF, motion);
        setDeltaMovement(motion.scale(0.91D));
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only health is written, while the host also saves effects, attributes, absorption and
        // death time.
        tag.putFloat("Health", health);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }
}
