/*
 * Server-wide saved data on the overworld holding an ordered list of player UUIDs, where the list
 * position is the rank. join appends and leave removes and closes the gap, and each marks the data
 * dirty only when the list actually changed. The data is saved as a Ranks list of compounds with
 * one Player UUID each, and load reads them back in the same order.
 */
package com.jz.jeremistensura.starstream;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The ranked Demon Kings of the server, first rank first.
 */
public final class DemonKingRankData extends SavedData {
    private static final String FILE = "jeremis_tensura_demon_king_ranks";
    private static final Factory<DemonKingRankData> FACTORY = new Factory<>(DemonKingRankData::new, DemonKingRankData::load);
    private final List<UUID> ranks = new ArrayList<>();

    public static DemonKingRankData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /** A newly awakened Demon King takes the bottom rank. */
    public void join(UUID player) {
        // The contains check stops duplicates, so joining twice keeps the first rank.
        if (!ranks.contains(player) && ranks.add(player)) setDirty();
    }

    /**
     * Gives up the player's rank; the ranks below move up.
     */
    public void leave(UUID player) {
        if (player != null && ranks.remove(player)) setDirty();
    }

    private static DemonKingRankData load(CompoundTag tag, HolderLookup.Provider registries) {
        DemonKingRankData data = new DemonKingRankData();
        ListTag list = tag.getList("Ranks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Entries without a Player UUID are skipped, so the entries after them move up one
            // rank.
            if (list.getCompound(i).hasUUID("Player")) data.ranks.add(list.getCompound(i).getUUID("Player"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (UUID id : ranks) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", id);
            list.add(entry);
        }
        tag.put("Ranks", list);
        return tag;
    }
}
