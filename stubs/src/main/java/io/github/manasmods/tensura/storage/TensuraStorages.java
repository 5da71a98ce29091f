// Stand-in for Tensura's storage access, written from this project's callers.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraStorages {
    private TensuraStorages() {
    }

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return new ExistenceStorage(entity);
    }
}
