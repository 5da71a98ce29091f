/*
 * Persistent world-level state for a subway scenario, kept in the overworld's data storage under
 * one file name; get loads it or creates it. It holds the run id, phase and deadline, the entrance
 * origins, per-station and per-player state, the claimed king titles and the marker respawn ticks.
 * Its own mutators call setDirty so the game writes the data. stations() and players() return live
 * maps, so callers who edit entries directly must call changed(). load checks station numbers
 * through SubwayStationTargeting and marks the data dirty when it has to correct them, and save
 * writes the same keys back.
 */
package com.jz.jeremistensura.scenario;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SubwayScenarioData extends SavedData {
    /**
     * The storage key of the saved file. Changing it leaves existing worlds' data unread.
     */
    private static final String FILE = "jeremis_tensura_subway_scenario";
    /**
     * Pairs the no-arg constructor, used when no file exists, with load, used to rebuild from a
     * saved tag.
     */
    private static final Factory<SubwayScenarioData> FACTORY = new Factory<>(SubwayScenarioData::new, SubwayScenarioData::load);
    private boolean subwayGenerated;
    private boolean lootInitialized;
    private UUID runId;
    /**
     * "idle" and "complete" are the phases that make begin start a new run id.
     */
    private String phase = "idle";
    private long phaseEnds;
    /**
     * Linked collections keep insertion order, so save writes entries in the order they were
     * added. The set also drops duplicate origins.
     */
    private final Set<Long> entranceOrigins = new LinkedHashSet<>();
    private final Map<Integer, StationState> stations = new LinkedHashMap<>();
    private final Map<UUID, PlayerState> players = new LinkedHashMap<>();
    private final Set<String> claimedKingTitles = new LinkedHashSet<>();
    /**
     * Maps a marker name to a respawn tick. An absent marker reads as 0.
     */
    private final Map<String, Long> markerRespawns = new LinkedHashMap<>();

    /**
     * Always stored on the overworld whatever dimension the caller is in. computeIfAbsent returns
     * the cached instance, so every caller shares one object.
     */
    public static SubwayScenarioData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public boolean subwayGenerated() { return subwayGenerated; }
    public void setSubwayGenerated(boolean value) { subwayGenerated = value; setDirty(); }
    public boolean lootInitialized() { return lootInitialized; }
    public void setLootInitialized(boolean value) { lootInitialized = value; setDirty(); }
    public UUID runId() { return runId; }
    public String phase() { return phase; }
    public long phaseEnds() { return phaseEnds; }
    /**
     * Returns an immutable copy. Changes must go through addEntrance so the data is marked dirty.
     */
    public Set<Long> entranceOrigins() { return Set.copyOf(entranceOrigins); }
    /**
     * A live map: changing StationState fields does not mark the data dirty, so callers must call
     * changed().
     */
    public Map<Integer, StationState> stations() { return stations; }
    public Map<UUID, PlayerState> players() { return players; }
    public Set<String> claimedKingTitles() { return Set.copyOf(claimedKingTitles); }
    /**
     * Marks dirty only when the origin is new; a duplicate is ignored.
     */
    public void addEntrance(long origin) { if (entranceOrigins.add(origin)) setDirty(); }
    /**
     * A null phase becomes "idle" and a negative deadline becomes 0. Example: begin("prep", -5)
     * from idle makes a new runId with phase "prep" and phaseEnds 0. A second begin while in
     * "prep" keeps that runId.
     */
    public void begin(String nextPhase, long ends) {
        // Starting from an idle or completed scenario always begins a fresh run.
        if (runId == null || "idle".equals(phase) || "complete".equals(phase))
            runId = UUID.randomUUID();
        phase = nextPhase == null ? "idle" : nextPhase;
        phaseEnds = Math.max(0L, ends);
        setDirty();
    }
    /**
     * Clears only run state. subwayGenerated, lootInitialized and entranceOrigins survive, so the
     * built subway and its loot setup are not redone.
     */
    public void resetRun() {
        runId = null;
        phase = "idle";
        phaseEnds = 0L;
        stations.clear();
        players.clear();
        claimedKingTitles.clear();
        markerRespawns.clear();
        setDirty();
    }
    /**
     * Accepts only station numbers 1 through 6 and throws otherwise. A new entry owns itself and
     * has no target. The data is marked dirty even on a plain lookup, because the caller is
     * expected to change the returned state.
     */
    public StationState station(int number) {
        if (!SubwayStationTargeting.validStation(number))
            throw new IllegalArgumentException("Invalid Subway station number: " + number);
        StationState state = stations.computeIfAbsent(number, key -> {
            StationState created = new StationState();
            created.number = key;
            created.ownerStation = key;
            created.targetStation = SubwayStationTargeting.NO_TARGET;
            return created;
        });
        setDirty();
        return state;
    }
    /**
     * The station argument is used only when creating an entry or repairing a bad one. Example: a
     * player stored at 4 and fetched with 2 stays at 4. An out-of-range argument falls back to
     * floorMod(uuid hash, 6) + 1.
     */
    public PlayerState player(UUID id, int station) {
        int safeStation = SubwayStationTargeting.validPlayerStationOrFallback(id, station);
        PlayerState state = players.computeIfAbsent(id, key -> {
            PlayerState created = new PlayerState();
            created.player = key;
            created.station = safeStation;
            return created;
        });
        // Repair an existing entry whose station is out of range.
        if (!SubwayStationTargeting.validStation(state.station)) state.station = safeStation;
        setDirty();
        return state;
    }
    public void changed() { setDirty(); }
    /**
     * Rejects null or blank titles. A title already claimed returns false without marking the data
     * dirty.
     */
    public boolean claimKingTitle(String title) {
        if (title == null || title.isBlank() || !claimedKingTitles.add(title)) return false;
        setDirty();
        return true;
    }
    public long markerRespawn(String marker) { return markerRespawns.getOrDefault(marker, 0L); }
    /**
     * A negative tick is stored as 0.
     */
    public void markerRespawn(String marker, long tick) { markerRespawns.put(marker, Math.max(0L, tick)); setDirty(); }

    /**
     * Missing keys read as the tag defaults (false, 0 or empty), and a missing "Run" leaves runId
     * null.
     */
    private static SubwayScenarioData load(CompoundTag tag, HolderLookup.Provider registries) {
        SubwayScenarioData data = new SubwayScenarioData();
        data.subwayGenerated = tag.getBoolean("SubwayGenerated");
        data.lootInitialized = tag.getBoolean("LootInitialized");
        data.runId = tag.hasUUID("Run") ? tag.getUUID("Run") : null;
        // Persisted station numbers are validated below; out-of-range entries are
        // dropped or repaired and the data is marked dirty so the fix is saved.
        data.phase = tag.contains("Phase", Tag.TAG_STRING) ? tag.getString("Phase") : "idle";
        data.phaseEnds = tag.getLong("PhaseEnds");
        for (long value : tag.getLongArray("EntranceOrigins")) data.entranceOrigins.add(value);
        // Set when a kept entry loaded differently from its raw tag or when a station is dropped.
        boolean repairedOldStationIds = false;
        ListTag stations = tag.getList("Stations", Tag.TAG_COMPOUND);
        for (int i = 0; i < stations.size(); i++) {
            CompoundTag raw = stations.getCompound(i);
            StationState state = StationState.load(raw);
            if (SubwayStationTargeting.validStation(state.number)) {
                data.stations.put(state.number, state);
                // StationState.load replaces a bad owner with the station's number and a bad
                // target with NO_TARGET. Comparing with the raw ints detects this; e.g. a stored
                // Target of 9 loads as -1 and sets the flag.
                if (state.targetStation != raw.getInt("Target")
                        || state.ownerStation != raw.getInt("Owner")) repairedOldStationIds = true;
            } else {
                // A station whose own number is out of range is dropped entirely.
                repairedOldStationIds = true;
            }
        }
        ListTag players = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag rawPlayer = players.getCompound(i);
            PlayerState state = PlayerState.load(rawPlayer);
            // Entries without a player UUID load as null and are skipped without setting the flag.
            if (state != null) {
                data.players.put(state.player, state);
                // PlayerState.load applied the UUID-based fallback, so a difference here means the
                // station was repaired.
                if (state.station != rawPlayer.getInt("Station")) repairedOldStationIds = true;
            }
        }
        if (repairedOldStationIds) data.setDirty();
        ListTag titles = tag.getList("ClaimedKingTitles", Tag.TAG_STRING);
        for (int i = 0; i < titles.size(); i++) data.claimedKingTitles.add(titles.getString(i));
        CompoundTag markers = tag.getCompound("MarkerRespawns");
        // Each key in the compound is one marker name, read back as its respawn tick.
        for (String key : markers.getAllKeys()) data.markerRespawns.put(key, markers.getLong(key));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("SubwayGenerated", subwayGenerated);
        tag.putBoolean("LootInitialized", lootInitialized);
        if (runId != null) tag.putUUID("Run", runId);
        tag.putString("Phase", phase);
        tag.putLong("PhaseEnds", phaseEnds);
        // The set is turned into a primitive long array in insertion order.
        tag.putLongArray("EntranceOrigins", entranceOrigins.stream().mapToLong(Long::longValue).toArray());
        ListTag stationList = new ListTag();
        stations.values().forEach(value -> stationList.add(value.save()));
        tag.put("Stations", stationList);
        ListTag playerList = new ListTag();
        players.values().forEach(value -> playerList.add(value.save()));
        tag.put("Players", playerList);
        ListTag titleList = new ListTag();
        claimedKingTitles.forEach(value -> titleList.add(StringTag.valueOf(value)));
        tag.put("ClaimedKingTitles", titleList);
        CompoundTag markers = new CompoundTag();
        markerRespawns.forEach(markers::putLong);
        tag.put("MarkerRespawns", markers);
        return tag;
    }

    /** Removes a deleted player's state and clears them from any station roles. */
    public void forgetDeletedPlayer(UUID id) {
        if (id == null) return;
        players.remove(id);
        for (StationState station : stations.values()) {
            if (id.equals(station.representative)) station.representative = null;
            if (id.equals(station.flagHolder)) station.flagHolder = null;
        }
        // Marks dirty even when the id had no entries.
        setDirty();
    }

    /**
     * Per-station state keyed by number. The fields are public and mutated directly, so callers
     * must call changed() afterwards.
     */
    public static final class StationState {
        public int number;
        public int ownerStation;
        public int targetStation = SubwayStationTargeting.NO_TARGET;
        public UUID representative;
        public boolean representativeNpc;
        public UUID flagHolder;
        public boolean flagHolderNpc;
        public long flagHoldStarted;
        public boolean npcRosterInitialized;
        /**
         * UUID keys are written only when set, matching the hasUUID checks in load.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Number", number);
            tag.putInt("Owner", ownerStation);
            tag.putInt("Target", targetStation);
            if (representative != null) tag.putUUID("Representative", representative);
            tag.putBoolean("RepresentativeNpc", representativeNpc);
            if (flagHolder != null) tag.putUUID("FlagHolder", flagHolder);
            tag.putBoolean("FlagHolderNpc", flagHolderNpc);
            tag.putLong("FlagHoldStarted", flagHoldStarted);
            tag.putBoolean("NpcRosterInitialized", npcRosterInitialized);
            return tag;
        }
        private static StationState load(CompoundTag tag) {
            StationState state = new StationState();
            state.number = tag.getInt("Number");
            state.ownerStation = tag.getInt("Owner");
            // An owner outside 1 through 6 falls back to the station's own number.
            if (!SubwayStationTargeting.validStation(state.ownerStation)) state.ownerStation = state.number;
            state.targetStation = SubwayStationTargeting.validTargetOrNone(tag.getInt("Target"));
            state.representative = tag.hasUUID("Representative") ? tag.getUUID("Representative") : null;
            state.representativeNpc = tag.getBoolean("RepresentativeNpc");
            state.flagHolder = tag.hasUUID("FlagHolder") ? tag.getUUID("FlagHolder") : null;
            state.flagHolderNpc = tag.getBoolean("FlagHolderNpc");
            state.flagHoldStarted = tag.getLong("FlagHoldStarted");
            state.npcRosterInitialized = tag.getBoolean("NpcRosterInitialized");
            return state;
        }
    }

    /**
     * Per-player progress. Its fields are public and must be followed by changed() when edited
     * directly.
     */
    public static final class PlayerState {
        public UUID player;
        public int station;
        public int kills;
        public int captures;
        public long lastCaptureTick;
        public boolean kingsRoadComplete;
        public String kingTitle = "";
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", player);
            tag.putInt("Station", station);
            tag.putInt("Kills", kills);
            tag.putInt("Captures", captures);
            tag.putLong("LastCapture", lastCaptureTick);
            tag.putBoolean("KingsRoadComplete", kingsRoadComplete);
            // A null title is written as "", which is also what load reads back when the key is
            // missing.
            tag.putString("KingTitle", kingTitle == null ? "" : kingTitle);
            return tag;
        }
        private static PlayerState load(CompoundTag tag) {
            // A null return tells SubwayScenarioData.load to skip this entry.
            if (!tag.hasUUID("Player")) return null;
            PlayerState state = new PlayerState();
            state.player = tag.getUUID("Player");
            state.station = tag.getInt("Station");
            // An invalid stored station is replaced by the same UUID-derived station that player()
            // would use.
            state.station = SubwayStationTargeting.validPlayerStationOrFallback(state.player, state.station);
            state.kills = tag.getInt("Kills");
            state.captures = tag.getInt("Captures");
            state.lastCaptureTick = tag.getLong("LastCapture");
            state.kingsRoadComplete = tag.getBoolean("KingsRoadComplete");
            state.kingTitle = tag.getString("KingTitle");
            return state;
        }
    }
}
