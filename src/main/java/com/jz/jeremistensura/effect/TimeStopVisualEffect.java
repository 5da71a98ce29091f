/*
 * A neutral effect with a fixed colour and no attribute modifiers, so it changes nothing about its
 * holder by itself.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Shown to a player while stopped time holds them; the effect itself only carries the visual.
 */
public final class TimeStopVisualEffect extends MobEffect {
    public TimeStopVisualEffect() {
        super(MobEffectCategory.NEUTRAL, 0x9A9A9A);
    }
}
