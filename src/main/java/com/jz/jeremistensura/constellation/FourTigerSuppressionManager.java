/*
 * Checks whether an entity is inside a Four Tiger suppression window, by comparing the stored end
 * tick with the level's current game time. deny reports suppression and tells a player how long is
 * left. blocked is the silent check. addStigmaEffect uses that check to drop Stigma effects on
 * suppressed targets. An entity with no stored tick reads 0 and is never suppressed.
 */
package com.jz.jeremistensura.constellation;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Four Tiger Evil Cutting Sword suppression: a struck player or Constellation cannot summon their
 * Constellation, use Stigmas or receive Constellation support for five seconds. The end of the
 * suppression is the game time kept in the entity's persistent data under SUPPRESSED_UNTIL.
 */
public final class FourTigerSuppressionManager {
    /**
     * The game time until which the entity is suppressed, in its persistent data.
     */
    private static final String SUPPRESSED_UNTIL = "JeremisFourTigerSuppressedUntil";
    /**
     * init only flips this flag, and a second call returns early.
     */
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
        if (!blocked(entity)) return false;
        if (entity instanceof ServerPlayer player) {
            // The remaining ticks are rounded up to whole seconds. 21 ticks gives (21+19)/20 = 2,
            // and 20 ticks gives 1.
            long seconds = (entity.getPersistentData().getLong(SUPPRESSED_UNTIL) - entity.level().getGameTime() + 19L) / 20L;
            player.sendSystemMessage(Component.literal("The Four Tiger Evil Cutting Sword severed your Constellation support for "
                    + seconds + " more seconds.").withStyle(ChatFormatting.RED));
        }
        return true;
    }

    /**
     * Whether the entity is suppressed, without telling anyone.
     */
    public static boolean blocked(LivingEntity entity) {
        // A null entity counts as not suppressed. The end tick is exclusive, so at exactly that
        // game time the suppression is already over.
        return entity != null && entity.getPersistentData().getLong(SUPPRESSED_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Applies a Stigma's effect from source to target unless the target is suppressed.
     */
    public static void addStigmaEffect(ServerPlayer source, LivingEntity target, MobEffectInstance effect) {
        // The source is not checked here. Only the target's suppression decides whether the effect
        // is applied.
        if (!blocked(target)) target.addEffect(effect);
    }
}
