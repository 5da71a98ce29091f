/*
 * A plain item with no behaviour beyond the properties it is registered with.
 */
package com.jz.jeremistensura.item;

import net.minecraft.world.item.Item;

/**
 * A Dokkaebi mystery box, one per weapon kind, placed as a Subway station reward.
 */
public final class DokkaebiMysteryBoxItem extends Item {
    public DokkaebiMysteryBoxItem(Item.Properties properties) {
        super(properties);
    }
}
