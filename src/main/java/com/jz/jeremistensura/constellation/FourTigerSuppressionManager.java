package com.jz.jeremistensura.constellation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Four Tiger Evil Cutting Sword suppression: a struck player or Constellation cannot summon their
 * Constellation, use Stigmas or receive Constellation support for five seconds.
 */
public final class FourTigerSuppressionManager {
    private static boolean initialized;

    private FourTigerSuppressionManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
    }

    /**
     * Whether the entity is suppressed; the player is told why the action was refused.
     */
    public static boolean deny(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether the entity is suppressed, without telling anyone.
     */
    public static boolean blocked(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Applies a Stigma's effect from source to target unless the target is suppressed.
     */
    public static void addStigmaEffect(ServerPlayer source, LivingEntity target, MobEffectInstance effect) {
        throw new UnsupportedOperationException("not written yet");
    }
}
