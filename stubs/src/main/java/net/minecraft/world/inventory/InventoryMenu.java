// Stand-in for the host's player inventory menu, written from this project's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The menu a player has open when no other is: their own inventory. */
public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        throw new UnsupportedOperationException("The stand-in's inventory has no shift-click moves");
    }

    /**
     * Valid only for its owner here; Minecraft's inventory menu returns true for any player.
     */
    @Override
    public boolean stillValid(Player player) { return player == owner; }
}
