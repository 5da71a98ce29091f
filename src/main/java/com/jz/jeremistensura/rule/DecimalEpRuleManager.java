/*
 * Adjusts two EP outcomes by per-world decimal factors kept in a SavedData in the overworld. Mobs
 * that a spawner produced are stamped in their persistent data by markSpawnerSpawn, and on a kill
 * hasGainOverride reads that stamp while gainCorrection gives the factor to scale the native gain
 * by. For deaths, captureDeathBaseEp must run before the native penalty and
 * applyDeathPenaltyCorrection after it, so the loss between the two readings can be rescaled.
 * value and set read and write the factors, but only for the names in DEFAULTS.
 */
package com.jz.jeremistensura.rule;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Decimal EP rules: the EP gain correction for kills and the correction of the EP penalty on
 * death.
 */
public final class DecimalEpRuleManager {
    /** Scales the native EP gained from killing a mob that a spawner spawned. */
    private static final String SPAWNER_KILL_EP_GAIN = "spawnerKillEpGain";
    /** Scales the base max EP that a player loses on death. */
    private static final String DEATH_EP_PENALTY = "deathEpPenalty";
    /** Every decimal rule with its default; 1 leaves the native amount unchanged. */
    private static final Map<String, Double> DEFAULTS = Map.of(SPAWNER_KILL_EP_GAIN, 1.0D, DEATH_EP_PENALTY, 1.0D);
    /**
     * Persistent-data key that marks a spawner-spawned mob; it is kept on the entity itself.
     */
    private static final String SPAWNER_MARK = "JeremisSpawnerSpawn";
    /**
     * Base max EP per player UUID between capture and correction; it is held only in memory, and
     * each entry is consumed by the correction that reads it.
     */
    private static final Map<UUID, Double> DEATH_BASE_EP = new HashMap<>();

    private DecimalEpRuleManager() {
    }

    public static void markSpawnerSpawn(Mob mob, MobSpawnType spawnType) {
        // Any other spawn type leaves the mob unmarked, so its kills keep the native gain.
        if (mob != null && spawnType == MobSpawnType.SPAWNER) mob.getPersistentData().putBoolean(SPAWNER_MARK, true);
    }

    public static boolean hasGainOverride(ServerPlayer killer, LivingEntity victim) {
        // Decided by the victim's spawner mark alone; the killer does not change the answer.
        return victim.getPersistentData().getBoolean(SPAWNER_MARK);
    }

    /**
     * The factor that the native EP gain of this kill is scaled by.
     */
    public static double gainCorrection(LivingEntity victim, ServerPlayer killer) {
        // With no stored value the default 1 applies, which leaves the gain unchanged.
        return Rules.get(killer.getServer()).value(SPAWNER_KILL_EP_GAIN);
    }

    public static void captureDeathBaseEp(ServerPlayer player) {
        DEATH_BASE_EP.put(player.getUUID(), EnergyHelper.getBaseMaxEP(player));
    }

    /**
     * Scales what the death took from the base max EP captured at death: before - lost × rule.
     */
    public static void applyDeathPenaltyCorrection(ServerPlayer player) {
        // Removing the entry means one capture feeds at most one correction; without a capture
        // before is null and the native penalty stands.
        Double before = DEATH_BASE_EP.remove(player.getUUID());
        double after = EnergyHelper.getBaseMaxEP(player);
        // Only a drop is rescaled; an unchanged or risen base max EP is left alone.
        if (before == null || after >= before) return;
        // The loss enters as a negative gain: before 100, after 90 and rule 0.5 give 100 - 10 ×
        // 0.5 = 95, and rule 2 gives 80.
        double target = EpDecimalMath.correctObservedGainTarget(before, after - before,
                Rules.get(player.getServer()).value(DEATH_EP_PENALTY));
        // A non-finite result is dropped, and a target below 0 is stored as 0, e.g. before 100,
        // after 90 and rule 20 give -100, which becomes 0.
        if (Double.isFinite(target)) EnergyHelper.setBaseMaxEP(player, Math.max(0.0D, target));
    }

    /** The rule's value in this world, or null for a name that is no decimal rule. */
    public static Double value(MinecraftServer server, String rule) {
        return DEFAULTS.containsKey(rule) ? Rules.get(server).value(rule) : null;
    }

    /** Sets a known rule; returns false for a name that is no decimal rule. */
    public static boolean set(MinecraftServer server, String rule, double value) {
        if (!DEFAULTS.containsKey(rule)) return false;
        Rules rules = Rules.get(server);
        // The value is stored as given; only the name is checked.
        rules.values.put(rule, value);
        // Without setDirty the change would not be written when the world saves.
        rules.setDirty();
        return true;
    }

    /** The decimal rules of a world, kept in the overworld's data storage under FILE. */
    private static final class Rules extends SavedData {
        private static final String FILE = "jeremis_tensura_decimal_ep_rules";
        private static final Factory<Rules> FACTORY = new Factory<>(Rules::new, Rules::load);
        /**
         * Holds only rules that were set; value falls back to DEFAULTS for the rest, and insertion
         * order carries into the saved tag.
         */
        private final Map<String, Double> values = new LinkedHashMap<>();

        static Rules get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
        }

        double value(String rule) {
            // Every caller passes a name already in DEFAULTS, so either a stored value or its
            // default is found.
            return values.getOrDefault(rule, DEFAULTS.get(rule));
        }

        private static Rules load(CompoundTag tag, HolderLookup.Provider registries) {
            Rules rules = new Rules();
            // Each key of the saved tag becomes a rule entry read as a double.
            for (String rule : tag.getAllKeys()) rules.values.put(rule, tag.getDouble(rule));
            return rules;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            values.forEach(tag::putDouble);
            return tag;
        }
    }
}
