// Stand-in for the host's command registry, with the vanilla /gamerule command, written from this project's callers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // Only /gamerule is registered here; the host's constructor registers all vanilla
        // commands.
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule").requires(s -> s.hasPermission(2));
        for (GameRules.Key<?> key : GameRules.keys()) {
            gamerule.then(literal(key.getId())
                    .executes(ctx -> {
                        String value = ctx.getSource().getServer().getGameRules().getRule(raw(key)).serialize();
                        ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + value), false);
                        return 1;
                    })
                    .then(argument("value", key.getType().createArgument()).executes(ctx -> {
                        GameRules.Value<?> rule = ctx.getSource().getServer().getGameRules().getRule(raw(key));
                        rule.setFromArgument(ctx.getArgument("value", Object.class));
                        ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + rule.serialize()), true);
                        return 1;
                    })));
        }
        dispatcher.register(gamerule);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static GameRules.Key raw(GameRules.Key<?> key) { return key; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /**
     * Runs a command line (with or without its leading slash) unless a {@link CommandEvent} listener cancels it;
     * failures go back to the source.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
            if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) return;
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            source.getServer().logError("Command '" + line + "' failed", e);
        }
    }
}
