/*
 * Builds a harmful status effect whose only behaviour is an optional movement-speed modifier; the
 * constructor attaches it only when slow is non-zero.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A bell status. A non-zero slow scales the holder's movement speed: -1.0 holds the holder in
 * place, -0.55 leaves 45% of its speed.
 */
public final class BellStatusEffect extends MobEffect {
    public BellStatusEffect(int color, double slow) {
        super(MobEffectCategory.HARMFUL, color);
        if (slow != 0.0D) {
            // Each colour gets its own modifier id, with no padding or uppercase, e.g. colour
            // 0x00FF00 gives bell_slow_ff00, so bells of different colours add separate modifiers.
            addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "bell_slow_" + Integer.toHexString(color)),
                    slow, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
    }
}
