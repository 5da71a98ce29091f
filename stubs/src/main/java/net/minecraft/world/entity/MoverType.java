// Stand-in for the host's cause of an entity move, written from this project's callers.
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's piston and shulker movers.
 */
public enum MoverType {
    SELF,
    PLAYER
}
