/*
 * Holds the Player Shop listings and the proceeds waiting for sellers as one SavedData file in the
 * overworld. Callers change both maps only through its methods, which call setDirty so the game
 * writes the file. save and load turn each map into a list of Id/Data entries and back, keeping
 * map order.
 */
package com.jz.jeremistensura.scenario;

import java.util.Collections;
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
 * Per-server Player Shop state, kept in the overworld's data storage: the listings in listing
 * order (Seller, SellerName, Goods, Currency, Price, PriceItem) and the proceeds waiting for
 * sellers who were offline (Coins, EP, Items).
 */
public final class PlayerShopSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_player_shop";
    private static final Factory<PlayerShopSavedData> FACTORY = new Factory<>(PlayerShopSavedData::new, PlayerShopSavedData::load);
    /**
     * Keyed by a random id given at add; insertion order is the listing order and survives the
     * save round trip.
     */
    private final Map<UUID, CompoundTag> listings = new LinkedHashMap<>();
    /**
     * One merged proceeds tag per seller UUID, created by the first deposit.
     */
    private final Map<UUID, CompoundTag> deposits = new LinkedHashMap<>();

    private PlayerShopSavedData() {
    }

    public static PlayerShopSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Map<UUID, CompoundTag> listings() {
        // A read-only live view: it follows later changes, but nothing can be changed through it.
        return Collections.unmodifiableMap(listings);
    }

    public void add(CompoundTag listing) {
        listings.put(UUID.randomUUID(), listing);
        setDirty();
    }

    public void remove(UUID id) {
        if (listings.remove(id) != null) setDirty();
    }

    public CompoundTag deposit(UUID player) {
        // Returns the stored tag itself, or null when nothing waits; takeDeposit is the call that
        // removes it.
        return deposits.get(player);
    }

    /**
     * Adds proceeds to the player's deposit.
     */
    public void deposit(UUID player, CompoundTag proceeds) {
        CompoundTag deposit = deposits.computeIfAbsent(player, id -> new CompoundTag());
        // Amounts add up: 50 Coins waiting plus 30 in the proceeds give 80, and EP adds the same
        // way.
        deposit.putLong("Coins", deposit.getLong("Coins") + proceeds.getLong("Coins"));
        deposit.putDouble("EP", deposit.getDouble("EP") + proceeds.getDouble("EP"));
        ListTag items = deposit.getList("Items", Tag.TAG_COMPOUND);
        // Items are appended, never merged by kind.
        items.addAll(proceeds.getList("Items", Tag.TAG_COMPOUND));
        // Put back because getList gives a new detached list when Items was missing.
        deposit.put("Items", items);
        setDirty();
    }

    public CompoundTag takeDeposit(UUID player) {
        CompoundTag deposit = deposits.remove(player);
        if (deposit != null) setDirty();
        return deposit;
    }

    /**
     * The deleted player's listings and deposit go.
     */
    public void forgetDeletedPlayer(UUID playerId) {
        // Every listing is expected to carry a Seller UUID.
        boolean changed = listings.values().removeIf(listing -> listing.getUUID("Seller").equals(playerId));
        // Marks dirty only when a listing or the deposit was actually removed.
        if (deposits.remove(playerId) != null || changed) setDirty();
    }

    private static PlayerShopSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerShopSavedData data = new PlayerShopSavedData();
        read(tag.getList("Listings", Tag.TAG_COMPOUND), data.listings);
        read(tag.getList("Deposits", Tag.TAG_COMPOUND), data.deposits);
        return data;
    }

    private static void read(ListTag list, Map<UUID, CompoundTag> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without an Id are skipped, and a missing Data reads as an empty compound.
            if (entry.hasUUID("Id")) into.put(entry.getUUID("Id"), entry.getCompound("Data"));
        }
    }

    private static ListTag write(Map<UUID, CompoundTag> values) {
        ListTag list = new ListTag();
        values.forEach((id, data) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            entry.put("Data", data);
            list.add(entry);
        });
        return list;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Listings", write(listings));
        tag.put("Deposits", write(deposits));
        return tag;
    }
}
