// Stand-in for Architectury's event, written from this project's callers: a list of listeners and an
// invoker that calls them.
package dev.architectury.event;

/**
 * Lacks Architectury's unregister, isRegistered and clearListeners.
 */
public interface Event<T> {
    T invoker();

    void register(T listener);
}
