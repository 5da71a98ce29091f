// Stand-in for the host's structure template, written from this project's callers.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks of a structure file: a palette of block names and, per block, its position and palette index. Placing it
 * sets each block at the position plus its offset; a block with a block entity gets a fresh one from the level.
 */
public class StructureTemplate {
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();

    StructureTemplate(CompoundTag tag) {
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            Block type = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(palette.getCompound(block.getInt("state")).getString("Name")));
            if (type == null) continue;
            positions.add(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)));
            // Only the block's default state is kept, so palette properties such as facing are
            // dropped, unlike the host, which reads the full state.
            states.add(type.defaultBlockState());
        }
    }

    /** False, as the host answers, for a template with no blocks. */
    public boolean placeInWorld(ServerLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (positions.isEmpty()) return false;
        // The pivot, settings and random are ignored here, so no rotation or mirror is applied,
        // unlike the host.
        for (int i = 0; i < positions.size(); i++) level.setBlock(pos.offset(positions.get(i)), states.get(i), flags);
        return true;
    }
}
