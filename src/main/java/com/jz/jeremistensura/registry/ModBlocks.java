package com.jz.jeremistensura.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's blocks through one deferred register on the mod event bus.
 */
public final class ModBlocks {
    private ModBlocks() {
    }

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "jeremis_tensura");

    public static void init(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
