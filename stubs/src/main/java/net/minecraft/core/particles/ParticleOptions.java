// Stand-in for the host's particle options, written from this project's callers.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
