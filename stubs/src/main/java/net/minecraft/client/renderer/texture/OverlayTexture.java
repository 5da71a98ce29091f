// Stand-in for the host's overlay texture, written from this project's callers.
package net.minecraft.client.renderer.texture;

/**
 * NO_OVERLAY is zero in this stub, unlike the host's packed non-zero value.
 */
public final class OverlayTexture {
    /** The overlay of an entity that is neither hurt nor flashing. */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
