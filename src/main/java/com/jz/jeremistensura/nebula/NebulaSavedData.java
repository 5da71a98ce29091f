/*
 * Keeps every Nebula of a server in one SavedData in the overworld's data storage, keyed by id in
 * creation order. Lookups by member or invitee scan all Nebulas. Every method that changes data
 * calls setDirty so the file is rewritten. save and load mirror each other: a list of compounds
 * holding id, name, leader and prestige, member compounds holding a player and a name, and invited
 * compounds holding a player only.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
 * Per-server Nebulas by id: name, leader, Prestige, members (with their names, in joining order)
 * and invited players. A player belongs to at most one Nebula.
 */
public final class NebulaSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_nebulas";
    /**
     * The empty constructor serves a new world, and load serves an existing file.
     */
    private static final Factory<NebulaSavedData> FACTORY = new Factory<>(NebulaSavedData::new, NebulaSavedData::load);
    private final Map<UUID, Nebula> nebulas = new LinkedHashMap<>();

    /**
     * id and name never change; leader, prestige, members and invited are changed in place by the
     * methods below.
     */
    static final class Nebula {
        final UUID id;
        final String name;
        UUID leader;
        int prestige;
        /**
         * Insertion order matters: leave gives the lead to the first key, the longest-standing
         * member.
         */
        final Map<UUID, String> members = new LinkedHashMap<>();
        final Set<UUID> invited = new LinkedHashSet<>();

        Nebula(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static NebulaSavedData get(MinecraftServer server) {
        // Always stored through the overworld, so every dimension shares one instance per server.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    Nebula nebulaOf(UUID player) {
        // Returns the first Nebula listing the player; join does not check other Nebulas itself,
        // so callers enforce the one-Nebula rule.
        for (Nebula nebula : nebulas.values()) if (nebula.members.containsKey(player)) return nebula;
        return null;
    }

    Nebula nebula(UUID id) {
        return nebulas.get(id);
    }

    List<Nebula> invitationsOf(UUID player) {
        List<Nebula> invitations = new ArrayList<>();
        // A player can hold invitations from several Nebulas at once, returned in creation order.
        for (Nebula nebula : nebulas.values()) if (nebula.invited.contains(player)) invitations.add(nebula);
        return invitations;
    }

    Nebula create(String name, UUID founder, String founderName) {
        Nebula nebula = new Nebula(UUID.randomUUID(), name);
        nebulas.put(nebula.id, nebula);
        // The founder joins a Nebula with no leader yet, so join makes them leader.
        join(nebula, founder, founderName);
        return nebula;
    }

    void invite(Nebula nebula, UUID player) {
        nebula.invited.add(player);
        setDirty();
    }

    void join(Nebula nebula, UUID player, String name) {
        // Joining clears only this Nebula's invitation; invitations from other Nebulas stay.
        nebula.invited.remove(player);
        nebula.members.put(player, name);
        // Only the first joiner becomes leader; later joins leave the leader as it is.
        if (nebula.leader == null) nebula.leader = player;
        setDirty();
    }

    /**
     * A leaving leader hands the lead to the longest-standing member; the last member's leaving
     * dissolves the Nebula.
     */
    void leave(UUID player) {
        Nebula nebula = nebulaOf(player);
        // A non-member is ignored and nothing is marked dirty.
        if (nebula == null) return;
        nebula.members.remove(player);
        if (nebula.members.isEmpty()) nebulas.remove(nebula.id);
        else if (player.equals(nebula.leader)) nebula.leader = nebula.members.keySet().iterator().next();
        setDirty();
    }

    void addPrestige(Nebula nebula, int amount) {
        // Plain int addition with no upper bound.
        nebula.prestige += amount;
        setDirty();
    }

    public void forgetDeletedPlayer(UUID id) {
        if (id == null) return;
        // Removes membership first, then the player's pending invitations everywhere, marking
        // dirty only where one was removed.
        leave(id);
        for (Nebula nebula : nebulas.values()) if (nebula.invited.remove(id)) setDirty();
    }

    private static NebulaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaSavedData data = new NebulaSavedData();
        ListTag list = tag.getList("Nebulas", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            Nebula nebula = new Nebula(entry.getUUID("Id"), entry.getString("Name"));
            // Leader is read unconditionally; every stored Nebula has one, since create always
            // adds a leader and leave either replaces the leader or removes the Nebula.
            nebula.leader = entry.getUUID("Leader");
            nebula.prestige = entry.getInt("Prestige");
            ListTag members = entry.getList("Members", Tag.TAG_COMPOUND);
            for (int j = 0; j < members.size(); j++) {
                // Members are restored in list order, so joining order, and with it succession,
                // survives a reload.
                nebula.members.put(members.getCompound(j).getUUID("Player"), members.getCompound(j).getString("Name"));
            }
            ListTag invited = entry.getList("Invited", Tag.TAG_COMPOUND);
            for (int j = 0; j < invited.size(); j++) nebula.invited.add(invited.getCompound(j).getUUID("Player"));
            data.nebulas.put(nebula.id, nebula);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Nebula nebula : nebulas.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", nebula.id);
            entry.putString("Name", nebula.name);
            entry.putUUID("Leader", nebula.leader);
            entry.putInt("Prestige", nebula.prestige);
            ListTag members = new ListTag();
            nebula.members.forEach((id, name) -> {
                CompoundTag member = player(id);
                member.putString("Name", name);
                members.add(member);
            });
            entry.put("Members", members);
            ListTag invited = new ListTag();
            for (UUID id : nebula.invited) invited.add(player(id));
            entry.put("Invited", invited);
            list.add(entry);
        }
        tag.put("Nebulas", list);
        return tag;
    }

    /**
     * Writes the UUID under "Player"; shared by member and invited entries, so load reads both the
     * same way.
     */
    private static CompoundTag player(UUID id) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Player", id);
        return tag;
    }
}
