package com.jz.jeremistensura.command;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura dokkaebi: Dokkaebi-hosted scenarios ("scenario start &lt;grade&gt; [selection]",
 * "scenario invite &lt;players&gt; &lt;grade&gt; [selection]") and "hosted", the hosted scenario
 * counts and next evolution progress.
 */
public final class DokkaebiCommand {
    private DokkaebiCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("dokkaebi")
                        .then(Commands.literal("hosted")
                                .executes(ctx -> hosted(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("start")
                                        .then(Commands.argument("grade", StringArgumentType.word())
                                                .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                        List.of(ctx.getSource().getPlayerOrException()),
                                                        StringArgumentType.getString(ctx, "grade"), "random"))
                                                .then(Commands.argument("selection", StringArgumentType.word())
                                                        .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                                List.of(ctx.getSource().getPlayerOrException()),
                                                                StringArgumentType.getString(ctx, "grade"),
                                                                StringArgumentType.getString(ctx, "selection"))))))
                                .then(Commands.literal("invite")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .then(Commands.argument("grade", StringArgumentType.word())
                                                        .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                                EntityArgument.getPlayers(ctx, "players"),
                                                                StringArgumentType.getString(ctx, "grade"), "random"))
                                                        .then(Commands.argument("selection", StringArgumentType.word())
                                                                .executes(ctx -> host(ctx.getSource().getPlayerOrException(),
                                                                        EntityArgument.getPlayers(ctx, "players"),
                                                                        StringArgumentType.getString(ctx, "grade"),
                                                                        StringArgumentType.getString(ctx, "selection"))))))))));
    }

    private static int host(ServerPlayer dokkaebi, Collection<ServerPlayer> players, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int hosted(ServerPlayer dokkaebi) {
        throw new UnsupportedOperationException("not written yet");
    }
}
