// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A parsed command line: the context it would run with, and either its command or why it failed to parse. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    final Command<S> command;
    final CommandSyntaxException failure;

    ParseResults(CommandContext<S> context, StringReader reader, Command<S> command, CommandSyntaxException failure) {
        this.context = context;
        this.reader = reader;
        this.command = command;
        this.failure = failure;
    }

    public CommandContext<S> getContext() { return context; }
    /**
     * This reader starts at the beginning of the input, unlike Brigadier's, which stands where
     * parsing stopped.
     */
    public StringReader getReader() { return reader; }
}
