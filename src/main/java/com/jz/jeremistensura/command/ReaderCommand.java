package com.jz.jeremistensura.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura reader and its equivalent /jeremistensura oldest (Reader and Character
 * Comprehension, with the operator-only cc branch), and /jeremistensura obtain &lt;name&gt;, the
 * evolution checklist of EvolutionProgress.
 */
public final class ReaderCommand {
    private ReaderCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(reader("reader"))
                .then(reader("oldest"))
                .then(Commands.literal("obtain")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> EvolutionProgress.show(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "name"))))));
    }

    /**
     * Character Comprehension: "cc &lt;player&gt; get|set|add &lt;entity&gt; [amount]". The target
     * must resolve to a real loaded entity.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> reader(String literal) {
        return Commands.literal(literal)
                .executes(ctx -> status(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("cc").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("get")
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .executes(ctx -> comprehension(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                        EntityArgument.getEntity(ctx, "target"), "get", 0.0D))))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                        .executes(ctx -> comprehension(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                EntityArgument.getEntity(ctx, "target"), "set",
                                                                DoubleArgumentType.getDouble(ctx, "amount"))))))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                                        .executes(ctx -> comprehension(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                EntityArgument.getEntity(ctx, "target"), "add",
                                                                DoubleArgumentType.getDouble(ctx, "amount"))))))));
    }

    private static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int comprehension(CommandSourceStack source, ServerPlayer reader, Entity target, String operation, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }
}
