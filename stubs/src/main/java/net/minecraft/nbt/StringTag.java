// Stand-in for the host's NBT string tag, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override
    public Tag copy() { return this; }

    @Override
    public String getAsString() { return value; }

    /**
     * Adds double quotes and escapes nothing; the host's quoting escapes quote and backslash
     * characters inside the text.
     */
    @Override
    public String toString() { return '"' + value + '"'; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }
}
