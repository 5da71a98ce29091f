package com.jz.jeremistensura.command;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura constellation (become and manage a player Constellation), the Sponsor's
 * /jeremistensura incarnation branch (Unique bestowal, contract end, NPC bestowal) and
 * /jeremistensura admin probability.
 */
public final class ConstellationCommand {
    private ConstellationCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("constellation")
                        .executes(ctx -> status(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("incarnation").then(npcBestowal())))
                .then(Commands.literal("incarnation")
                        .then(npcBestowal())
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("sponsor")
                                        .then(Commands.argument("skill", ResourceLocationArgument.id())
                                                .executes(ctx -> bestowUnique(ctx.getSource().getPlayerOrException(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        ResourceLocationArgument.getId(ctx, "skill")))))
                                .then(Commands.literal("contract")
                                        .then(Commands.literal("end")
                                                .executes(ctx -> endContract(ctx.getSource().getPlayerOrException(),
                                                        EntityArgument.getPlayer(ctx, "player")))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("probability").requires(source -> source.hasPermission(2))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("get")
                                                .executes(ctx -> showProbability(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                        .executes(ctx -> {
                                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                            ConstellationData.setProbability(target, DoubleArgumentType.getDouble(ctx, "amount"));
                                                            return showProbability(ctx.getSource(), target);
                                                        })))
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                                        .executes(ctx -> {
                                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                            ConstellationData.addProbability(target, IntegerArgumentType.getInteger(ctx, "amount"));
                                                            return showProbability(ctx.getSource(), target);
                                                        })))))));
    }

    /**
     * "npc bestow_unique &lt;npc&gt; &lt;unique_id&gt;": a Narrative or Mythical player Constellation
     * bestows a Unique Skill it owns onto a living NPC Incarnation.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> npcBestowal() {
        return Commands.literal("npc")
                .then(Commands.literal("bestow_unique")
                        .then(Commands.argument("npc", EntityArgument.entity())
                                .then(Commands.argument("unique_id", ResourceLocationArgument.id())
                                        .executes(ctx -> bestowUniqueOnNpc(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getEntity(ctx, "npc"),
                                                ResourceLocationArgument.getId(ctx, "unique_id"))))));
    }

    private static int showProbability(CommandSourceStack source, ServerPlayer target) {
        double probability = ConstellationData.probability(target);
        source.sendSuccess(() -> Component.literal(target.getGameProfile().getName() + " has "
                + Math.round(probability) + " Probability."), true);
        return 1;
    }

    private static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int bestowUnique(ServerPlayer sponsor, ServerPlayer incarnation, ResourceLocation skill) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int endContract(ServerPlayer sponsor, ServerPlayer incarnation) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static int bestowUniqueOnNpc(ServerPlayer sponsor, Entity npc, ResourceLocation skill) {
        throw new UnsupportedOperationException("not written yet");
    }
}
