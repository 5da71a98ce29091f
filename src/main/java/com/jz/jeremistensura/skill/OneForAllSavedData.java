/*
 * Keeps the world's One for All lineages and player affiliations as two compound tags inside one
 * saved-data object taken from the overworld's storage. found creates a lineage and affiliates its
 * founder, pass moves the holder and affiliates the recipient, and contribute records who gave
 * each skill. The two resets undo a single player's affiliation or a whole lineage. Every mutator
 * calls setDirty, and lineage tags handed out by heldLineage or found are the live stored ones, so
 * they should be changed through pass or contribute, which mark the data dirty.
 */
package com.jz.jeremistensura.skill;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's One for All lineages and player affiliations, kept in the overworld's data storage
 * under FILE. A lineage is keyed by its founder's UUID and holds its current holder and the skills
 * contributed to it (skill id to contributor); an affiliation maps a player to the lineage they
 * joined, so the same character never receives One for All twice.
 */
public final class OneForAllSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_one_for_all";
    private static final Factory<OneForAllSavedData> FACTORY = new Factory<>(OneForAllSavedData::new, OneForAllSavedData::load);
    private CompoundTag lineages = new CompoundTag();
    private CompoundTag affiliations = new CompoundTag();

    public static OneForAllSavedData get(MinecraftServer server) {
        // computeIfAbsent loads FILE on first use, or creates empty data through FACTORY, and
        // after that returns the same instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public int lineageCount() {
        return lineages.size();
    }

    /**
     * The lineage held by the player, or null.
     */
    public CompoundTag heldLineage(UUID holder) {
        // Linear scan over every lineage; the first one whose Holder matches wins, and lineages
        // without a Holder are skipped.
        for (String founder : lineages.getAllKeys()) {
            CompoundTag lineage = lineages.getCompound(founder);
            if (lineage.hasUUID("Holder") && lineage.getUUID("Holder").equals(holder)) return lineage;
        }
        return null;
    }

    public boolean isAffiliated(UUID playerId) {
        // Keys are player UUID strings and values are the founder UUID strings of the lineages
        // they joined.
        return affiliations.contains(playerId.toString());
    }

    public CompoundTag found(UUID founder) {
        // The founder is both the first holder and the first affiliate, and Founder is kept as the
        // string that keys the lineage; founding again with the same UUID replaces the earlier
        // lineage and its skills.
        CompoundTag lineage = new CompoundTag();
        lineage.putUUID("Holder", founder);
        lineage.putString("Founder", founder.toString());
        lineage.put("Skills", new CompoundTag());
        lineages.put(founder.toString(), lineage);
        affiliations.putString(founder.toString(), founder.toString());
        setDirty();
        return lineage;
    }

    public void pass(CompoundTag lineage, UUID recipient) {
        lineage.putUUID("Holder", recipient);
        // The previous holder stays affiliated, and any earlier affiliation of the recipient is
        // overwritten by this lineage's founder.
        affiliations.putString(recipient.toString(), lineage.getString("Founder"));
        setDirty();
    }

    public void contribute(CompoundTag lineage, String skill, UUID contributor) {
        // Keyed by skill id, so a second contribution of the same skill replaces its contributor.
        lineage.getCompound("Skills").putUUID(skill, contributor);
        setDirty();
    }

    /**
     * Erases the player's affiliation and every skill they contributed, so the character may
     * receive One for All again.
     */
    public void resetAffiliation(UUID playerId) {
        affiliations.remove(playerId.toString());
        for (String founder : lineages.getAllKeys()) {
            CompoundTag skills = lineages.getCompound(founder).getCompound("Skills");
            // The keys are copied first so entries can be removed while looping over them.
            for (String skill : List.copyOf(skills.getAllKeys())) {
                if (skills.getUUID(skill).equals(playerId)) skills.remove(skill);
            }
        }
        setDirty();
    }

    /**
     * Removes the lineage the player holds, and with it every affiliation to that lineage.
     */
    public boolean resetLegacy(UUID holder) {
        // Only the lineage the player currently holds can be reset, and the founder's own
        // affiliation is removed with the others because found and pass store the founder string.
        CompoundTag lineage = heldLineage(holder);
        if (lineage == null) return false;
        String founder = lineage.getString("Founder");
        lineages.remove(founder);
        for (String member : List.copyOf(affiliations.getAllKeys())) {
            if (affiliations.getString(member).equals(founder)) affiliations.remove(member);
        }
        setDirty();
        return true;
    }

    private static OneForAllSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        OneForAllSavedData data = new OneForAllSavedData();
        // A missing key reads as an empty compound, so saves without these tags load as no
        // lineages and no affiliations.
        data.lineages = tag.getCompound("Lineages");
        data.affiliations = tag.getCompound("Affiliations");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Lineages", lineages);
        tag.put("Affiliations", affiliations);
        return tag;
    }
}
