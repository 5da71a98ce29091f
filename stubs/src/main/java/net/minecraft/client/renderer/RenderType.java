// Stand-in for the host's render types, written from this project's callers: a name and its texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    /** Coloured, untextured and glowing. */
    public static RenderType lightning() {
        return new RenderType("lightning", null);
    }
}
