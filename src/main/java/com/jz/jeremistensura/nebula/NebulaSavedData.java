package com.jz.jeremistensura.nebula;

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
 * Per-server Nebula records, one per member.
 */
public final class NebulaSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_nebulas";
    private static final Factory<NebulaSavedData> FACTORY = new Factory<>(NebulaSavedData::new, NebulaSavedData::load);
    private final Map<UUID, CompoundTag> members = new LinkedHashMap<>();

    public static NebulaSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public void forgetDeletedPlayer(UUID id) {
        if (id != null && members.remove(id) != null) setDirty();
    }

    private static NebulaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaSavedData data = new NebulaSavedData();
        ListTag list = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Player")) data.members.put(entry.getUUID("Player"), entry.getCompound("Record"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        members.forEach((id, record) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", id);
            entry.put("Record", record);
            list.add(entry);
        });
        tag.put("Members", list);
        return tag;
    }
}
