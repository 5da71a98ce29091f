/*
 * Adds a defaultUniqueToggle literal under /gamerule, at permission level 2, that writes a boolean
 * to the DEFAULT_UNIQUE_TOGGLE rule and reports the new value. The literal has no executes of its
 * own, so this branch only runs when a true or false value follows it.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.registry.ModGameRules;

import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Setting /gamerule defaultUniqueToggle goes through this command.
 */
public final class DefaultUniqueGameRuleCommand {
    private DefaultUniqueGameRuleCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("gamerule").requires(source -> source.hasPermission(2))
                .then(Commands.literal("defaultUniqueToggle")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> set(ctx.getSource(), BoolArgumentType.getBool(ctx, "value"))))));
    }

    private static int set(CommandSourceStack source, boolean value) {
        // Passing the server to set lets the rule's change callback run with it.
        source.getServer().getGameRules().getRule(ModGameRules.DEFAULT_UNIQUE_TOGGLE).set(value, source.getServer());
        source.sendSuccess(() -> Component.literal("Gamerule defaultUniqueToggle is now set to: " + value), true);
        return 1;
    }
}
