/*
 * Holds one scenario's state in package-private fields that ScenarioManager sets directly, and
 * turns it into and back from a CompoundTag with save and load. A player's whole list is kept this
 * way.
 */
package com.jz.jeremistensura.scenario;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * One running scenario instance. trackedEntities holds ";"-joined UUIDs. A personal scenario is
 * offered or active; rewards and penalties hold "\n"-joined CustomScenarioOutcomes lines.
 */
public final class Scenario {
    UUID id;
    Type type;
    String objective;
    Difficulty difficulty;
    /**
     * amount is the goal that progress counts toward. Kills and boss-wave gains add to progress,
     * and the scenario clears once progress reaches amount.
     */
    double amount;
    double progress;
    boolean channelScenario;
    UUID sponsor;
    UUID trackedEntity;
    String trackedEntities;
    String name;
    String title;
    boolean offered;
    boolean global;
    /**
     * Both duration and deadline are in ticks. deadline is an absolute game time, set when the
     * scenario becomes active and left at 0 while it is only offered.
     */
    long duration;
    long deadline;
    String rewards;
    String penalties;

    public enum Type {
        ELIMINATION, SURVIVAL
    }

    /** Grades in rising order; level is the rank compared between them. */
    public enum Difficulty {
        F(0), E(1), D(2), C(3), B(4), A(5), S(6), HISTORICAL(7), NARRATIVE(8), MYTHICAL(9);

        /**
         * level is the grade's rank. builtIn scales its numbers from level + 1.
         */
        final int level;

        Difficulty(int level) {
            this.level = level;
        }
    }

    public enum RewardType {
        PERMANENT_ABILITY, TEMP_ABILITY, TEMP_RESISTANCE
    }

    /**
     * The optional UUIDs and trackedEntities are written only when they are set. Every other field
     * is always written.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Name", name);
        tag.putString("Title", title);
        tag.putString("Type", type.name());
        tag.putString("Objective", objective);
        tag.putString("Difficulty", difficulty.name());
        tag.putDouble("Amount", amount);
        tag.putDouble("Progress", progress);
        tag.putBoolean("Offered", offered);
        tag.putBoolean("Global", global);
        tag.putLong("Duration", duration);
        tag.putLong("Deadline", deadline);
        tag.putString("Rewards", rewards);
        tag.putString("Penalties", penalties);
        if (trackedEntity != null) tag.putUUID("TrackedEntity", trackedEntity);
        if (trackedEntities != null) tag.putString("TrackedEntities", trackedEntities);
        if (sponsor != null) tag.putUUID("Sponsor", sponsor);
        return tag;
    }

    /**
     * valueOf throws IllegalArgumentException when a saved Type or Difficulty name matches no
     * constant.
     */
    static Scenario load(CompoundTag tag) {
        Scenario scenario = new Scenario();
        scenario.id = tag.getUUID("Id");
        scenario.name = tag.getString("Name");
        scenario.title = tag.getString("Title");
        scenario.type = Type.valueOf(tag.getString("Type"));
        scenario.objective = tag.getString("Objective");
        scenario.difficulty = Difficulty.valueOf(tag.getString("Difficulty"));
        scenario.amount = tag.getDouble("Amount");
        scenario.progress = tag.getDouble("Progress");
        scenario.offered = tag.getBoolean("Offered");
        scenario.global = tag.getBoolean("Global");
        scenario.duration = tag.getLong("Duration");
        scenario.deadline = tag.getLong("Deadline");
        scenario.rewards = tag.getString("Rewards");
        scenario.penalties = tag.getString("Penalties");
        if (tag.hasUUID("TrackedEntity")) scenario.trackedEntity = tag.getUUID("TrackedEntity");
        // trackedEntities is read as an empty string when the key is absent, so a null saved by
        // save comes back as "".
        scenario.trackedEntities = tag.getString("TrackedEntities");
        if (tag.hasUUID("Sponsor")) scenario.sponsor = tag.getUUID("Sponsor");
        return scenario;
    }
}
