// Stand-in for the host's book-and-quill pages component, written from this project's callers.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
}
