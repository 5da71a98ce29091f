// Stand-in for the host's common setup event, written from this project's callers.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
