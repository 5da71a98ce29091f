/*
 * An iron golem entity that carries a constellation id synced to clients and, when a
 * persistent-data flag is set, hunts the nearest player and runs constellation boss combat against
 * them. The id only changes through setConstellationId, which maps unknown input to a default id,
 * and it is saved under its own NBT key and restored through the same setter. Each aiStep calls
 * ConstellationDamageHelper.tickBossRegeneration on both sides before the server-only hunting
 * logic.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;

public final class ConstellationManifestationEntity extends IronGolem {
    private static final EntityDataAccessor<String> CONSTELLATION_ID =
            SynchedEntityData.defineId(ConstellationManifestationEntity.class, EntityDataSerializers.STRING);

    public ConstellationManifestationEntity(EntityType<? extends ConstellationManifestationEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default id until a setter runs; it matches the fallback used in setConstellationId.
        builder.define(CONSTELLATION_ID, "mass_production_maker");
    }

    public void setConstellationId(String id) {
        // Input is resolved by id or name and stored in canonical id form; anything that does not
        // resolve becomes the default id instead of an arbitrary string.
        String safeId = NpcConstellation.byIdOrName(id).map(NpcConstellation::id).orElse("mass_production_maker");
        this.entityData.set(CONSTELLATION_ID, safeId);
    }

    public String getConstellationId() {
        return this.entityData.get(CONSTELLATION_ID);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        ConstellationDamageHelper.tickBossRegeneration(this);
        // Returns on the client, when the JeremisCreativeConstellation flag is false or missing
        // (getBoolean reads a missing key as false), or when the level is not a ServerLevel.
        if (level().isClientSide() || !getPersistentData().getBoolean("JeremisCreativeConstellation") || !(level() instanceof ServerLevel serverLevel)) return;
        ManifestationManager.tickExternalConstellationPresentation(this, getConstellationId());
        LivingEntity target = getTarget();
        // A new target is chosen only when the current one is missing, dead or spectating: the
        // nearest player within 96 blocks, cleared again if that player is in creative mode, so
        // the entity can stay without a target.
        if (target == null || !target.isAlive() || target.isSpectator()) {
            target = serverLevel.getNearestPlayer(this, 96.0);
            if (target instanceof ServerPlayer player && player.isCreative()) {
                target = null;
            }
            setTarget(target);
        }
        if (target == null) return;
        // 20.25 is 4.5 squared, so the entity walks toward targets more than 4.5 blocks away at
        // speed 1.25.
        if (distanceToSqr(target) > 20.25D) getNavigation().moveTo(target, 1.25D);
        final long now = level().getGameTime();
        // Strikes every 16 ticks when within 5 blocks (25 is 5 squared); between 4.5 and 5 blocks
        // it both moves and attacks.
        if (tickCount % 16 == 0 && distanceToSqr(target) <= 25.0D) {
            // Damage comes from persistent data and is floored at 1, so a missing key (read as
            // 0.0) deals 1.0.
            float damage = (float) Math.max(1.0D, getPersistentData().getDouble("JeremisCreativeConstellationDamage"));
            ConstellationDamageHelper.deal(this, target, damage, true);
        }
        if (target instanceof ServerPlayer player) {
            final NpcConstellation constellation = NpcConstellation.byIdOrName(getConstellationId()).orElse(null);
            if (constellation != null) {
                // MYTH grade constellations pass 500 and every other grade passes 200 to the boss
                // combat tick.
                final float ordinary = constellation.grade() == NpcConstellation.Grade.MYTH ? 500.0F : 200.0F;
                ConstellationBossCombat.tick(this, player, now, ordinary);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("JeremisConstellationSkin", getConstellationId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only an existing key is applied, and it goes through the setter, so an unrecognized
        // saved id loads as the default.
        if (tag.contains("JeremisConstellationSkin")) setConstellationId(tag.getString("JeremisConstellationSkin"));
    }
}
