// Stand-in for the host's registry access, written from this project's callers.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
