// Stand-in for Tensura's energy helper, written from this project's callers.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import net.minecraft.world.entity.LivingEntity;

/** Maximum EP, Magicule (MP) and Aura; the stand-in has no modifiers, so each maximum is its base value. */
public final class EnergyHelper {
    private EnergyHelper() {
    }

    public static double getBaseMaxEP(LivingEntity entity) {
        return new ExistenceStorage(entity).getBaseMaxEP();
    }

    public static void setBaseMaxEP(LivingEntity entity, double value) {
        new ExistenceStorage(entity).setBaseMaxEP(value);
    }

    public static double getMaxEP(LivingEntity entity) {
        return getBaseMaxEP(entity);
    }

    public static double getBaseMaxMagicule(LivingEntity entity) {
        return new ExistenceStorage(entity).getBaseMaxMagicule();
    }

    public static double getMaxMagicule(LivingEntity entity) {
        return getBaseMaxMagicule(entity);
    }

    public static void setMaxMagicule(LivingEntity entity, double value) {
        new ExistenceStorage(entity).setBaseMaxMagicule(value);
    }

    public static double getBaseMaxAura(LivingEntity entity) {
        return new ExistenceStorage(entity).getBaseMaxAura();
    }

    public static double getMaxAura(LivingEntity entity) {
        return getBaseMaxAura(entity);
    }

    public static void setMaxAura(LivingEntity entity, double value) {
        new ExistenceStorage(entity).setBaseMaxAura(value);
    }

    /** Scales the base maximum EP, Magicule and Aura by the factor. */
    public static void multiplyMaxEP(LivingEntity entity, double factor) {
        ExistenceStorage storage = new ExistenceStorage(entity);
        storage.setBaseMaxEP(storage.getBaseMaxEP() * factor);
        storage.setBaseMaxMagicule(storage.getBaseMaxMagicule() * factor);
        storage.setBaseMaxAura(storage.getBaseMaxAura() * factor);
    }
}
