// Stand-in for the host's network packet, written from this project's callers.
package net.minecraft.network.protocol;

/** A packet the server sends to a player's client. */
public interface Packet {
}
