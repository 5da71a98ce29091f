package com.jz.jeremistensura.skill;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.LivingEntity;

/**
 * Acceleration authorities as they meet Time Stops. Tiers go Heavenly Acceleration (1), Made in
 * Heaven (2), New Heaven (3); 0 is none.
 */
public final class TemporalAuthorityHelper {
    private TemporalAuthorityHelper() {
    }

    /**
     * Ends the entity's acceleration if its tier is at most maxTier. Returns whether one ended.
     */
    public static boolean cancelAccelerationUpTo(LivingEntity entity, int maxTier) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int activeAccelerationTier(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void sendChat(LivingEntity entity, String message, ChatFormatting color) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static double ep(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
