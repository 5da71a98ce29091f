// Stand-in for the host's client setup event, written from this project's callers.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
