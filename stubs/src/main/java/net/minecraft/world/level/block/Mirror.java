// Stand-in for the host's structure mirror, written from this project's callers.
package net.minecraft.world.level.block;

public enum Mirror {
    /**
     * Minecraft also has left-right and front-back mirrors.
     */
    NONE
}
