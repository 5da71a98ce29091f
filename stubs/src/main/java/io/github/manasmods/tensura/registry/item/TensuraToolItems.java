// Stand-in for Tensura's gear items, written from this project's callers: one piece of each material that a
// Sponsor gift can roll.
package io.github.manasmods.tensura.registry.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class TensuraToolItems {
    public static final Item LOW_MAGISTEEL_SWORD = register("low_magisteel_sword");
    public static final Item HIGH_MAGISTEEL_SWORD = register("high_magisteel_sword");
    public static final Item MITHRIL_KATANA = register("mithril_katana");
    public static final Item ORICHALCUM_SPEAR = register("orichalcum_spear");

    private TensuraToolItems() {
    }

    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", id), new Item(new Item.Properties().stacksTo(1)));
    }
}
