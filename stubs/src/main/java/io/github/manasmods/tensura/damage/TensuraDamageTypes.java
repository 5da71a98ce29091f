// Stand-in for Tensura's damage types, written from this project's callers.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> MAGIC_GENERIC = register("magic_generic");

    private TensuraDamageTypes() {
    }

    /** Damage of the type, dealt and caused by the attacker. */
    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker) {
        return level.damageSources().source(type, attacker, attacker);
    }

    /** Tensura adds its damage types to the host's damage type registry. */
    @SuppressWarnings("unchecked")
    private static ResourceKey<DamageType> register(String id) {
        // Reading a built-in type first creates the registry.
        DamageTypes.GENERIC.location();
        Registry<DamageType> types = (Registry<DamageType>) BuiltInRegistries.REGISTRY.get(Registries.DAMAGE_TYPE.location());
        return Registry.registerForHolder(types, ResourceLocation.fromNamespaceAndPath("tensura", id), new DamageType(id, 0.0F)).key();
    }
}
