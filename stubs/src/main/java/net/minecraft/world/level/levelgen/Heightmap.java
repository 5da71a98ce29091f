// Stand-in for the host's height maps, written from this project's callers.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /**
         * Minecraft has five more height map types.
         */
        MOTION_BLOCKING_NO_LEAVES
    }
}
