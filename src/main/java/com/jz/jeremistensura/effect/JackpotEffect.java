/*
 * A beneficial effect with a fixed colour; the class adds no modifiers or behaviour of its own.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The Restless Gambler's Jackpot.
 */
public final class JackpotEffect extends MobEffect {
    public JackpotEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700);
    }
}
