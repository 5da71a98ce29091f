/*
 * Registers the player-run "/jeremistensura king" commands through a NeoForge
 * RegisterCommandsEvent listener. Each subcommand requires the source to be a player, and
 * getPlayerOrException fails the command otherwise. The status subcommand reads the title and data
 * from SubwayScenarioManager. The appraisal, doppelganger and reveal subcommands act through
 * KingTitlePowers or SubwayScenarioManager. Appraisal and reveal run only when the current title
 * is exactly "King of Hypocrisy".
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.scenario.KingTitlePowers;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class KingTitleCommand {
    private KingTitleCommand() {
    }

    /**
     * Runs only if this class is subscribed to the event bus that fires RegisterCommandsEvent.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("jeremistensura")
                        .then(Commands.literal("king")
                                .then(Commands.literal("status").executes(ctx -> status(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("appraisal")
                                        .then(Commands.argument("fake_stats", StringArgumentType.greedyString())
                                                .executes(ctx -> fake(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "fake_stats")))))
                                .then(Commands.literal("doppelganger").executes(ctx -> decoy(ctx.getSource().getPlayerOrException())))
                                .then(Commands.literal("reveal").executes(ctx -> reveal(ctx.getSource().getPlayerOrException())))));
    }

    private static int status(ServerPlayer player) {
        String title = SubwayScenarioManager.kingTitle(player);
        CompoundTag data = SubwayScenarioManager.kingData(player);
        // A blank title prints "None". Karma from the KingKarma tag is shown only for "King of No
        // Killing", and the EP multiplier is always appended.
        player.sendSystemMessage(Component.literal("King title: " + (title.isBlank() ? "None" : title)
                + ("King of No Killing".equals(title) ? " | Karma: " + data.getInt("KingKarma") : "")
                + " | Combat EP multiplier: " + KingTitlePowers.combatEpMultiplier(player)).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int fake(ServerPlayer player, String stats) {
        // Returning 0 without any message leaves a player without this title with no feedback, and
        // the command counts as unsuccessful.
        if (!"King of Hypocrisy".equals(SubwayScenarioManager.kingTitle(player))) return 0;
        KingTitlePowers.setFakeAppraisal(player, stats);
        player.sendSystemMessage(Component.literal("False appraisal saved: " + stats).withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static int decoy(ServerPlayer player) {
        int spawned = KingTitlePowers.summonDecoy(player);
        // Only a zero result from summonDecoy counts as failure, and it sends the red requirement
        // message. Any non-zero value is treated as a spawn and passed on as the command result.
        player.sendSystemMessage(Component.literal(spawned != 0
                ? "Your harmless doppelganger has appeared for 60 seconds."
                : "Requires King of Hypocrisy and an available 120-second cooldown.")
                .withStyle(spawned != 0 ? ChatFormatting.GOLD : ChatFormatting.RED));
        return spawned;
    }

    private static int reveal(ServerPlayer player) {
        if (!"King of Hypocrisy".equals(SubwayScenarioManager.kingTitle(player))) return 0;
        // The broadcast runs before the title is revoked, so the announcement goes out while the
        // player still holds the title. The false argument sends it to chat rather than the action
        // bar.
        player.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
                player.getName().getString() + " revealed their true status and lost the King of Hypocrisy!")
                .withStyle(ChatFormatting.RED), false);
        SubwayScenarioManager.revokeKingTitle(player, "You revealed your true identity.");
        return 1;
    }
}
