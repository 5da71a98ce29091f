/*
 * Adds a branch to /gamerule, at permission level 2, that takes any single word as a rule name and
 * an optional double, and hands both to DecimalEpRuleManager. With no value the branch reads the
 * rule, and with a value it writes it. Brigadier merges this gamerule literal into the existing
 * one and prefers a child literal that matches the input over argument children, so vanilla rule
 * names keep their own nodes and only other words reach decimalRule.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.rule.DecimalEpRuleManager;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /gamerule &lt;rule&gt; [&lt;value&gt;] for the decimal EP rules, whose values vanilla's integer
 * and boolean game rules can't hold.
 */
public final class DecimalEpGameRuleCommand {
    private DecimalEpGameRuleCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("gamerule").requires(source -> source.hasPermission(2))
                .then(Commands.argument("decimalRule", StringArgumentType.word())
                        .executes(ctx -> query(ctx.getSource(), StringArgumentType.getString(ctx, "decimalRule")))
                        .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                .executes(ctx -> set(ctx.getSource(), StringArgumentType.getString(ctx, "decimalRule"),
                                        DoubleArgumentType.getDouble(ctx, "value"))))));
    }

    private static int query(CommandSourceStack source, String rule) {
        Double value = DecimalEpRuleManager.value(source.getServer(), rule);
        // A null value is treated as meaning that no decimal rule has this name.
        if (value == null) return unknown(source, rule);
        source.sendSuccess(() -> Component.literal("Gamerule " + rule + " is currently set to: " + value), false);
        return 1;
    }

    private static int set(CommandSourceStack source, String rule, double value) {
        // DoubleArgumentType.doubleArg has no bounds, so any range check belongs to the manager; a
        // false return is reported the same way as an unknown name.
        if (!DecimalEpRuleManager.set(source.getServer(), rule, value)) return unknown(source, rule);
        // Passing true broadcasts the change to other operators and the log, whereas the query
        // passes false and stays private.
        source.sendSuccess(() -> Component.literal("Gamerule " + rule + " is now set to: " + value), true);
        return 1;
    }

    /** An unknown name is refused as the dispatcher refuses any rule it has no node for. */
    private static int unknown(CommandSourceStack source, String rule) {
        source.sendFailure(Component.literal("Unknown or incomplete command: gamerule " + rule));
        return 0;
    }
}
