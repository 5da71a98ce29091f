/*
 * Declares the mod's items in one deferred register that init attaches to the mod event bus. Six
 * mystery boxes share the DokkaebiMysteryBoxItem class and differ only by registry name, so
 * anything that tells them apart must go by the item's id or holder. The plain items use vanilla
 * Item, with stack limits set where they differ from the default.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.item.DokkaebiMysteryBoxItem;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.item.SponsorSeveranceSealItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's items through one deferred register on the mod event bus.
 */
public final class ModItems {
    private ModItems() {
    }

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "jeremis_tensura");

    /**
     * Each supplier builds a separate instance, so the six holders are distinct items even though
     * they are built the same way.
     */
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SWORD_MYSTERY_BOX =
            ITEMS.register("sword_mystery_box", () -> new DokkaebiMysteryBoxItem(new Item.Properties()));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> AXE_MYSTERY_BOX =
            ITEMS.register("axe_mystery_box", () -> new DokkaebiMysteryBoxItem(new Item.Properties()));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> PICKAXE_MYSTERY_BOX =
            ITEMS.register("pickaxe_mystery_box", () -> new DokkaebiMysteryBoxItem(new Item.Properties()));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SHOVEL_MYSTERY_BOX =
            ITEMS.register("shovel_mystery_box", () -> new DokkaebiMysteryBoxItem(new Item.Properties()));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> HOE_MYSTERY_BOX =
            ITEMS.register("hoe_mystery_box", () -> new DokkaebiMysteryBoxItem(new Item.Properties()));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SCYTHE_MYSTERY_BOX =
            ITEMS.register("scythe_mystery_box", () -> new DokkaebiMysteryBoxItem(new Item.Properties()));

    public static final DeferredHolder<Item, Item> SUBWAY_FLAG =
            ITEMS.register("subway_flag", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> HIS_SWORD =
            ITEMS.register("his_sword", () -> new Item(new Item.Properties()));
    /**
     * The gavel and the guidebook stack to one and the seal to sixteen; the rest keep the default
     * stack size of 64.
     */
    public static final DeferredHolder<Item, Item> GAVEL =
            ITEMS.register("gavel", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, SponsorSeveranceSealItem> SPONSOR_SEVERANCE_SEAL =
            ITEMS.register("sponsor_severance_seal", () -> new SponsorSeveranceSealItem(new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, Item> SOUL_TOKEN =
            ITEMS.register("soul_token", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, GuidebookItem> GUIDEBOOK =
            ITEMS.register("guidebook", () -> new GuidebookItem(new Item.Properties().stacksTo(1)));

    /**
     * Must be called on the mod event bus during construction; holders such as SWORD_MYSTERY_BOX
     * cannot be resolved until the item registry has been filled.
     */
    public static void init(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
