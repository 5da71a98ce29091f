// Stand-in for Tensura's storage access, written from this project's callers.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.PlayerDataStorage;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TensuraStorages {
    private TensuraStorages() {
    }

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return new ExistenceStorage(entity);
    }

    public static PlayerDataStorage getPlayerDataFrom(Player player) {
        return new PlayerDataStorage(player);
    }
}
