// Stand-in for the host's chat-filterable text, written from this project's callers.
package net.minecraft.server.network;

import java.util.Optional;

/** A text as written and, when the chat filter changed it, as filtered. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }
}
