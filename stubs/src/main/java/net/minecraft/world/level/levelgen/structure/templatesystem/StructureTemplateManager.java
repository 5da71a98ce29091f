// Stand-in for the host's structure template manager, written from this project's callers.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Loads each template once from data/&lt;namespace&gt;/structure/&lt;path&gt;.nbt on the class path. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> loaded = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return loaded.computeIfAbsent(id, key -> {
            // Only the class path is searched, unlike the host, which also checks the world's
            // generated structure folder first.
            String path = "data/" + key.getNamespace() + "/structure/" + key.getPath() + ".nbt";
            try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
                return in == null ? Optional.empty() : Optional.of(new StructureTemplate(NbtIo.readCompressed(in, NbtAccounter.create(Long.MAX_VALUE))));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read structure " + path, e);
            }
        });
    }
}
