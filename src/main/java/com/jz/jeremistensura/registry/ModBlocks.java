/*
 * Declares the mod's blocks in one deferred register, among them the Subway portal. Its use
 * handler records the clicked position as an entrance in world data, then hands the player to the
 * Subway scenario manager. init attaches the register to the mod event bus, so the block is
 * created when the block registry fills.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.scenario.SubwayScenarioData;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's blocks through one deferred register on the mod event bus.
 */
public final class ModBlocks {
    private ModBlocks() {
    }

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "jeremis_tensura");

    /**
     * The indestructible gray portal of a Subway entrance: using it records the entrance and enters
     * or leaves Main Scenario #4.
     */
    public static final DeferredHolder<Block, Block> SUBWAY_PORTAL = BLOCKS.register("subway_portal",
            () -> new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)) {
                @Override
                protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
                    // On the client the use reports success and does nothing else, so only the
                    // server records entrances and moves players.
                    if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
                    // The entrance is stored as the position's packed long, and it is recorded
                    // before usePortal runs, so it is already in the data by then.
                    SubwayScenarioData.get(serverPlayer.getServer()).addEntrance(pos.asLong());
                    SubwayScenarioManager.usePortal(serverPlayer, pos);
                    return InteractionResult.SUCCESS;
                }
            });

    public static void init(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
