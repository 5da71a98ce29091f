// Stand-in for the host's synced value type, written from this project's callers. The stand-in has no client
// connection to encode values for, so a type is only a name.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {
}
