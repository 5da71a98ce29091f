/*
 * Keeps two server-wide Paid Service values, a started flag and a tick counter, in the overworld's
 * saved-data storage. Callers fetch the instance with get, start the service once and add elapsed
 * ticks with advance. Each change marks the data dirty so it is written with the world.
 */
package com.jz.jeremistensura.starstream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server Paid Service state: whether it has begun, and how far the automatic countdown has
 * run.
 */
public final class PaidServiceData extends SavedData {
    private static final String FILE = "jeremis_tensura_paid_service";
    private static final Factory<PaidServiceData> FACTORY = new Factory<>(PaidServiceData::new, PaidServiceData::load);
    private boolean active;
    private long enabledCountdownTicks;

    public static PaidServiceData get(MinecraftServer server) {
        // On first use, computeIfAbsent loads the saved file or builds a fresh instance that is
        // inactive with a zero counter.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public boolean active() {
        return active;
    }

    public long enabledCountdownTicks() {
        return enabledCountdownTicks;
    }

    /**
     * The ticks are added as given; nothing here resets the counter.
     */
    public void advance(long ticks) {
        enabledCountdownTicks += ticks;
        setDirty();
    }

    /**
     * Returns false when the service had already begun.
     */
    public boolean start() {
        if (active) return false;
        active = true;
        setDirty();
        return true;
    }

    private static PaidServiceData load(CompoundTag tag, HolderLookup.Provider registries) {
        PaidServiceData data = new PaidServiceData();
        // Missing keys read as false and 0, so a save without them loads as not begun.
        data.active = tag.getBoolean("Active");
        data.enabledCountdownTicks = tag.getLong("EnabledCountdownTicks");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Active", active);
        tag.putLong("EnabledCountdownTicks", enabledCountdownTicks);
        return tag;
    }
}
