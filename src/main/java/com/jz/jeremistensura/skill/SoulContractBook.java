package com.jz.jeremistensura.skill;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The receipt id carried by Salesman contract books and Soul Tokens, and the contract's pages.
 */
public final class SoulContractBook {
    private static final String RECEIPT = "JeremisSoulReceipt";

    private SoulContractBook() {
    }

    /**
     * The receipt id stamped on the stack, or null when it carries none.
     */
    public static UUID receipt(ItemStack stack) {
        CompoundTag data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.hasUUID(RECEIPT) ? data.getUUID(RECEIPT) : null;
    }

    public static void stamp(ItemStack stack, UUID id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void writeInitialPages(ItemStack book, String readerName) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Moves a receipt kept in the legacy form into the current one. Returns whether the stack
     * changed.
     */
    public static boolean migrateLegacyReceipt(ItemStack stack) {
        throw new UnsupportedOperationException("not written yet");
    }
}
