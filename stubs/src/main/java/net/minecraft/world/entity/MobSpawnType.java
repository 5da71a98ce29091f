// Stand-in for the host's reason a mob was spawned, written from this project's callers.
package net.minecraft.world.entity;

/**
 * Lists fewer spawn reasons than Minecraft's enum.
 */
public enum MobSpawnType {
    NATURAL,
    SPAWNER,
    EVENT,
    COMMAND
}
