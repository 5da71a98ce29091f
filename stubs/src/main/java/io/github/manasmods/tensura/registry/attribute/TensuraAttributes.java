// Stand-in for Tensura's attributes, written from this project's callers.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 1.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0D, 0.0D, 1.0E9D);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0D, 0.0D, 1024.0D);

    private TensuraAttributes() {
    }

    private static Holder<Attribute> register(String id, double defaultValue, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", id),
                new RangedAttribute("tensura.attribute." + id, defaultValue, min, max));
    }
}
