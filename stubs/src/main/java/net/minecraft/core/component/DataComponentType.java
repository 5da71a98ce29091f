// Stand-in for the host's data component type, written from this project's callers.
package net.minecraft.core.component;

/** The key of one kind of data an item stack can carry, whose values are of type T. */
public final class DataComponentType<T> {
    DataComponentType() {
    }
}
