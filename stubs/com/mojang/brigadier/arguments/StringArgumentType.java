// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** word(): unquoted word; string(): word or "quoted text"; greedyString(): rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private final int kind;

    private StringArgumentType(int kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(0); }

    public static StringArgumentType string() { return new StringArgumentType(1); }

    public static StringArgumentType greedyString() { return new StringArgumentType(2); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Empty text is refused unless it is quoted. */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == 1 && reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) {
            return reader.readQuotedString();
        }
        String text = kind == 2 ? reader.getRemaining() : reader.readUnquotedString();
        if (kind == 2) reader.setCursor(reader.getString().length());
        if (text.isEmpty()) throw reader.error(kind == 2 ? "Expected text" : "Expected a word");
        return text;
    }
}
