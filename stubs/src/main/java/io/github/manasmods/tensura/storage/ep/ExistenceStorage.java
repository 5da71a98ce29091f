// Stand-in for Tensura's existence (EP) storage, written from this project's callers. The values live in
// the entity's attached data, so they are saved with the entity.
package io.github.manasmods.tensura.storage.ep;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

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
    public double getMagicule() { return data().getDouble("Magicule"); }

    @Override
    public void setMagicule(double magicule) { data().putDouble("Magicule", magicule); }

    @Override
    public double getAura() { return data().getDouble("Aura"); }

    @Override
    public void setAura(double aura) { data().putDouble("Aura", aura); }

    @Override
    public double getSpiritualHealth() { return data().getDouble("SpiritualHealth"); }

    @Override
    public void setSpiritualHealth(double spiritualHealth) { data().putDouble("SpiritualHealth", spiritualHealth); }

    @Override
    public void setSkippingEPDrop(boolean skipping) { data().putBoolean("SkippingEPDrop", skipping); }

    @Override
    public void setSpawnType(MobSpawnType spawnType) { data().putString("SpawnType", spawnType.name()); }

    @Override
    public int getHumanKill() { return data().getInt("HumanKill"); }

    @Override
    public boolean isDemonLordSeed() { return data().getBoolean("DemonLordSeed"); }

    @Override
    public boolean isHeroEgg() { return data().getBoolean("HeroEgg"); }

    @Override
    public boolean isTrueDemonLord() { return data().getBoolean("TrueDemonLord"); }

    @Override
    public boolean isTrueHero() { return data().getBoolean("TrueHero"); }

    @Override
    public void markDirty() { data().putBoolean("Dirty", true); }

    public double getBaseMaxEP() { return data().getDouble("BaseMaxEP"); }

    public void setBaseMaxEP(double value) { data().putDouble("BaseMaxEP", value); }

    public double getBaseMaxMagicule() { return data().getDouble("BaseMaxMagicule"); }

    public void setBaseMaxMagicule(double value) { data().putDouble("BaseMaxMagicule", value); }

    public double getBaseMaxAura() { return data().getDouble("BaseMaxAura"); }

    public void setBaseMaxAura(double value) { data().putDouble("BaseMaxAura", value); }
}
