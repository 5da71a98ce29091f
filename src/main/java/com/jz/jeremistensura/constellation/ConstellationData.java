/*
 * Stores a player's Probability balance and Dokkaebi scenario counters inside the PlayerPersisted
 * compound of the player's persistent data. Every accessor goes through persisted(), which creates
 * that compound when it is missing and returns the live tag, so writes land directly in the
 * player's data. Probability is clamped at zero on every write. Dokkaebi progress is a nested
 * compound that a reset deletes as a whole.
 */
package com.jz.jeremistensura.constellation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Star Stream standing: Probability, the Star Stream currency, and the Dokkaebi
 * progress that a Character Reset clears.
 */
public final class ConstellationData {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PROBABILITY = "JeremisProbability";
    private static final String DOKKAEBI_PROGRESS = "JeremisDokkaebiProgress";

    private ConstellationData() {
    }

    public static double probability(ServerPlayer player) {
        // A player who never had a value reads 0.
        return persisted(player).getDouble(PROBABILITY);
    }

    /**
     * Probability never goes below zero.
     */
    public static void setProbability(ServerPlayer player, double probability) {
        persisted(player).putDouble(PROBABILITY, Math.max(0.0D, probability));
    }

    public static void addProbability(ServerPlayer player, double amount) {
        // The sum goes through the zero clamp. Adding −30 to a balance of 20 stores 0, not −10.
        setProbability(player, probability(player) + amount);
    }

    /** A scenario the Dokkaebi hosted ended: its Hosted or Failed counter grows by one. */
    public static void recordHostedScenario(ServerPlayer dokkaebi, boolean success) {
        // When the key is absent, getCompound returns a new empty compound that is not attached to
        // anything. The put below stores it, so the first recorded scenario is not lost.
        CompoundTag progress = persisted(dokkaebi).getCompound(DOKKAEBI_PROGRESS);
        // A missing counter reads 0, so the first success stores Hosted = 1.
        progress.putInt(success ? "Hosted" : "Failed", progress.getInt(success ? "Hosted" : "Failed") + 1);
        persisted(dokkaebi).put(DOKKAEBI_PROGRESS, progress);
    }

    public static CompoundTag dokkaebiProgress(ServerPlayer dokkaebi) {
        // When nothing has been recorded, the returned compound is a fresh empty one, and changes
        // to it are not stored.
        return persisted(dokkaebi).getCompound(DOKKAEBI_PROGRESS);
    }

    /** Clears the hosted and failed Dokkaebi scenario counters and the raw-chicken progress. */
    public static void resetDokkaebiProgress(ServerPlayer player) {
        persisted(player).remove(DOKKAEBI_PROGRESS);
    }

    /**
     * The live PlayerPersisted compound, so a caller holding it across this write keeps the value.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The type is checked as well, so a value under PlayerPersisted that is not a compound is
        // replaced with an empty compound.
        if (!root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }
}
