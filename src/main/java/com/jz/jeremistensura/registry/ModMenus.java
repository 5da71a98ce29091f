/*
 * Registers one menu type whose client side is built from extra data written when the menu is
 * opened, and attaches the register to the mod event bus in init.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.gui.TensuraListMenu;

import dev.architectury.registry.menu.MenuRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's menu types through one deferred register on the mod event bus.
 */
public final class ModMenus {
    private ModMenus() {
    }

    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "jeremis_tensura");

    /**
     * Extended menu: the client builds the menu from the buffer that TensuraListMenu.open writes.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TensuraListMenu>> TENSURA_LIST_MENU =
            MENUS.register("tensura_list", () -> MenuRegistry.ofExtended(TensuraListMenu::new));

    /**
     * Must be called before the registry events fire; until then TENSURA_LIST_MENU cannot be
     * resolved, so no list menu can open.
     */
    public static void init(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
