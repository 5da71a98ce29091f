// Stand-in for Tensura's damage types, written from this project's callers.
package io.github.manasmods.tensura.damage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    public static final ResourceKey<DamageType> MAGIC_GENERIC =
            ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "magic_generic"));

    private TensuraDamageTypes() {
    }

    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker) {
        throw new UnsupportedOperationException("not written yet");
    }
}
