// Stand-in for the host's NBT list tag, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override
    public byte getId() { return TAG_LIST; }

    public int getElementType() { return items.isEmpty() ? TAG_END : items.get(0).getId(); }

    @Override
    public Tag get(int index) { return items.get(index); }

    @Override
    public int size() { return items.size(); }

    @Override
    public Tag set(int index, Tag tag) { return items.set(index, tag); }

    /**
     * Accepts any tag type; the host's list throws UnsupportedOperationException for a tag whose
     * type differs from its elements'.
     */
    @Override
    public void add(int index, Tag tag) { items.add(index, tag); }

    @Override
    public Tag remove(int index) { return items.remove(index); }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= items.size()) return "";
        Tag tag = items.get(index);
        return tag instanceof StringTag ? tag.getAsString() : tag.toString();
    }

    public int getInt(int index) {
        // Takes any numeric tag; the host's getInt, getFloat and getDouble return 0 unless the
        // element is exactly an int, float or double tag.
        return index >= 0 && index < items.size() && items.get(index) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof NumericTag n ? n.getAsFloat() : 0.0F;
    }

    public double getDouble(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof NumericTag n ? n.getAsDouble() : 0.0D;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(items.size());
        for (Tag tag : items) tag.write(out);
    }

    static ListTag readPayload(DataInput in) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) list.items.add(Tag.read(type, in));
        return list;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        items.forEach(tag -> copy.items.add(tag.copy()));
        return copy;
    }

    @Override
    public String toString() { return items.toString(); }
}
