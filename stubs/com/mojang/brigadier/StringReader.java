// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Function;

/** A cursor over one command line. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public String getRemaining() { return string.substring(cursor); }

    public boolean canRead() { return cursor < string.length(); }

    public char peek() { return string.charAt(cursor); }

    public char read() { return string.charAt(cursor++); }

    public void skip() { cursor++; }

    /** An error located at the cursor. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(new LiteralMessage(message), string, cursor);
    }

    /**
     * Only a double quote starts a quoted string here, whereas Brigadier also accepts a single
     * quote.
     */
    public static boolean isQuotedStringStart(char c) { return c == '"'; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0;
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    /** Reads "..." in which a backslash escapes a quote or a backslash. */
    public String readQuotedString() throws CommandSyntaxException {
        // At the end of the input this stub throws, whereas Brigadier's readQuotedString returns
        // an empty string.
        if (!canRead() || !isQuotedStringStart(peek())) throw error("Expected a quote to start a string");
        int start = cursor++;
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '"') return out.toString();
            if (c == '\\') {
                if (!canRead() || peek() != '"' && peek() != '\\') throw error("Invalid escape in quoted string");
                c = read();
            }
            out.append(c);
        }
        // The cursor goes back to the opening quote before the error, while Brigadier leaves it at
        // the end of the input.
        cursor = start;
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        return canRead() && isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }

    public int readInt() throws CommandSyntaxException { return readNumber("integer", Integer::parseInt); }

    public float readFloat() throws CommandSyntaxException { return readNumber("float", Float::parseFloat); }

    private <N> N readNumber(String kind, Function<String, N> parser) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) cursor++;
        String text = string.substring(start, cursor);
        try {
            return parser.apply(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error(text.isEmpty() ? "Expected " + kind : "Invalid " + kind + " '" + text + "'");
        }
    }
}
