/*
 * Registers the returner and admin branches under the jeremistensura root. Every path hands its
 * work to ReturnerManager and only turns the result into chat feedback and a command result. The
 * player path checks for the skill before opening the menu. The operator paths pass a callback
 * that relays ReturnerManager's failure texts to the command source.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.returner.ReturnerManager;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura returner return opens the final Return confirmation; operators take a Returner
 * into their cell and back with /jeremistensura admin returner enter|leave &lt;player&gt;.
 */
public final class ReturnerCommand {
    private ReturnerCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Permission level 2 is required on both the admin literal and the nested returner
        // literal, so either one alone hides enter and leave from lower-level sources.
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

    public static int openReturn(ServerPlayer player) {
        if (!ReturnerManager.hasReturner(player)) {
            player.sendSystemMessage(Component.literal("You do not have the Returner Skill.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The command result is whatever ReturnerManager.openMenu returns.
        return ReturnerManager.openMenu(player);
    }

    private static int enterCell(CommandSourceStack source, ServerPlayer owner) {
        // On false, the callback is the only channel for a reason, and 0 is returned without
        // another message. On success the message is also broadcast to operators because the flag
        // is true.
        if (!ReturnerManager.enter(owner, text -> source.sendFailure(Component.literal(text)))) return 0;
        source.sendSuccess(() -> Component.literal("Took " + owner.getGameProfile().getName() + " into their Returner cell."), true);
        return 1;
    }

    private static int leaveCell(CommandSourceStack source, ServerPlayer owner) {
        // Mirrors enterCell, using ReturnerManager.leave.
        if (!ReturnerManager.leave(owner, text -> source.sendFailure(Component.literal(text)))) return 0;
        source.sendSuccess(() -> Component.literal("Brought " + owner.getGameProfile().getName() + " back from their Returner cell."), true);
        return 1;
    }
}
