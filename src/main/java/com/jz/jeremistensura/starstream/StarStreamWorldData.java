/*
 * Holds two server-wide maps in overworld saved data: saved NPC Dokkaebi bodies keyed by id, and
 * for each owner id the set of its escort ids. The linked maps and sets keep insertion order, so
 * save writes entries in the same order each time and load reads them back in that order. Removals
 * keep the escort map free of empty sets. Load skips entries that lack an id or end up empty, so
 * that rule also holds after a reload.
 */
package com.jz.jeremistensura.starstream;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server Star Stream state: NPC Dokkaebis held while their bodies are not loaded, keyed by
 * the Dokkaebi's id, and the NPC escorts of each Dokkaebi.
 */
public final class StarStreamWorldData extends SavedData {
    private static final String FILE = "jeremis_tensura_star_stream";
    private static final Factory<StarStreamWorldData> FACTORY = new Factory<>(StarStreamWorldData::new, StarStreamWorldData::load);
    /**
     * Maps a Dokkaebi id to its saved body compound.
     */
    private final Map<UUID, CompoundTag> dormantDokkaebis = new LinkedHashMap<>();
    /**
     * Maps an owner id to the ids of its escorts; an owner with no escorts has no entry.
     */
    private final Map<UUID, Set<UUID>> dokkaebiEscorts = new LinkedHashMap<>();

    public static StarStreamWorldData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /**
     * The saved body of a dormant NPC Dokkaebi, or null when none is held under that id.
     */
    public CompoundTag dormantDokkaebi(UUID id) {
        // A null id returns null instead of being passed to the map.
        return id == null ? null : dormantDokkaebis.get(id);
    }

    public void forgetDokkaebiEscort(UUID owner, UUID escort) {
        Set<UUID> escorts = owner == null ? null : dokkaebiEscorts.get(owner);
        // Nothing changes and nothing is marked dirty when the owner has no set or the escort was
        // not in it.
        if (escorts == null || !escorts.remove(escort)) return;
        // Drops the owner once its last escort goes; for example, removing the only escort of a
        // one-escort set deletes the owner's key.
        if (escorts.isEmpty()) dokkaebiEscorts.remove(owner);
        setDirty();
    }

    /**
     * Drops everything held under the player's id and the player from every escort list.
     */
    public void forgetDeletedPlayer(UUID id) {
        if (id == null) return;
        // The id is removed as a Dokkaebi key, as an escort owner and from every escort set, and
        // any sets this empties are then dropped.
        dormantDokkaebis.remove(id);
        dokkaebiEscorts.remove(id);
        dokkaebiEscorts.values().forEach(escorts -> escorts.remove(id));
        dokkaebiEscorts.values().removeIf(Set::isEmpty);
        // The data is marked dirty even when nothing was held under the id.
        setDirty();
    }

    private static StarStreamWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        StarStreamWorldData data = new StarStreamWorldData();
        ListTag dormant = tag.getList("DormantDokkaebis", Tag.TAG_COMPOUND);
        for (int i = 0; i < dormant.size(); i++) {
            CompoundTag entry = dormant.getCompound(i);
            // Entries without an Id are skipped, and a missing Body reads as an empty compound.
            if (entry.hasUUID("Id")) data.dormantDokkaebis.put(entry.getUUID("Id"), entry.getCompound("Body"));
        }
        ListTag escorts = tag.getList("Escorts", Tag.TAG_COMPOUND);
        for (int i = 0; i < escorts.size(); i++) {
            CompoundTag entry = escorts.getCompound(i);
            if (!entry.hasUUID("Owner")) continue;
            Set<UUID> ids = new LinkedHashSet<>();
            ListTag list = entry.getList("Escorts", Tag.TAG_COMPOUND);
            for (int j = 0; j < list.size(); j++) {
                if (list.getCompound(j).hasUUID("Id")) ids.add(list.getCompound(j).getUUID("Id"));
            }
            // Owners whose list held no valid ids are not added.
            if (!ids.isEmpty()) data.dokkaebiEscorts.put(entry.getUUID("Owner"), ids);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each map becomes a list of compounds in the format load reads back: Id with Body, and
        // Owner with a list of Id compounds.
        ListTag dormant = new ListTag();
        dormantDokkaebis.forEach((id, body) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            entry.put("Body", body);
            dormant.add(entry);
        });
        tag.put("DormantDokkaebis", dormant);
        ListTag escorts = new ListTag();
        dokkaebiEscorts.forEach((owner, ids) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            ListTag list = new ListTag();
            for (UUID id : ids) {
                CompoundTag escort = new CompoundTag();
                escort.putUUID("Id", id);
                list.add(escort);
            }
            entry.put("Escorts", list);
            escorts.add(entry);
        });
        tag.put("Escorts", escorts);
        return tag;
    }
}
