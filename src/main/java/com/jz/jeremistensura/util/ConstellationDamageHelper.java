package com.jz.jeremistensura.util;

import net.minecraft.world.entity.LivingEntity;

/**
 * Damage dealt by constellation bodies.
 */
public final class ConstellationDamageHelper {
    private ConstellationDamageHelper() {
    }

    public static void deal(LivingEntity attacker, LivingEntity target, float amount, boolean constellationAttack) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Runs every tick on both sides.
     */
    public static void tickBossRegeneration(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
