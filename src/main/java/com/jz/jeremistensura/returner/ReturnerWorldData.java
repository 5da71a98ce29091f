/*
 * Gives each player UUID a lasting numbered cell on a square spiral of world coordinates, plus a
 * random seed and an optional camp point, and saves all of this with the overworld. allocate hands
 * out the next cell index the first time a player asks, and find rebuilds the cell for later
 * lookups. The nearest-lookup methods scan every stored entry. Four parallel maps are kept in step
 * by player key and written together as one list of compound tags. Each change calls setDirty so
 * the game writes the data on its next save.
 */
package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.ReturnerConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class ReturnerWorldData extends SavedData {
    /**
     * The saved-data file is named after this string inside the overworld's data folder. Renaming
     * it orphans every existing save.
     */
    private static final String FILE = "jeremis_tensura_returner_cells";
    /**
     * The game uses the constructor when no file exists and load when one does. get therefore
     * always returns one instance per server.
     */
    private static final Factory<ReturnerWorldData> FACTORY = new Factory<>(ReturnerWorldData::new, ReturnerWorldData::load);

    /**
     * These maps are LinkedHashMaps, so the save order and the order of scans follow insertion
     * order. A tie in nearestCell or nearestCamp goes to the entry inserted first.
     */
    private final Map<UUID, Integer> cells = new LinkedHashMap<>();
    private final Map<UUID, Long> seeds = new LinkedHashMap<>();
    private final Map<UUID, Integer> campXs = new LinkedHashMap<>();
    private final Map<UUID, Integer> campZs = new LinkedHashMap<>();
    /**
     * The next unused index only ever grows. Forgotten players' indices are never handed out
     * again.
     */
    private int nextCell;

    public record Cell(int index, int centerX, int centerZ, long seed) {
    }

    public record LocatedCell(UUID owner, Cell cell) {
    }

    public record LocatedPoint(UUID owner, int x, int z) {
    }

    /**
     * Storage lives on the overworld, so every dimension shares the same cell table.
     */
    public static ReturnerWorldData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /**
     * Safe to call again for the same player: the stored index is reused, and only a first call
     * consumes nextCell and marks the data dirty.
     */
    public Cell allocate(UUID player) {
        Integer existing = cells.get(player);
        if (existing == null) {
            existing = nextCell++;
            cells.put(player, existing);
            seeds.put(player, cellSeed(player, existing));
            setDirty();
        }
        int index = existing;
        int[] xy = spiral(index);
        // Spacing never drops below 2500 blocks, whatever the config returns. For example, index 2
        // lies at spiral point (1,1), so with spacing 2500 its center is (2500, 2500).
        int spacing = Math.max(2500, ReturnerConfig.cellSpacing());
        long seed = seedFor(player, index);
        return new Cell(index, xy[0] * spacing, xy[1] * spacing, seed);
    }

    /**
     * Returns null for players without a cell. When the seed is missing, seedFor stores a fresh
     * one and marks the data dirty, so even this lookup can change state.
     */
    public Cell find(UUID player) {
        Integer index = cells.get(player);
        if (index == null) {
            return null;
        }
        int[] xy = spiral(index);
        int spacing = Math.max(2500, ReturnerConfig.cellSpacing());
        return new Cell(index, xy[0] * spacing, xy[1] * spacing, seedFor(player, index));
    }

    /**
     * Distances are compared squared to skip the square root, which keeps the same ordering. With
     * no cells the result is null.
     */
    public LocatedCell nearestCell(double x, double z) {
        LocatedCell best = null;
        double bestDistance = Double.MAX_VALUE;
        for (UUID owner : cells.keySet()) {
            Cell cell = find(owner);
            if (cell == null) {
                continue;
            }
            double dx = cell.centerX() - x;
            double dz = cell.centerZ() - z;
            double distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new LocatedCell(owner, cell);
            }
        }
        return best;
    }

    public void setCamp(UUID owner, int x, int z) {
        if (owner == null) {
            return;
        }
        // Writes and marks dirty only when a coordinate actually changes, so repeating the same
        // camp each tick causes no extra saves.
        if (!Integer.valueOf(x).equals(campXs.get(owner)) || !Integer.valueOf(z).equals(campZs.get(owner))) {
            campXs.put(owner, x);
            campZs.put(owner, z);
            setDirty();
        }
    }

    /**
     * A camp counts only if both coordinates are stored; one alone yields null.
     */
    public LocatedPoint camp(UUID owner) {
        Integer x = campXs.get(owner), z = campZs.get(owner);
        return x == null || z == null ? null : new LocatedPoint(owner, x, z);
    }

    /**
     * Walks the X map and skips any owner lacking a Z. With no complete camp the result is null.
     */
    public LocatedPoint nearestCamp(double x, double z) {
        LocatedPoint best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<UUID, Integer> entry : campXs.entrySet()) {
            Integer cz = campZs.get(entry.getKey());
            if (cz == null) {
                continue;
            }
            double dx = entry.getValue() - x;
            double dz = cz - z;
            double distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new LocatedPoint(entry.getKey(), entry.getValue(), cz);
            }
        }
        return best;
    }

    /**
     * Prefers the stored seed, so a seed loaded from disk wins over a recomputed one.
     */
    private long seedFor(UUID player, int index) {
        Long seed = seeds.get(player);
        if (seed != null) {
            return seed;
        }
        long generated = cellSeed(player, index);
        seeds.put(player, generated);
        setDirty();
        return generated;
    }

    /**
     * Mixes the UUID halves with the cell index through xor, multiply and shift steps, so the same
     * player and index always give the same 64-bit seed.
     */
    private static long cellSeed(UUID player, int index) {
        long value = player.getMostSignificantBits() ^ Long.rotateLeft(player.getLeastSignificantBits(), 23)
                ^ 0x9E3779B97F4A7C15L * (index + 1L);
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Maps index 0 to (0,0). Each later ring r holds indices from (2r-1)²  through (2r+1)²-1, and
     * the method walks back from the ring's last index along four sides of length 2r. For example,
     * indices 1 to 8 land on (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1), (0,-1) and (1,-1).
     */
    private static int[] spiral(int index) {
        if (index <= 0) {
            return new int[]{0, 0};
        }
        // Works out the ring from the index. For index 9 this gives ceil((√10−1)/2) = 2, so
        // ringMax is 24 and delta is 15.
        int ring = (int) Math.ceil((Math.sqrt(index + 1.0D) - 1.0D) / 2.0D);
        int side = ring * 2;
        int ringMax = (2 * ring + 1) * (2 * ring + 1) - 1;
        int delta = ringMax - index;
        // Each branch peels off one side of length side. For index 9, delta goes 15, 11, 7, 3, and
        // the last return gives (2,-1).
        if (delta < side) {
            return new int[]{ring - delta, -ring};
        }
        delta -= side;
        if (delta < side) {
            return new int[]{-ring, -ring + delta};
        }
        delta -= side;
        if (delta < side) {
            return new int[]{-ring + delta, ring};
        }
        delta -= side;
        return new int[]{ring, ring - delta};
    }

    /**
     * getInt returns 0 for a missing key, so an empty tag gives nextCell 0. Entries without a
     * Player UUID are skipped, a missing Seed is recomputed, and a camp is restored only when both
     * coordinates are present.
     */
    private static ReturnerWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        ReturnerWorldData data = new ReturnerWorldData();
        data.nextCell = Math.max(0, tag.getInt("NextCell"));
        ListTag list = tag.getList("Cells", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.hasUUID("Player")) {
                continue;
            }
            UUID player = entry.getUUID("Player");
            int index = entry.getInt("Index");
            data.cells.put(player, index);
            data.seeds.put(player, entry.contains("Seed") ? entry.getLong("Seed") : cellSeed(player, index));
            if (entry.contains("CampX") && entry.contains("CampZ")) {
                data.campXs.put(player, entry.getInt("CampX"));
                data.campZs.put(player, entry.getInt("CampZ"));
            }
        }
        return data;
    }

    /**
     * Writes one compound per player with a cell. Camp data is stored inside those entries, so a
     * camp whose owner has no cell is not saved.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("NextCell", nextCell);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Integer> entry : cells.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Player", entry.getKey());
            value.putInt("Index", entry.getValue());
            // getOrDefault evaluates cellSeed every time, but that value is written only when no
            // stored seed exists.
            value.putLong("Seed", seeds.getOrDefault(entry.getKey(), cellSeed(entry.getKey(), entry.getValue())));
            if (campXs.containsKey(entry.getKey()) && campZs.containsKey(entry.getKey())) {
                value.putInt("CampX", campXs.get(entry.getKey()));
                value.putInt("CampZ", campZs.get(entry.getKey()));
            }
            list.add(value);
        }
        tag.put("Cells", list);
        return tag;
    }

    /**
     * Removes the player from all four maps. The data is marked dirty even when the player had no
     * entry.
     */
    public void forgetDeletedPlayer(UUID id) {
        if (id == null) {
            return;
        }
        cells.remove(id);
        seeds.remove(id);
        campXs.remove(id);
        campZs.remove(id);
        setDirty();
    }
}
