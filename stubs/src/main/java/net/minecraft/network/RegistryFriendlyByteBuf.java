// Stand-in for the host's packet buffer with registry access, written from this project's callers.
package net.minecraft.network;

/**
 * Holds no registry access, unlike the host's, which is built with one.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
