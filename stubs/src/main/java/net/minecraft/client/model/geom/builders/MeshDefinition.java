// Stand-in for the host's model mesh, written from this project's callers: the names of its parts.
package net.minecraft.client.model.geom.builders;

import java.util.List;

public record MeshDefinition(List<String> parts) {
}
