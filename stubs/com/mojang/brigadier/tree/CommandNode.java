// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** An argument node when type is set, else a literal (or, with an empty name, the root). */
public class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final String name;
    private final ArgumentType<?> type;
    private Command<S> command;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> provider;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       SuggestionProvider<S> provider) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.provider = provider;
    }

    public String getName() { return name; }

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** In the order added, literals before arguments. */
    public Collection<CommandNode<S>> getChildren() {
        return children.values().stream().sorted(Comparator.comparing(node -> node.type != null)).toList();
    }

    /** Adds a child; one named like an existing child is merged into it. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.putIfAbsent(node.name, node);
        if (old == null) return;
        if (node.command != null) old.command = node.command;
        node.children.values().forEach(old::addChild);
    }

    /** Reads this node's token: a literal must match its name as a whole word, case-sensitively. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type != null) {
            arguments.put(name, type.parse(reader));
            return;
        }
        String line = reader.getString();
        int end = line.indexOf(' ', reader.getCursor());
        end = end < 0 ? line.length() : end;
        if (!line.substring(reader.getCursor(), end).equals(name)) {
            throw reader.error("Unknown or incomplete command");
        }
        reader.setCursor(end);
    }

    /** Asks the provider from suggests(), else the type; a literal offers its name if the typed text starts it. */
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
        throws CommandSyntaxException {
        if (provider != null) return provider.getSuggestions(context, builder);
        if (type != null) return type.listSuggestions(context, builder);
        if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
        return builder.buildFuture();
    }
}
