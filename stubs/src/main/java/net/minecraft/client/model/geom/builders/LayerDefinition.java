// Stand-in for the host's model layer definition, written from this project's callers: a mesh and its texture size.
package net.minecraft.client.model.geom.builders;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

public record LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    public ModelPart bakeRoot() {
        Map<String, ModelPart> parts = new HashMap<>();
        // Each part is baked without cubes or children.
        for (String part : mesh.parts()) parts.put(part, new ModelPart(Map.of()));
        return new ModelPart(parts);
    }
}
