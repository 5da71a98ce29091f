// Stand-in for the host's packet buffer, written from this project's callers.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** A growable byte buffer with separate read and write positions, big-endian as the host's. */
public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    private ByteBuffer reserve(int bytes) {
        if (writerIndex + bytes > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes));
        ByteBuffer out = ByteBuffer.wrap(data, writerIndex, bytes);
        writerIndex += bytes;
        return out;
    }

    private ByteBuffer take(int bytes) {
        if (readerIndex + bytes > writerIndex) {
            throw new IndexOutOfBoundsException("Tried to read " + bytes + " bytes at " + readerIndex + ", but only " + writerIndex + " were written");
        }
        ByteBuffer in = ByteBuffer.wrap(data, readerIndex, bytes);
        readerIndex += bytes;
        return in;
    }

    public FriendlyByteBuf writeBoolean(boolean value) { reserve(1).put((byte) (value ? 1 : 0)); return this; }
    public boolean readBoolean() { return take(1).get() != 0; }
    public FriendlyByteBuf writeInt(int value) { reserve(4).putInt(value); return this; }
    public int readInt() { return take(4).getInt(); }
    public FriendlyByteBuf writeLong(long value) { reserve(8).putLong(value); return this; }
    public long readLong() { return take(8).getLong(); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    /** Seven bits a byte, low bits first; the high bit says another byte follows. */
    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            reserve(1).put((byte) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        reserve(1).put((byte) value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = take(1).get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** Writes the UTF-8 length as a VarInt, then the bytes; a string longer than maxLength characters is refused. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Only characters are counted; the host also refuses text over three UTF-8 bytes per
        // allowed character, and throws Netty's EncoderException rather than
        // IllegalArgumentException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        reserve(bytes.length).put(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        // Failures here are IllegalStateException, where the host throws Netty's DecoderException.
        if (bytes > maxLength * 3) {
            throw new IllegalStateException("The received encoded string is longer than allowed (" + bytes + " > " + maxLength * 3 + ")");
        }
        if (bytes < 0) throw new IllegalStateException("The received encoded string length is less than zero");
        ByteBuffer in = take(bytes);
        String text = new String(in.array(), in.position(), bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string is longer than allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }
}
