// Stand-in for the host's registry lookup, written from this project's callers.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
