// Stand-in for the host's registry lookup, written from this project's callers.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    interface Provider {
        /** The registry under this key; the stand-in serves the built-in ones. */
        @SuppressWarnings("unchecked")
        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
            // Data-driven keys like damage_type always throw here, unlike in the game.
            if (registry == null) throw new IllegalStateException("Missing registry: " + key.location());
            return (Registry<T>) registry;
        }
    }
}
