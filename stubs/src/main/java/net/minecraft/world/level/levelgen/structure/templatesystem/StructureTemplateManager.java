// Stand-in for the host's structure template manager, written from this project's callers.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    public Optional<StructureTemplate> get(ResourceLocation id) {
        throw new UnsupportedOperationException("not written yet");
    }
}
