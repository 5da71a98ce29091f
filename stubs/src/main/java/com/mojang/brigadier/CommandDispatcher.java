// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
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

    /** Parses the input against the tree. */
    public ParseResults<S> parse(String input, S source) {
        CommandSyntaxException[] furthest = {null};
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, new StringReader(input), source, arguments, furthest);
        CommandSyntaxException failure = command != null ? null : furthest[0] != null ? furthest[0]
                : new CommandSyntaxException(null, new LiteralMessage("Unknown or incomplete command: " + input));
        // The reader handed back starts at the beginning of the input. In Brigadier, the reader
        // stands where parsing stopped.
        return new ParseResults<>(new CommandContext<>(source, input, arguments), new StringReader(input), command, failure);
    }

    /** Runs the matched command, or throws why the input did not parse. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        // A failed parse throws the error recorded at the furthest cursor. Brigadier instead picks
        // between its unknown-command and unknown-argument errors, and it can also follow
        // redirects and forks.
        if (parse.command == null) throw parse.failure;
        return parse.command.run(parse.getContext());
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                             CommandSyntaxException[] furthest) {
        int start = reader.getCursor();
        // As the host does: a literal that matches the next word is the only candidate; otherwise the arguments are.
        String word = reader.getRemaining().split(" ", -1)[0];
        CommandNode<S> literal = node.getChild(word);
        List<CommandNode<S>> order = literal instanceof LiteralCommandNode ? List.of(literal)
                : node.getChildren().stream().filter(c -> !(c instanceof LiteralCommandNode)).toList();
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
            // Permission is checked only after the child has parsed, and a refusal is recorded as
            // an error. Brigadier skips a child the source cannot use before parsing it and gives
            // no error.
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
            // The first child that leads to a command wins. Brigadier parses every candidate and
            // keeps the best result.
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
