// Stand-in for the host's marker of events that fire on a mod's own event bus, written from this project's callers.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
