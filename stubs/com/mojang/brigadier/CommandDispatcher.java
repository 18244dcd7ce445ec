// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.*;
import java.util.concurrent.CompletableFuture;

/** Runs and completes lines (no leading '/') against the registered tree; tokens are split by single spaces. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) throw parse.getException();
        return parse.getCommand().run(parse.getContext());
    }

    public ParseResults<S> parse(String input, S source) {
        return walk(root, input, 0, source, new HashMap<>(), null);
    }

    /** Suggestions for the token the input ends in (an empty one after a trailing space). */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
        CommandContext<S> context = parse.getContext();
        walk(root, context.getInput(), 0, context.getSource(), new HashMap<>(), parts);
        return CompletableFuture.allOf(parts.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            Set<String> seen = new HashSet<>();
            List<Suggestion> merged = new ArrayList<>();
            for (CompletableFuture<Suggestions> part : parts) {
                for (Suggestion s : part.join().getList()) {
                    if (seen.add(s.getStart() + ":" + s.getText())) merged.add(s);
                }
            }
            return new Suggestions(merged);
        });
    }

    /**
     * Tries the children of node on the input from start, backtracking. Parsing (out == null)
     * stops at the first branch that reads the whole input and ends on a command, else gives the
     * furthest error. Completing, every branch is followed and the nodes that the last token
     * reaches add their suggestions to out.
     */
    private ParseResults<S> walk(CommandNode<S> node, String input, int start, S source, Map<String, Object> args,
                                 List<CompletableFuture<Suggestions>> out) {
        StringReader reader = new StringReader(input);
        boolean lastToken = input.indexOf(' ', start) < 0 || input.startsWith("\"", start);
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> next = new HashMap<>(args);
            boolean parsed = false;
            CommandSyntaxException error;
            try {
                child.parse(reader, next);
                parsed = true;
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected a space after this argument");
                }
                if (!reader.canRead() && child.getCommand() == null) {
                    throw reader.error("Unknown or incomplete command");
                }
                ParseResults<S> result = reader.canRead()
                    ? walk(child, input, reader.getCursor() + 1, source, next, out)
                    : new ParseResults<>(new CommandContext<>(source, input, next), child.getCommand(), null);
                if (result.getException() == null && out == null) return result;
                error = result.getException();
            } catch (CommandSyntaxException e) {
                error = e;
            }
            if (out != null && (parsed ? !reader.canRead() : lastToken)) {
                try {
                    out.add(child.listSuggestions(new CommandContext<>(source, input, args),
                        new SuggestionsBuilder(input, start)));
                } catch (CommandSyntaxException ignored) {
                    // A provider that fails offers nothing.
                }
            }
            if (error != null && (best == null || error.getCursor() > best.getCursor())) best = error;
        }
        if (best == null) {
            reader.setCursor(start);
            best = reader.error("Unknown or incomplete command");
        }
        return new ParseResults<>(new CommandContext<>(source, input, args), null, best);
    }
}
