// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A line that cannot be parsed or run; input and cursor say where (null and -1 if unknown). */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(Message message) { this(message, null, -1); }

    public Message getRawMessage() { return message; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    /** For example "Expected integer at position 18: ...xt remove <--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        int from = Math.max(0, cursor - 10);
        return message.getString() + " at position " + cursor + ": " + (from > 0 ? "..." : "")
            + input.substring(from, cursor) + "<--[HERE]";
    }
}
