// Stand-in for the host's chest block entity, written from this project's callers.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The 27 slots of a chest. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos) {
        super(pos);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return items.length; }

    @Override
    public ItemStack getItem(int slot) { return items[slot]; }

    /**
     * Stored as given; Minecraft's chest also caps the stack's count at its maximum size.
     */
    @Override
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    @Override
    public void setChanged() {
        // The stand-in's levels keep their block entities in memory, so there is nothing to mark for saving.
    }
}
