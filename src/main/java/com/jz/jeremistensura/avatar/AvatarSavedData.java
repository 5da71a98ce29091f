package com.jz.jeremistensura.avatar;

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
 * Per-owner Avatar generation. A body whose saved generation differs from its owner's current
 * one has outlived its owner's death.
 */
public final class AvatarSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_avatars";
    private static final Factory<AvatarSavedData> FACTORY = new Factory<>(AvatarSavedData::new, AvatarSavedData::load);
    private final Map<UUID, Integer> generations = new LinkedHashMap<>();

    public static AvatarSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /**
     * 0 for an owner with no recorded generation.
     */
    public int generation(UUID owner) {
        return owner == null ? 0 : generations.getOrDefault(owner, 0);
    }

    public void forgetDeletedPlayer(UUID id) {
        if (id != null && generations.remove(id) != null) setDirty();
    }

    private static AvatarSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AvatarSavedData data = new AvatarSavedData();
        ListTag list = tag.getList("Generations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Owner")) data.generations.put(entry.getUUID("Owner"), entry.getInt("Generation"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        generations.forEach((owner, generation) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            entry.putInt("Generation", generation);
            list.add(entry);
        });
        tag.put("Generations", list);
        return tag;
    }
}
