package com.jz.jeremistensura.skill;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's One for All lineages and player affiliations, kept in the overworld's data storage
 * under FILE.
 */
public final class OneForAllSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_one_for_all";
    private static final Factory<OneForAllSavedData> FACTORY = new Factory<>(OneForAllSavedData::new, OneForAllSavedData::load);

    public static OneForAllSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public void resetAffiliation(UUID playerId) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static OneForAllSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new OneForAllSavedData();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return tag;
    }
}
