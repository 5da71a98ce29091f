// Stand-in for the host's custom item data component, written from this project's callers.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** A tag that a mod keeps on an item stack; it is copied in and out, never shared. */
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override
    public boolean equals(Object o) { return o instanceof CustomData other && other.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }
}
