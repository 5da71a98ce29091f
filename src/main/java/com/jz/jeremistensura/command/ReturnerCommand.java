package com.jz.jeremistensura.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura returner return opens the final Return confirmation; operators inspect a
 * Returner cell with /jeremistensura admin returner enter|leave &lt;player&gt;.
 */
public final class ReturnerCommand {
    private ReturnerCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("returner")
                        .then(Commands.literal("return")
                                .executes(ctx -> openReturn(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("returner").requires(source -> source.hasPermission(2))
                                .then(Commands.literal("enter")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> enterCell(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                                .then(Commands.literal("leave")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> leaveCell(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))));
    }

    private static int openReturn(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int enterCell(CommandSourceStack source, ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int leaveCell(CommandSourceStack source, ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }
}
