// Stand-in for the host's block entity type, written from this project's callers.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
