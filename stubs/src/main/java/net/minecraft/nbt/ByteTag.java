// Stand-in for the host's NBT byte tag, written from this project's callers.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte value) {
        super((byte) TAG_BYTE, value);
    }

    public static ByteTag valueOf(byte value) {
        // Uncached here, unlike the game.
        return new ByteTag(value);
    }
}
