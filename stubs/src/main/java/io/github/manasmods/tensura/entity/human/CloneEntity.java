// Stand-in for Tensura's clone body, written from this project's callers.
package io.github.manasmods.tensura.entity.human;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A body that copies a player's look and equipment and belongs to an owner. A life of -1 lasts
 * until it is removed; otherwise the body is discarded when its life (in ticks) runs out.
 */
public class CloneEntity extends Mob {
    private UUID ownerUUID;
    private int life = -1;
    private boolean chunkLoader;
    private boolean isStatic;
    private boolean illusion;
    private ResolvableProfile profile;

    protected CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
    }

    public void tame(Player owner) { setOwnerUUID(owner.getUUID()); }

    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public void setLife(int ticks) { this.life = ticks; }

    public void setChunkLoader(boolean chunkLoader) { this.chunkLoader = chunkLoader; }

    /** A static body stands still. */
    public void setStatic(boolean isStatic) { this.isStatic = isStatic; }

    public void setIllusion(boolean illusion) { this.illusion = illusion; }

    /** The player whose look the body copies. */
    public void setProfile(ResolvableProfile profile) { this.profile = profile; }

    public void copyEquipments(ServerPlayer player) {
        for (EquipmentSlot slot : EquipmentSlot.values()) setItemSlot(slot, player.getItemBySlot(slot).copy());
    }

    public boolean doHurtTarget(Entity target, float amount) {
        return target instanceof LivingEntity living && living.hurt(damageSources().mobAttack(this), amount);
    }

    @Override
    public void tick() {
        super.tick();
        if (isStatic) setDeltaMovement(Vec3.ZERO);
        if (life > 0 && --life == 0) discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putInt("Life", life);
        tag.putBoolean("ChunkLoader", chunkLoader);
        tag.putBoolean("Static", isStatic);
        tag.putBoolean("Illusion", illusion);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        life = tag.getInt("Life");
        chunkLoader = tag.getBoolean("ChunkLoader");
        isStatic = tag.getBoolean("Static");
        illusion = tag.getBoolean("Illusion");
    }
}
