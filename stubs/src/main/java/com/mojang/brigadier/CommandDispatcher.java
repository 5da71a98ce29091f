// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the input against the tree, literals before arguments, and runs the matched command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandSyntaxException[] furthest = {null};
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, arguments, furthest);
        if (command == null) {
            throw furthest[0] != null ? furthest[0]
                    : new CommandSyntaxException(null, new LiteralMessage("Unknown or incomplete command: " + input));
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                             CommandSyntaxException[] furthest) {
        int start = reader.getCursor();
        List<CommandNode<S>> order = new ArrayList<>();
        node.getChildren().stream().filter(c -> c instanceof LiteralCommandNode).forEach(order::add);
        node.getChildren().stream().filter(c -> !(c instanceof LiteralCommandNode)).forEach(order::add);
        for (CommandNode<S> child : order) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) continue;
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.of("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                record(furthest, e);
                continue;
            }
            if (!child.canUse(source)) {
                record(furthest, new CommandSyntaxException(null,
                        new LiteralMessage("You do not have permission to use '" + child.getName() + "'"), start));
                continue;
            }
            Command<S> found;
            if (!reader.canRead()) {
                found = child.getCommand();
                if (found == null) record(furthest, CommandSyntaxException.of("Incomplete command: " + reader.getString(), reader));
            } else {
                reader.skip();
                found = parse(child, reader, source, childArguments, furthest);
            }
            if (found != null) {
                arguments.clear();
                arguments.putAll(childArguments);
                return found;
            }
        }
        return null;
    }

    private static void record(CommandSyntaxException[] furthest, CommandSyntaxException e) {
        if (furthest[0] == null || e.getCursor() >= furthest[0].getCursor()) furthest[0] = e;
    }
}
