/*
 * Registers /jeremistensura nebula, its menu subcommand and a top-level /nebula, all with no
 * permission requirement, and routes each one to open for the executing player. A source that
 * isn't a player fails in getPlayerOrException before open runs.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.nebula.NebulaMenus;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura nebula, /jeremistensura nebula menu and /nebula open the Nebula interface.
 */
public final class NebulaCommand {
    private NebulaCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("nebula")
                        .executes(ctx -> open(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("menu")
                                .executes(ctx -> open(ctx.getSource().getPlayerOrException())))));
        event.getDispatcher().register(Commands.literal("nebula")
                .executes(ctx -> open(ctx.getSource().getPlayerOrException())));
    }

    /**
     * It is public and returns 1 so other code can use it directly as a command result; it gives 1
     * whatever NebulaMenus.open does.
     */
    public static int open(ServerPlayer player) {
        NebulaMenus.open(player);
        return 1;
    }
}
