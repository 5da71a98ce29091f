/*
 * Clears a player's Transcendence record on a Character Reset by removing one entry from the
 * PlayerPersisted compound.
 */
package com.jz.jeremistensura.race;

import net.minecraft.server.level.ServerPlayer;

/**
 * The seven stages of Transcendence and the authority level they grant, kept under
 * PlayerPersisted in TRANSCENDENCE with the naming claim.
 */
public final class TranscendenceManager {
    private static final String TRANSCENDENCE = "JeremisTranscendence";

    private TranscendenceManager() {
    }

    /** A Character Reset erases the stage, the authority and the naming claim. */
    public static void onCharacterReset(ServerPlayer player) {
        // When PlayerPersisted is absent, getCompound returns a fresh empty tag, so the removal
        // does nothing.
        player.getPersistentData().getCompound("PlayerPersisted").remove(TRANSCENDENCE);
    }
}
