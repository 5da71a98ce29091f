// Stand-in for the host's interaction outcome, written from this project's callers.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS
}
