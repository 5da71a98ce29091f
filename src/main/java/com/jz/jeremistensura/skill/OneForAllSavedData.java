package com.jz.jeremistensura.skill;

import java.util.HashMap;
import java.util.Map;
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
    /** Each player's lineage and contributions, by player. */
    private final Map<UUID, CompoundTag> affiliations = new HashMap<>();

    public static OneForAllSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /** Forgets the lineage the player belongs to, with their contributions. */
    public void resetAffiliation(UUID playerId) {
        if (affiliations.remove(playerId) != null) setDirty();
    }

    private static OneForAllSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        OneForAllSavedData data = new OneForAllSavedData();
        CompoundTag affiliations = tag.getCompound("Affiliations");
        for (String id : affiliations.getAllKeys()) data.affiliations.put(UUID.fromString(id), affiliations.getCompound(id));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag affiliations = new CompoundTag();
        this.affiliations.forEach((id, affiliation) -> affiliations.put(id.toString(), affiliation));
        tag.put("Affiliations", affiliations);
        return tag;
    }
}
