/*
 * Builds the operator-only "banquet" command tree, which has start, invite, end and status
 * subcommands. Each subcommand hands the command source to BanquetAdminBridge and returns the
 * bridge's integer as the command result.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.scenario.BanquetAdminBridge;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class BanquetAdminCommands {
    private BanquetAdminCommands() {
    }

    /**
     * Returns an unregistered builder, so the caller must attach it to a dispatcher or parent
     * node.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        // The permission check on the root node gates every subcommand below it. Only sources with
        // level 2 or higher see or run them.
        return Commands.literal("banquet")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("start").executes(ctx -> BanquetAdminBridge.start(ctx.getSource())))
                .then(Commands.literal("invite")
                        .then(Commands.argument("players", EntityArgument.players())
                                .executes(ctx -> {
                                    // The result is the sum of what force returns for each
                                    // selected player. For example, three players each yielding 1
                                    // give 3.
                                    int count = 0;
                                    for (ServerPlayer player : EntityArgument.getPlayers(ctx, "players")) {
                                        count += BanquetAdminBridge.force(ctx.getSource(), player);
                                    }
                                    return count;
                                })))
                .then(Commands.literal("end").executes(ctx -> BanquetAdminBridge.stop(ctx.getSource())))
                .then(Commands.literal("status").executes(ctx -> BanquetAdminBridge.status(ctx.getSource())));
    }
}
