/*
 * A neutral effect with a fixed colour; the class adds no modifiers, so any luring happens
 * elsewhere.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Witch's Scent of a Return by Death holder, which draws hostile monsters toward them.
 */
public final class WitchScentEffect extends MobEffect {
    public WitchScentEffect() {
        super(MobEffectCategory.NEUTRAL, 0x4B2A5E);
    }
}
