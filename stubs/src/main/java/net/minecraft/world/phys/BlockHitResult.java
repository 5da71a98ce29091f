// Stand-in for the host's block hit result, written from this project's callers.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** Where a player's click met a block. */
public class BlockHitResult {
    private final BlockPos pos;

    /**
     * Holds only the block position, unlike the host, which also carries the hit point and face.
     */
    public BlockHitResult(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() { return pos; }
}
