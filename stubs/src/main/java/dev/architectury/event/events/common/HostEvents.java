// Part of the stand-in for Architectury, written from this project's callers: fires an Architectury event
// from the matching host event on the game bus, as Architectury does on NeoForge.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import java.util.function.BiConsumer;
import net.neoforged.neoforge.common.NeoForge;

final class HostEvents {
    private HostEvents() {
    }

    static <E extends net.neoforged.bus.api.Event, T> Event<T> firedBy(Class<E> hostEvent, Event<T> event, BiConsumer<E, T> fire) {
        NeoForge.EVENT_BUS.addListener(hostEvent, host -> fire.accept(host, event.invoker()));
        return event;
    }
}
