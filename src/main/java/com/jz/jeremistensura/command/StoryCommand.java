/*
 * Registers the story commands with the Brigadier dispatcher when the register-commands event
 * fires. Each admin branch goes to a helper that checks the Story id against StoryRegistry,
 * changes the target's story progress and reports the result. Every helper returns 1 on success
 * and 0 on failure, and Brigadier passes that back as the command result. Success messages are
 * also relayed to other operators. Reset paths save PlayerStoryData and then reapply story
 * effects, so the player's live state follows the changed data.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.gui.StoryArchiveMenus;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryRegistry;

import java.util.Optional;

import net.minecraft.ChatFormatting;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura story opens the Story Archive; the admin story branch completes and resets
 * Stories.
 */
public final class StoryCommand {
    private StoryCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The player-facing story literal has no permission check. getPlayerOrException makes it
        // fail with a command error when it is run from a non-player source such as the console.
        // Both admin and the nested story literal require level 2, and a node's requirement hides
        // its whole subtree from sources below that level.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("story")
                        .executes(ctx -> StoryArchiveMenus.open(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("story").requires(source -> source.hasPermission(2))
                                .then(Commands.literal("complete")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("story", ResourceLocationArgument.id())
                                                        .executes(ctx -> complete(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                ResourceLocationArgument.getId(ctx, "story"))))))
                                .then(Commands.literal("reset")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("story", ResourceLocationArgument.id())
                                                        .executes(ctx -> reset(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                ResourceLocationArgument.getId(ctx, "story"))))))
                                .then(Commands.literal("resetall")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> resetAll(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))));
    }

    private static int complete(CommandSourceStack source, ServerPlayer target, ResourceLocation story) {
        Optional<StoryDefinition> definition = StoryRegistry.get(story);
        // An id that StoryRegistry doesn't know stops here, so StoryManager never receives an
        // unregistered Story.
        if (definition.isEmpty()) return unknown(source, story);
        // A false result from StoryManager.complete is reported as an earlier completion and makes
        // the command result 0.
        if (!StoryManager.complete(target, definition.get())) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " has already completed " + definition.get().title() + "."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Completed the Story " + definition.get().title() + " for "
                + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int reset(CommandSourceStack source, ServerPlayer target, ResourceLocation story) {
        Optional<StoryDefinition> definition = StoryRegistry.get(story);
        // Reset also requires a registered Story, even though revoke only needs the id; the
        // definition supplies the title for the messages.
        if (definition.isEmpty()) return unknown(source, story);
        PlayerStoryData data = PlayerStoryData.get(target);
        if (!data.revoke(story)) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " has no progress in " + definition.get().title() + "."));
            return 0;
        }
        // Progress is saved only when revoke changed something, and effects are reapplied
        // afterwards so the player's state matches the reduced progress.
        data.save();
        StoryEffectManager.reapply(target);
        source.sendSuccess(() -> Component.literal("Reset the Story " + definition.get().title() + " for "
                + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int resetAll(CommandSourceStack source, ServerPlayer target) {
        PlayerStoryData data = PlayerStoryData.get(target);
        // revokeAll returns how many Stories were completed before the reset. The command still
        // saves, reapplies and succeeds when that count is 0.
        int completed = data.revokeAll();
        data.save();
        StoryEffectManager.reapply(target);
        source.sendSuccess(() -> Component.literal("Reset every Story of " + target.getGameProfile().getName()
                + " (" + completed + " completed).").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    /**
     * Shared failure for complete and reset; returning 0 marks the command as failed.
     */
    private static int unknown(CommandSourceStack source, ResourceLocation story) {
        source.sendFailure(Component.literal("Unknown Story: " + story));
        return 0;
    }
}
