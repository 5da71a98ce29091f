/*
 * A harmful effect with a fixed colour; the class adds no modifiers or behaviour of its own.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Domain Burnout, suffered by a caster after any Domain ends.
 */
public final class DomainBurnoutEffect extends MobEffect {
    public DomainBurnoutEffect() {
        super(MobEffectCategory.HARMFUL, 0x5C1A1A);
    }
}
