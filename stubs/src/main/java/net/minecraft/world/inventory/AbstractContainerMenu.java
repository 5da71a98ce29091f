// Stand-in for the host's container menu, written from this project's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /**
     * A null type is returned as null here, while Minecraft throws for a menu built without one.
     */
    public MenuType<?> getType() { return menuType; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Sends changed slots to the viewing client; the stand-in's clients read the server's menu directly. */
    public void broadcastChanges() {
    }

    /** A click on a menu button; false when the menu has no such button. */
    public boolean clickMenuButton(Player player, int id) { return false; }
}
