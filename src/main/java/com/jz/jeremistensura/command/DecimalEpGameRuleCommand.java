package com.jz.jeremistensura.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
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
        throw new UnsupportedOperationException("not written yet");
    }

    private static int set(CommandSourceStack source, String rule, double value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
