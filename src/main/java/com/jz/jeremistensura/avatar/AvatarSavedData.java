/*
 * Keeps server-wide saved data in the overworld's storage, as two maps: each owner's generation
 * counter, and each Avatar's seal tag. AvatarManager reads the generation when it spawns bodies,
 * advances it when the skill is forgotten, records seals, frees them by body or by owner, and
 * drains the freed ones with takeFree. Every change calls setDirty so the data is written. save
 * and load map the maps to the "Generations" and "Seals" lists.
 */
package com.jz.jeremistensura.avatar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
 * one has outlived its owner's death. The skills sealed in Avatars are kept here too, so they return
 * to their owner even when the body dies while the owner is offline.
 */
public final class AvatarSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_avatars";
    /**
     * Pairs the empty constructor, used when no file exists yet, with load for an existing file.
     */
    private static final Factory<AvatarSavedData> FACTORY = new Factory<>(AvatarSavedData::new, AvatarSavedData::load);
    private final Map<UUID, Integer> generations = new LinkedHashMap<>();
    /**
     * By Avatar: its Owner, the sealed Skill's NBT and whether it is Free to return.
     */
    private final Map<UUID, CompoundTag> seals = new LinkedHashMap<>();

    public static AvatarSavedData get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /**
     * 0 for an owner with no recorded generation.
     */
    public int generation(UUID owner) {
        return owner == null ? 0 : generations.getOrDefault(owner, 0);
    }

    /**
     * A real death of the owner starts a new generation, which every older body outlives.
     */
    public void advance(UUID owner) {
        // An absent owner starts at 1, and each later call adds 1: 0 becomes 1, then 2.
        generations.merge(owner, 1, Integer::sum);
        setDirty();
    }

    public void seal(UUID avatar, UUID owner, CompoundTag skill) {
        CompoundTag seal = new CompoundTag();
        seal.putUUID("Avatar", avatar);
        seal.putUUID("Owner", owner);
        seal.put("Skill", skill);
        // Keyed by the Avatar's UUID, so sealing the same body again replaces its earlier seal.
        seals.put(avatar, seal);
        setDirty();
    }

    /**
     * Frees the skill sealed in the Avatar, or in every Avatar of the owner when avatar is null.
     */
    public void free(UUID avatar, UUID owner) {
        for (CompoundTag seal : seals.values()) {
            // A null avatar selects by owner, otherwise by avatar; setDirty runs even when nothing
            // matched.
            if (avatar == null ? seal.getUUID("Owner").equals(owner) : seal.getUUID("Avatar").equals(avatar)) seal.putBoolean("Free", true);
        }
        setDirty();
    }

    /**
     * Removes and returns the owner's freed skills.
     */
    public List<CompoundTag> takeFree(UUID owner) {
        List<CompoundTag> skills = new ArrayList<>();
        // The add happens inside the predicate, after both checks pass, thanks to short-circuit
        // &&; add always returns true, so every matching seal is both collected and removed.
        seals.values().removeIf(seal -> seal.getBoolean("Free") && seal.getUUID("Owner").equals(owner) && skills.add(seal.getCompound("Skill")));
        if (!skills.isEmpty()) setDirty();
        return skills;
    }

    public void forgetDeletedPlayer(UUID id) {
        // Only the generation entry is dropped, and dirty is set only if one existed; seals are
        // left untouched.
        if (id != null && generations.remove(id) != null) setDirty();
    }

    private static AvatarSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AvatarSavedData data = new AvatarSavedData();
        ListTag list = tag.getList("Generations", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without an Owner are skipped, and a missing Generation reads as 0.
            if (entry.hasUUID("Owner")) data.generations.put(entry.getUUID("Owner"), entry.getInt("Generation"));
        }
        ListTag sealList = tag.getList("Seals", Tag.TAG_COMPOUND);
        // Seal tags are stored exactly as read, keyed by their own Avatar UUID.
        for (int i = 0; i < sealList.size(); i++) data.seals.put(sealList.getCompound(i).getUUID("Avatar"), sealList.getCompound(i));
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
        ListTag sealList = new ListTag();
        // The live seal compounds are written directly into the list.
        sealList.addAll(seals.values());
        tag.put("Seals", sealList);
        return tag;
    }
}
