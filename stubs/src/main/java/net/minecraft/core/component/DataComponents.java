// Stand-in for the host's data component types, written from this project's callers.
package net.minecraft.core.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.WritableBookContent;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>();
    /** Enchantment id to level. */
    public static final DataComponentType<CompoundTag> ENCHANTMENTS = new DataComponentType<>();
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new DataComponentType<>();
    /** A mod's own data on the stack. */
    public static final DataComponentType<CompoundTag> CUSTOM_DATA = new DataComponentType<>();
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = new DataComponentType<>();

    private DataComponents() {
    }
}
