// Stand-in for the host's damage type, written from this project's callers.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
