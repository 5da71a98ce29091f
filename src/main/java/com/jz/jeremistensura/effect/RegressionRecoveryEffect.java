/*
 * A beneficial effect with a fixed colour; the class adds no modifiers or behaviour of its own.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The recovery period after a Regression.
 */
public final class RegressionRecoveryEffect extends MobEffect {
    public RegressionRecoveryEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x7FD4FF);
    }
}
