// Stand-in for the host's mob category, written from this project's callers.
package net.minecraft.world.entity;

/**
 * Holds fewer categories than Minecraft's enum.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
