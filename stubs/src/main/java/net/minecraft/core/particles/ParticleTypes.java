// Stand-in for the host's vanilla particle types, written from this project's callers.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType CRIT = new SimpleParticleType("minecraft:crit");

    private ParticleTypes() {
    }
}
