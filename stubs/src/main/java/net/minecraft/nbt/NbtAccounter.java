// Stand-in for the host's NBT read quota, written from this project's callers.
package net.minecraft.nbt;

import java.io.IOException;

/** Counts the bytes read and fails once a read goes past the quota. */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /**
     * The host throws a runtime exception here and charges estimated memory per tag, not stream
     * bytes.
     */
    void accountBytes(long bytes) throws IOException {
        usage += bytes;
        if (usage > quota) throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
