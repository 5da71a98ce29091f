/*
 * Stores the scenario and request cooldowns for the whole server as SavedData in the overworld's
 * data storage. The getters return whole seconds, or convert them to ticks at 20 per second. A
 * null server always falls back to defaults derived from NpcSponsorManager's tick constants. The
 * setters write the value and mark the data dirty so the world save keeps it. load fills in only
 * the keys a file has.
 */
package com.jz.jeremistensura.npc;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-server NPC Sponsor cooldowns, in seconds. Without a server the defaults apply.
 */
public final class SponsorSettings extends SavedData {
    /**
     * Name of the saved data file in the overworld's data storage.
     */
    private static final String FILE = "jeremis_tensura_sponsor_settings";
    private static final Factory<SponsorSettings> FACTORY = new Factory<>(SponsorSettings::new, SponsorSettings::load);
    /**
     * The tick constants are turned into seconds by integer division, so any remainder below 20
     * ticks is dropped.
     */
    private static final int DEFAULT_SCENARIO_SECONDS = (int) (NpcSponsorManager.DEFAULT_SCENARIO_COOLDOWN / 20L);
    private static final int DEFAULT_REQUEST_SECONDS = (int) (NpcSponsorManager.DEFAULT_REQUEST_COOLDOWN / 20L);
    private int scenarioSeconds = DEFAULT_SCENARIO_SECONDS;
    private int requestSeconds = DEFAULT_REQUEST_SECONDS;

    private static SponsorSettings get(MinecraftServer server) {
        // One shared instance for all dimensions, created with the defaults on first access.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public static int scenarioCooldownSeconds(MinecraftServer server) {
        return server == null ? DEFAULT_SCENARIO_SECONDS : get(server).scenarioSeconds;
    }

    public static long scenarioCooldownTicks(MinecraftServer server) {
        // Multiplying by 20L widens to long before the multiply: 300 seconds gives 6,000 ticks.
        return scenarioCooldownSeconds(server) * 20L;
    }

    public static int requestCooldownSeconds(MinecraftServer server) {
        return server == null ? DEFAULT_REQUEST_SECONDS : get(server).requestSeconds;
    }

    public static long requestCooldownTicks(MinecraftServer server) {
        return requestCooldownSeconds(server) * 20L;
    }

    /**
     * Returns the value stored.
     */
    public static int setScenarioCooldownSeconds(MinecraftServer server, int seconds) {
        // With a null server nothing is stored, but the value is still returned.
        if (server != null) {
            SponsorSettings settings = get(server);
            settings.scenarioSeconds = seconds;
            // Without setDirty the change would not be written at the next save.
            settings.setDirty();
        }
        return seconds;
    }

    public static int setRequestCooldownSeconds(MinecraftServer server, int seconds) {
        if (server != null) {
            SponsorSettings settings = get(server);
            settings.requestSeconds = seconds;
            settings.setDirty();
        }
        return seconds;
    }

    private static SponsorSettings load(CompoundTag tag, HolderLookup.Provider registries) {
        SponsorSettings settings = new SponsorSettings();
        // A missing key keeps its default, so a file with only one key still loads.
        if (tag.contains("ScenarioCooldownSeconds")) settings.scenarioSeconds = tag.getInt("ScenarioCooldownSeconds");
        if (tag.contains("RequestCooldownSeconds")) settings.requestSeconds = tag.getInt("RequestCooldownSeconds");
        return settings;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // These key names must match the ones load reads.
        tag.putInt("ScenarioCooldownSeconds", scenarioSeconds);
        tag.putInt("RequestCooldownSeconds", requestSeconds);
        return tag;
    }
}
