// Stand-in for the host's structure rotation, written from this project's callers.
package net.minecraft.world.level.block;

public enum Rotation {
    /**
     * Minecraft also has three quarter-turn rotations.
     */
    NONE
}
