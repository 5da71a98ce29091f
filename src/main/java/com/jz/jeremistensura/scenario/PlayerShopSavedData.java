package com.jz.jeremistensura.scenario;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server Player Shop state, kept in the overworld's data storage.
 */
public final class PlayerShopSavedData extends SavedData {
    private PlayerShopSavedData() {
    }

    public static PlayerShopSavedData get(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void forgetDeletedPlayer(UUID playerId) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        throw new UnsupportedOperationException("not written yet");
    }
}
