/*
 * A Tensura clone entity that serves as three kinds of body. The first is an owner's avatar,
 * static until awakened, which then either follows its owner or flees as a rogue. The second is a
 * harem avatar, a short-lived illusion that chases one target and deals no melee damage. The third
 * is a king doppelganger, marked by a UUID in persistent data, which fights the owner's last enemy
 * until a stored game time. tick dispatches to the right behaviour on the server only, and expires
 * ordinary avatars through AvatarManager once AvatarSavedData's generation for the owner no longer
 * matches. All removal paths clear copied equipment, and destroying removals not made through
 * discardManaged are reported to AvatarManager.
 */
package com.jz.jeremistensura.avatar;

import com.mojang.authlib.GameProfile;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AvatarEntity extends CloneEntity {
    /**
     * Synced to clients so isHaremAvatar answers the same on both sides; the other fields below
     * are server-side only and persist through save data.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAREM =
            SynchedEntityData.defineId(AvatarEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The owner's UUID, kept even after a rogue awakening clears the tame owner, so tickRogue can
     * still find the player to flee from. ownerGeneration is the snapshot compared against
     * AvatarSavedData, and rogueRunUntil is an absolute game time. managedRemoval marks removals
     * that came through discardManaged.
     */
    private UUID originalOwner;
    private UUID haremTarget;
    private int ownerGeneration;
    private boolean conscious;
    private boolean rogue;
    private long rogueRunUntil;
    private boolean managedRemoval;

    /**
     * setPersistenceRequired stops the mob from despawning naturally. The chunk-loader and life
     * settings are applied again by each configure method.
     */
    public AvatarEntity(EntityType<? extends AvatarEntity> type, Level level) {
        super(type, level);
        setChunkLoader(false);
        setLife(-1);
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HAREM, false);
    }

    /**
     * Tames the body to the owner and gives it the owner's skin, a name of the form "Name's
     * Avatar" and copies of the owner's equipment. Every drop chance is set to zero. It then
     * raises base movement speed to at least 0.35: a base of 0.3 becomes 0.35, while 0.4 is left
     * unchanged.
     */
    public void configureBody(ServerPlayer owner, int generation) {
        originalOwner = owner.getUUID();
        ownerGeneration = generation;
        tame(owner);
        // The body stays immobile until it is awakened.
        setProfile(new ResolvableProfile(owner.getGameProfile()));
        setCustomName(Component.literal(owner.getGameProfile().getName() + "'s Avatar"));
        setCustomNameVisible(true);
        setStatic(true);
        setChunkLoader(false);
        setLife(-1);
        copyEquipments(owner);
        // The main hand gets a copy of the owner's stack, so the avatar holds its own stack rather
        // than the owner's.
        setItemSlot(EquipmentSlot.MAINHAND, owner.getMainHandItem().copy());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setDropChance(slot, 0.0F);
        }
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && speed.getBaseValue() < 0.35D) {
            speed.setBaseValue(0.35D);
        }
    }

    /**
     * A null appearance keeps the owner's skin and "Name's Avatar" label. A rogue loses its tame
     * owner and target and flees for 600 ticks from the current game time. At 20 ticks per second,
     * that is 30 seconds.
     */
    public void awaken(GameProfile appearance, boolean becomesRogue) {
        if (appearance != null) {
            setProfile(new ResolvableProfile(appearance));
            setCustomName(Component.literal(appearance.getName()));
        }
        setCustomNameVisible(true);
        conscious = true;
        rogue = becomesRogue;
        setStatic(false);
        if (rogue) {
            setOwnerUUID(null);
            setTarget(null);
            rogueRunUntil = level().getGameTime() + 600L;
        }
    }

    /**
     * Life is at least 20 ticks: a duration of 5 becomes 20, while 200 stays 200. The flag is set
     * through entityData so clients see the harem state too.
     */
    public void configureHarem(ServerPlayer owner, int generation, LivingEntity target, int durationTicks) {
        originalOwner = owner.getUUID();
        ownerGeneration = generation;
        haremTarget = target.getUUID();
        entityData.set(DATA_HAREM, true);
        conscious = true; rogue = false;
        tame(owner);
        setProfile(new ResolvableProfile(owner.getGameProfile()));
        setCustomName(Component.literal("Harem Avatar"));
        setCustomNameVisible(false);
        setStatic(false);
        setChunkLoader(false);
        setIllusion(true);
        setLife(Math.max(20, durationTicks));
        setTarget(target);
    }

    /**
     * Copies every equipment slot, including the main hand, with zero drop chance. The owner UUID
     * in persistent data is the marker tick checks first. The expiry is now plus at least 20
     * ticks.
     */
    public void configureKingDoppelganger(ServerPlayer owner, int durationTicks) {
        originalOwner = owner.getUUID();
        ownerGeneration = AvatarSavedData.get(owner.getServer()).generation(originalOwner);
        setProfile(new ResolvableProfile(owner.getGameProfile()));
        setCustomName(Component.literal(owner.getGameProfile().getName()));
        setCustomNameVisible(true);
        setStatic(false);
        setChunkLoader(false);
        setLife(-1);
        copyEquipments(owner);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, owner.getItemBySlot(slot).copy());
            setDropChance(slot, 0.0F);
        }
        this.getPersistentData().putUUID("JeremisKingDoppelgangerOwner", originalOwner);
        this.getPersistentData().putLong("JeremisKingDoppelgangerExpires",
                owner.serverLevel().getGameTime() + Math.max(20, durationTicks));
    }

    /**
     * Discards the body when the owner is offline, dead, in another level, or the expiry time has
     * passed. The enemy is the mob the owner last hurt, or else the mob that last hurt the owner.
     * With no valid enemy, it walks back when more than 4 blocks away (16 squared). With an enemy,
     * it closes in beyond 2.5 blocks (6.25 squared) and otherwise swings every 20 ticks.
     */
    private void tickKingDoppelganger(ServerLevel level) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(originalOwner);
        if (owner == null || !owner.isAlive() || owner.level() != level
                || level.getGameTime() >= this.getPersistentData().getLong("JeremisKingDoppelgangerExpires")) {
            discardManaged(); return;
        }
        LivingEntity enemy = owner.getLastHurtMob();
        if (enemy == null || !enemy.isAlive()) enemy = owner.getLastHurtByMob();
        if (enemy == null || !enemy.isAlive() || enemy == this || enemy.level() != level) {
            setTarget(null);
            if (distanceToSqr(owner) > 16.0D) getNavigation().moveTo(owner, 1.15D);
            else getNavigation().stop();
            return;
        }
        setTarget(enemy);
        getLookControl().setLookAt(enemy, 45.0F, 45.0F);
        if (distanceToSqr(enemy) > 6.25D) getNavigation().moveTo(enemy, 1.4D);
        else if (tickCount % 20 == 0) swing(InteractionHand.MAIN_HAND);
    }

    public UUID originalOwner() { return originalOwner; }
    public int ownerGeneration() { return ownerGeneration; }
    public boolean isConscious() { return conscious; }
    public boolean isRogue() { return rogue; }
    public boolean isHaremAvatar() {return entityData.get(DATA_HAREM); }

    /**
     * False for rogues even when the UUID matches, so a rogue body cannot be controlled by its
     * former owner.
     */
    public boolean controlledBy(ServerPlayer player) {
        return player != null && originalOwner != null && originalOwner.equals(player.getUUID()) && !rogue;
    }

    /**
     * Doppelgangers are handled first and return early, so they skip tracking, the ownerless check
     * and the generation check. Harem avatars are dispatched before the conscious check because
     * configureHarem already marks them conscious.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved() || !(level() instanceof ServerLevel level)) return;
        if (this.getPersistentData().hasUUID("JeremisKingDoppelgangerOwner")) {
            tickKingDoppelganger(level);
            return;
        }
        // tickCount reaches 1 on the first tick after spawning or loading, so loaded avatars are
        // tracked again after a reload.
        if (this.tickCount == 1) AvatarManager.trackLoaded(this);
        if (originalOwner == null) {
            discardManaged();
            return;
        }
        // (tickCount & 15) == 0 is true every 16 ticks. The saved generation is read at that rate
        // rather than every tick, and a mismatch hands the body to
        // AvatarManager.expireAfterOwnerDeath.
        if ((this.tickCount & 15) == 0 && AvatarSavedData.get(level.getServer()).generation(originalOwner) != ownerGeneration) {
            AvatarManager.expireAfterOwnerDeath(this);
            return;
        }
        if (isHaremAvatar()) { tickHarem(level); return; }
        // An unawakened body is frozen again on every tick, so any target or movement picked up
        // elsewhere is dropped.
        if (!conscious) {
            setStatic(true);
            setTarget(null);
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (rogue) {
            tickRogue(level);
        } else {
            tickFollower(level);
        }
    }

    /**
     * The target is looked up by UUID in this level only. If it is absent, dead or not living, the
     * avatar is discarded. It approaches while farther than 1.8 blocks (3.24 squared).
     */
    private void tickHarem(ServerLevel level) {
        setStatic(false);
        Entity found = haremTarget == null ? null : level.getEntity(haremTarget);
        if (!(found instanceof LivingEntity target) || !target.isAlive()) { discardManaged(); return; }
        setTarget(target);
        if (distanceToSqr(target) > 3.24D) getNavigation().moveTo(target, 1.35D);
        getLookControl().setLookAt(target, 35.0F, 35.0F);
    }

    /**
     * Owner and target are cleared every tick so the rogue stays unowned and passive. It runs 24
     * blocks along the direction from the former owner to itself. When the two are within 0.1
     * blocks, that direction is undefined, so +X is used. After rogueRunUntil, or with the owner
     * absent, it just idles.
     */
    private void tickRogue(ServerLevel level) {
        setOwnerUUID(null);
        setTarget(null);
        ServerPlayer formerOwner = level.getServer().getPlayerList().getPlayer(originalOwner);
        if (formerOwner == null || formerOwner.level() != level || level().getGameTime() >= rogueRunUntil) return;
        Vec3 away = position().subtract(formerOwner.position());
        if (away.lengthSqr() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 destination = position().add(away.normalize().scale(24.0D));
        getNavigation().moveTo(destination.x, destination.y, destination.z, 1.35D);
    }

    /**
     * The avatar follows across levels by teleporting to one block beside the owner on X and Z,
     * and does the same within a level past 48 blocks. A live target in the same level is chased
     * until within 2 blocks. Otherwise it walks to the owner when more than 3 blocks away, and
     * stops inside that range.
     */
    private void tickFollower(ServerLevel level) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(originalOwner);
        if (owner == null || !owner.isAlive()) {
            // Owner offline or dead: hold the body in place.
            setStatic(true);
            getNavigation().stop();
            return;
        }
        setStatic(false);
        if (owner.level() != level) {
            teleportTo(owner.serverLevel(), owner.getX() + 1.0D, owner.getY(), owner.getZ() + 1.0D,
                    Set.of(), owner.getYRot(), owner.getXRot());
            return;
        }
        double distance = distanceToSqr(owner);
        if (distance > 48.0D * 48.0D) {
            teleportTo(owner.getX() + 1.0D, owner.getY(), owner.getZ() + 1.0D);
            return;
        }

        LivingEntity target = getTarget();
        if (target != null && target.isAlive() && target.level() == level) {
            if (distanceToSqr(target) > 4.0D) getNavigation().moveTo(target, 1.85D);
            getLookControl().setLookAt(target, 45.0F, 45.0F);
            return;
        }
        if (distance > 3.0D * 3.0D) {
            getNavigation().moveTo(owner, 1.75D);
        } else {
            getNavigation().stop();
        }
    }

    /**
     * Harem avatars never land a melee hit; other modes defer to the parent.
     */
    @Override public boolean doHurtTarget(Entity target, float amount) {
        return !isHaremAvatar() && super.doHurtTarget(target, amount);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        // Copied equipment must never drop.
    }

    public InteractionResult handleCommanding(Player player, InteractionHand hand, ItemStack stack) {
        return InteractionResult.PASS;    }

    /**
     * Routes the no-argument remove through discardManaged so it counts as a managed removal.
     */
    public void remove() {
        discardManaged();
    }

    public void clearCopiedEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, ItemStack.EMPTY);
            setDropChance(slot, 0.0F);
        }
    }

    /**
     * Returns early if already removed, so repeated calls are harmless. The flag is set before
     * discard so remove(reason) does not report this as unexpected.
     */
    public void discardManaged() {
        if (isRemoved()) return;
        managedRemoval = true;
        if (!level().isClientSide()) clearCopiedEquipment();
        this.discard();
    }

    /**
     * reportUnexpected is computed before untracking and clearing. shouldDestroy is false for
     * chunk unloads and dimension changes, so those are never reported and keep their equipment.
     * The report is sent after super.remove, once the entity is already marked removed.
     */
    @Override
    public void remove(RemovalReason reason) {
        boolean reportUnexpected = !managedRemoval && reason.shouldDestroy()
                && !isHaremAvatar() && !this.getPersistentData().hasUUID("JeremisKingDoppelgangerOwner")
                && !level().isClientSide();
        AvatarManager.untrack(this);
        // Copied equipment must not outlive the body on any destroying removal.
        if (!level().isClientSide() && reason.shouldDestroy()) clearCopiedEquipment();
        super.remove(reason);
        if (reportUnexpected) AvatarManager.onUnexpectedRemoval(this);
    }

    /**
     * rogueRunUntil is stored as an absolute game time, so a flee window keeps its end across a
     * reload. The doppelganger keys live in persistent data rather than in these tags.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (originalOwner != null) tag.putUUID("JeremisAvatarOwner", originalOwner);
        if (haremTarget != null) tag.putUUID("JeremisAvatarHaremTarget", haremTarget);
        tag.putInt("JeremisAvatarGeneration", ownerGeneration);
        tag.putBoolean("JeremisAvatarConscious", conscious);
        tag.putBoolean("JeremisAvatarRogue", rogue);
        tag.putBoolean("JeremisAvatarHarem", isHaremAvatar());
        tag.putLong("JeremisAvatarRogueRunUntil", rogueRunUntil);
    }

    /**
     * Missing keys read as null, 0 or false, so a tag without an owner yields a body that tick
     * discards. Drop chances and the chunk-loader flag are applied after the parent read,
     * overriding any values restored from the tag.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        originalOwner = tag.hasUUID("JeremisAvatarOwner") ? tag.getUUID("JeremisAvatarOwner") : null;
        haremTarget = tag.hasUUID("JeremisAvatarHaremTarget") ? tag.getUUID("JeremisAvatarHaremTarget") : null;
        ownerGeneration = tag.getInt("JeremisAvatarGeneration");
        conscious = tag.getBoolean("JeremisAvatarConscious");
        rogue = tag.getBoolean("JeremisAvatarRogue");
        entityData.set(DATA_HAREM, tag.getBoolean("JeremisAvatarHarem"));
        rogueRunUntil = tag.getLong("JeremisAvatarRogueRunUntil");
        setChunkLoader(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 0.0F);
    }
}
