// Stand-in for the host's NBT helpers, written from this project's callers.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** Reads {@code {Name:"ns:id", Properties:{key:"value"}}}. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Block block = blocks.get(ResourceLocation.parse(tag.getString("Name")));
        // The host returns the air block state for an unknown name instead of throwing.
        if (block == null) throw new IllegalArgumentException("Unknown block: " + tag.getString("Name"));
        CompoundTag properties = tag.getCompound("Properties");
        Map<String, String> values = new LinkedHashMap<>();
        properties.getAllKeys().forEach(key -> values.put(key, properties.getString(key)));
        return new BlockState(block, values);
    }
}
