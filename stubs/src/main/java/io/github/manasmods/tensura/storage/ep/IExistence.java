// Stand-in for Tensura's existence (EP) storage, written from this project's callers.
package io.github.manasmods.tensura.storage.ep;

import net.minecraft.world.entity.MobSpawnType;

public interface IExistence {
    double getEP();

    void setEP(double ep);

    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    /** Whether the entity's death skips dropping EP to its killer. */
    void setSkippingEPDrop(boolean skipping);

    void setSpawnType(MobSpawnType spawnType);

    int getHumanKill();

    boolean isDemonLordSeed();

    boolean isHeroEgg();

    boolean isTrueDemonLord();

    boolean isTrueHero();

    /** Marks the storage for a sync to the owner's client. */
    void markDirty();
}
