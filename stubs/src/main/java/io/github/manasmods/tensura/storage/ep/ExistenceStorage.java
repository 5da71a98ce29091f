// Stand-in for Tensura's existence (EP) storage, written from this project's callers. The values live in
// the entity's attached data, so they are saved with the entity.
package io.github.manasmods.tensura.storage.ep;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class ExistenceStorage implements IExistence {
    private final LivingEntity owner;

    public ExistenceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public CompoundTag data() {
        CompoundTag attachments = owner.hostAttachments();
        if (!attachments.contains("tensura:existence")) attachments.put("tensura:existence", new CompoundTag());
        return attachments.getCompound("tensura:existence");
    }

    @Override
    public double getEP() { return data().getDouble("EP"); }

    @Override
    public void setEP(double ep) { data().putDouble("EP", ep); }

    @Override
    public void markDirty() { data().putBoolean("Dirty", true); }

    public double getBaseMaxEP() { return data().getDouble("BaseMaxEP"); }

    public void setBaseMaxEP(double value) { data().putDouble("BaseMaxEP", value); }
}
