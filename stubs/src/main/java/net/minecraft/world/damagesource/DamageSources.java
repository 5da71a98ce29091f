// Stand-in for the host's damage source factory, written from this project's callers.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> key, Entity causingEntity, Entity directEntity) {
        return new DamageSource(DamageTypes.REGISTRY.getHolder(key.location())
                .orElseThrow(() -> new IllegalStateException("Missing damage type " + key.location())), directEntity, causingEntity);
    }

    /**
     * Builds a new source on each call, where the game returns one source cached in its damage
     * sources object.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC, null, null); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL, null, null); }
    public DamageSource magic() { return source(DamageTypes.MAGIC, null, null); }
    public DamageSource playerAttack(Player attacker) { return source(DamageTypes.PLAYER_ATTACK, attacker, attacker); }
    public DamageSource mobAttack(LivingEntity attacker) { return source(DamageTypes.MOB_ATTACK, attacker, attacker); }
}
