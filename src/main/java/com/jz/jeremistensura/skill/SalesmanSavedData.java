/*
 * Keeps one world-wide CompoundTag, root, as saved data on the overworld, so every caller of get
 * on the same server shares one instance. Callers fetch or create named sections with section and
 * edit them in place, and forgetDeletedPlayer strips one player's entries from those sections. On
 * load, the stored tag is merged into a fresh root; on save, root is merged back into the tag the
 * game hands in.
 */
package com.jz.jeremistensura.skill;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's Salesman state, kept in the overworld's data storage under FILE. root holds the
 * owner UUID and the sections souls, books, tokens and offlineDonorCooldowns; SalesmanManager
 * edits it in place and calls setDirty().
 */
public final class SalesmanSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_salesman";
    /**
     * computeIfAbsent uses the no-argument constructor when no file exists yet and load when one
     * does.
     */
    private static final Factory<SalesmanSavedData> FACTORY = new Factory<>(SalesmanSavedData::new, SalesmanSavedData::load);
    public final CompoundTag root = new CompoundTag();

    public static SalesmanSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /**
     * The live section of root under that name. A missing section is created empty and stored.
     */
    public CompoundTag section(String name) {
        // Without this put, getCompound would return a detached empty tag for a missing key, and
        // edits to it would never reach root.
        if (!root.contains(name, Tag.TAG_COMPOUND)) root.put(name, new CompoundTag());
        return root.getCompound(name);
    }

    /**
     * Drops the player's soul contract, the books they issued and their pending cooldowns. A
     * deleted owner also takes the contracts and books with them.
     */
    public void forgetDeletedPlayer(UUID id) {
        if (id == null) return;
        // Only when the id is the owner are the whole souls and books sections dropped; the calls
        // to section below then recreate them empty.
        if (root.hasUUID("owner") && id.equals(root.getUUID("owner"))) {
            root.remove("owner");
            root.remove("souls");
            root.remove("books");
        }
        section("souls").remove(id.toString());
        CompoundTag books = section("books");
        // Iterates over a copy of the keys, because removing entries while walking the live key
        // set could throw ConcurrentModificationException.
        for (String receipt : new ArrayList<>(books.getAllKeys())) {
            CompoundTag entry = books.getCompound(receipt);
            if (entry.hasUUID("owner") && id.equals(entry.getUUID("owner"))) books.remove(receipt);
        }
        section("offlineDonorCooldowns").remove(id.toString());
        // setDirty runs even when nothing matched, so the file is rewritten on the next save
        // either way.
        setDirty();
    }

    private static SalesmanSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SalesmanSavedData data = new SalesmanSavedData();
        data.root.merge(tag);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return tag.merge(root);
    }
}
