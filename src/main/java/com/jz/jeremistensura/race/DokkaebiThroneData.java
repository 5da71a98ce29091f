/*
 * Persists a single throne holder's UUID as saved data on the overworld, created empty on first
 * access through get. release clears the holder only when the given id matches, then marks the
 * data dirty so save writes the change. load and save round-trip the King key, and the key is left
 * out entirely while the throne is unclaimed.
 */
package com.jz.jeremistensura.race;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's Dokkaebi King throne, kept in the overworld's data storage under FILE.
 */
public final class DokkaebiThroneData extends SavedData {
    private static final String FILE = "jeremis_tensura_dokkaebi_throne";
    private static final Factory<DokkaebiThroneData> FACTORY = new Factory<>(DokkaebiThroneData::new, DokkaebiThroneData::load);

    public static DokkaebiThroneData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /** The Dokkaebi King who holds the throne, or null while it is unclaimed. */
    private UUID king;

    /** The throne is free again once its King is gone. */
    public void release(UUID playerId) {
        // A null or non-matching id, including any id while the throne is already free, leaves the
        // data unchanged and unmarked.
        if (playerId == null || !playerId.equals(king)) return;
        king = null;
        setDirty();
    }

    private static DokkaebiThroneData load(CompoundTag tag, HolderLookup.Provider registries) {
        DokkaebiThroneData data = new DokkaebiThroneData();
        if (tag.hasUUID("King")) data.king = tag.getUUID("King");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (king != null) tag.putUUID("King", king);
        return tag;
    }
}
