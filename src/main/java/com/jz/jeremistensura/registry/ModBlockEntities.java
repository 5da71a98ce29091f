/*
 * Holds the deferred register for block entity types under the jeremis_tensura namespace, with no
 * entries, and attaches it to the mod event bus in init.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's block entity types through one deferred register on the mod event bus.
 */
public final class ModBlockEntities {
    private ModBlockEntities() {
    }

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "jeremis_tensura");

    /**
     * Must run during mod construction, before the registry events fire.
     */
    public static void init(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
