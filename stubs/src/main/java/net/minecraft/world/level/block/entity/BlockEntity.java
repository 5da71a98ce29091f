// Stand-in for the host's block entity, written from this project's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** Data and behaviour attached to one block in a level. */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;

    protected BlockEntity(BlockPos pos) {
        this.worldPosition = pos;
    }

    public BlockPos getBlockPos() { return worldPosition; }
}
