// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, int cursor) {
        // The message is only the message text. Brigadier's message also adds the cursor position
        // and the nearby input when it has them.
        super(message.getString(), null, false, false);
        this.message = message;
        this.cursor = cursor;
    }

    /** A parse failure at the reader's position. */
    public static CommandSyntaxException of(String text, StringReader reader) {
        return new CommandSyntaxException(null, new LiteralMessage(text), reader.getCursor());
    }

    public Message getRawMessage() { return message; }
    public int getCursor() { return cursor; }
}
