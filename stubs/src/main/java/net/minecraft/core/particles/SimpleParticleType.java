// Stand-in for the host's plain particle type, written from this project's callers.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
