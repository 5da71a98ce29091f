/*
 * Keeps one record compound per player id in overworld saved data, written as a list of Player and
 * Record pairs and read back in the same order. This class only loads, saves and removes a
 * player's record.
 */
package com.jz.jeremistensura.story;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server's chronicle of Giant Stories, one record per player.
 */
public final class GiantStoryChronicle extends SavedData {
    private static final String FILE = "jeremis_tensura_giant_story_chronicle";
    private static final Factory<GiantStoryChronicle> FACTORY = new Factory<>(GiantStoryChronicle::new, GiantStoryChronicle::load);
    /**
     * Insertion order is kept, so save writes players in a stable order.
     */
    private final Map<UUID, CompoundTag> players = new LinkedHashMap<>();

    public static GiantStoryChronicle get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public void forgetDeletedPlayer(UUID id) {
        // The data is marked dirty only when a record was actually removed; a null id or an
        // unknown player changes nothing.
        if (id != null && players.remove(id) != null) setDirty();
    }

    private static GiantStoryChronicle load(CompoundTag tag, HolderLookup.Provider registries) {
        GiantStoryChronicle data = new GiantStoryChronicle();
        ListTag list = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without a Player id are skipped, and a missing Record reads as an empty
            // compound.
            if (entry.hasUUID("Player")) data.players.put(entry.getUUID("Player"), entry.getCompound("Record"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Each record is written under its player id, the pairing load expects.
        players.forEach((id, record) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", id);
            entry.put("Record", record);
            list.add(entry);
        });
        tag.put("Players", list);
        return tag;
    }
}
