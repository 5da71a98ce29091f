/*
 * A plain effect whose category and colour are both supplied by the caller, so one class serves
 * several registered statuses.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A status mark of the court and possession skills; category and colour come from the registry.
 */
public final class JudicialStatusEffect extends MobEffect {
    public JudicialStatusEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
