// Stand-in for Architectury's menu registry, written from this project's callers. Opening a menu makes
// the server-side menu the player's open container and hands the buffer to the player's client (the
// console), which builds its own copy of the menu from it, as the game's client does, and shows it.
package dev.architectury.registry.menu;

import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuRegistry {
    private static int containerCounter;

    private MenuRegistry() {
    }

    @FunctionalInterface
    public interface ExtendedMenuTypeFactory<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf);
    }

    public static <T extends AbstractContainerMenu> MenuType<T> ofExtended(ExtendedMenuTypeFactory<T> factory) {
        return new ExtendedMenuType<>(factory);
    }

    public static void openExtendedMenu(ServerPlayer player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> bufWriter) {
        // One counter shared by all players, unlike the game's per-player counter; both wrap from
        // 100 back to 1.
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, player.getInventory(), player);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        bufWriter.accept(buf);
        // Unlike the game, the previous menu is not closed and initMenu is not called.
        player.containerMenu = menu;
        AbstractContainerMenu shown = ((ExtendedMenuType<?>) menu.getType()).factory.create(containerCounter, player.getInventory(), buf);
        host.Console.showMenu(player, shown, provider.getDisplayName());
    }

    private static final class ExtendedMenuType<T extends AbstractContainerMenu> extends MenuType<T> {
        private final ExtendedMenuTypeFactory<T> factory;

        private ExtendedMenuType(ExtendedMenuTypeFactory<T> factory) {
            this.factory = factory;
        }
    }
}
