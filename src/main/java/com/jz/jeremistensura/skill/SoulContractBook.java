/*
 * Reads and writes a receipt UUID in an item stack's CUSTOM_DATA component under one fixed key,
 * fills a writable book with the two contract pages, and converts receipts stored as strings into
 * UUID form. stamp is the only writer, and migrateLegacyReceipt reuses it after parsing the
 * string.
 */
package com.jz.jeremistensura.skill;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;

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
        // hasUUID checks for the int-array form that putUUID writes, so a receipt still stored as
        // a string reads as null until it is migrated.
        return data != null && data.hasUUID(RECEIPT) ? data.getUUID(RECEIPT) : null;
    }

    public static void stamp(ItemStack stack, UUID id) {
        CompoundTag data = stack.get(DataComponents.CUSTOM_DATA);
        // Other keys already in CUSTOM_DATA are kept; only the receipt key is added or replaced,
        // and set stores the edited tag back on the stack.
        data = data == null ? new CompoundTag() : data.copy();
        data.putUUID(RECEIPT, id);
        stack.set(DataComponents.CUSTOM_DATA, data);
    }

    public static void writeInitialPages(ItemStack book, String readerName) {
        book.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(List.of(
                Filterable.passThrough("Soul Contract\n\nI, " + readerName + ", give my soul to the Salesman who issued this contract."),
                Filterable.passThrough("My skills may be archived and copied by my Master, and my soul may be staked.\n\nSign this book to seal the contract."))));
    }

    /**
     * Moves a receipt kept in the legacy form into the current one. Returns whether the stack
     * changed. The legacy form kept the receipt as a UUID string.
     */
    public static boolean migrateLegacyReceipt(ItemStack stack) {
        CompoundTag data = stack.get(DataComponents.CUSTOM_DATA);
        // Returns false when the component is missing or the receipt is already in UUID form; a
        // malformed string is caught below and leaves the stack unchanged.
        if (data == null || data.getTagType(RECEIPT) != Tag.TAG_STRING) return false;
        try {
            stamp(stack, UUID.fromString(data.getString(RECEIPT)));
            return true;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }
}
