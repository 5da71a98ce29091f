// Stand-in for the host's registry, written from this project's callers.
package net.minecraft.core;

public interface Registry<T> {
}
