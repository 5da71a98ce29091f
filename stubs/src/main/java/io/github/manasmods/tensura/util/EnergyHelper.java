// Stand-in for Tensura's energy helper, written from this project's callers.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import net.minecraft.world.entity.LivingEntity;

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
}
