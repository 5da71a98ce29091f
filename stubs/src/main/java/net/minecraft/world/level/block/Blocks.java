// Stand-in for the host's vanilla blocks, written from this project's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().air());
    public static final Block EMERALD_BLOCK = register("emerald_block", BlockBehaviour.Properties.of());
    /**
     * A plain block with no block entity here, unlike Minecraft's banner, which keeps one.
     */
    public static final Block WHITE_BANNER = register("white_banner", BlockBehaviour.Properties.of());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of());
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", BlockBehaviour.Properties.of());
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", BlockBehaviour.Properties.of());
    public static final Block STRUCTURE_VOID = register("structure_void", BlockBehaviour.Properties.of());
    public static final Block CHEST = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace("chest"),
            new ChestBlock(BlockBehaviour.Properties.of()));

    private Blocks() {
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), new Block(properties));
    }
}
