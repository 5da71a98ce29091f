// Stand-in for the host's menu type, written from this project's callers.
package net.minecraft.world.inventory;

/** The kind of a menu; a loader that builds menus from a buffer extends it with its factory. */
public class MenuType<T extends AbstractContainerMenu> {
}
