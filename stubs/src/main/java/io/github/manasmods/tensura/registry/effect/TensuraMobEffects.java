// Stand-in for Tensura's status effects, written from this project's callers.
package io.github.manasmods.tensura.registry.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    public static final MobEffect MAGICULE_POISON = register("magicule_poison", MobEffectCategory.HARMFUL, 0x6A2C8E);
    public static final MobEffect INSANITY = register("insanity", MobEffectCategory.HARMFUL, 0x3B0F4A);
    public static final MobEffect MAGICULE_REGENERATION = register("magicule_regeneration", MobEffectCategory.BENEFICIAL, 0x4FA8E0);

    private TensuraMobEffects() {
    }

    /** The registry holder of one of these effects. */
    public static Holder<MobEffect> getReference(MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(BuiltInRegistries.MOB_EFFECT.getKey(effect)).orElseThrow();
    }

    private static MobEffect register(String id, MobEffectCategory category, int color) {
        return Registry.register(BuiltInRegistries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("tensura", id),
                new MobEffect(category, color) {
                });
    }
}
