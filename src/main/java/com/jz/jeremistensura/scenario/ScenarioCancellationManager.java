/*
 * Keeps, in a player's persistent data, the id of the Subway run they died in, and checks it
 * against the current run.
 */
package com.jz.jeremistensura.scenario;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A participant who dies in a Subway run is locked out of it until that run ends; the run is kept
 * under PlayerPersisted, so the lock outlives the respawn.
 */
public final class ScenarioCancellationManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String SUBWAY_DEATH_LOCKED = "SubwayDeathLocked";

    private ScenarioCancellationManager() {
    }

    /**
     * With no current run id the player is never locked. A lock left over from an earlier run does
     * not match a new id.
     */
    public static boolean isSubwayDeathLocked(ServerPlayer player, SubwayScenarioData data) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        return data.runId() != null && persisted.hasUUID(SUBWAY_DEATH_LOCKED)
                && data.runId().equals(persisted.getUUID(SUBWAY_DEATH_LOCKED));
    }

    /**
     * The lock lasts for the whole run, whatever phase the death fell in, so the phase end is not
     * kept.
     */
    public static void markSubwayDeath(ServerPlayer player, UUID runId, long phaseEnds) {
        if (runId == null) return;
        // The copy is changed and then put back under the key, which stores it even when no
        // PlayerPersisted compound existed yet. Other entries in that compound are kept.
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED).copy();
        persisted.putUUID(SUBWAY_DEATH_LOCKED, runId);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }
}
