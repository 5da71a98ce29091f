// Stand-in for the host's "neutral until provoked" mob marker, written from this project's callers.
package net.minecraft.world.entity;

/**
 * Declares none of Minecraft's anger methods.
 */
public interface NeutralMob {
}
