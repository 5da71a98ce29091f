// Stand-in for the host's player inventory, written from this project's callers: 36 main slots (the first 9
// are the hotbar), then 4 armor slots (feet to head), then the offhand slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int MAIN_SIZE = 36;
    public static final int ARMOR_START = 36;
    public static final int OFFHAND_SLOT = 40;
    private final ItemStack[] slots = new ItemStack[41];
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
    public ItemStack getSelected() { return slots[selected]; }

    /** Tells the inventory's viewers that it changed; the stand-in's inventory has none beside the player. */
    public void setChanged() {
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack held : slots) if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) return true;
        return false;
    }

    /** Merges the stack into matching main slots, then empty ones; true when all of it was taken. */
    public boolean add(ItemStack stack) {
        // Minecraft first tops up the selected and offhand slots; this stub merges across main
        // slots only, in index order.
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            ItemStack held = slots[i];
            if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack)) continue;
            int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
            if (moved <= 0) continue;
            held.grow(moved);
            stack.shrink(moved);
        }
        for (int i = 0; i < MAIN_SIZE && !stack.isEmpty(); i++) {
            if (!slots[i].isEmpty()) continue;
            slots[i] = stack.copy();
            stack.setCount(0);
        }
        return stack.isEmpty();
    }
}
