package com.jz.jeremistensura.rule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

/**
 * Decimal EP rules: the EP gain correction for kills and the correction of the EP penalty on
 * death.
 */
public final class DecimalEpRuleManager {
    private DecimalEpRuleManager() {
    }

    public static void markSpawnerSpawn(Mob mob, MobSpawnType spawnType) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasGainOverride(ServerPlayer killer, LivingEntity victim) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The factor that the native EP gain of this kill is scaled by.
     */
    public static double gainCorrection(LivingEntity victim, ServerPlayer killer) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void captureDeathBaseEp(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void applyDeathPenaltyCorrection(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
