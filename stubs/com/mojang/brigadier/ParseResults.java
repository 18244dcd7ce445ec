// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Outcome of CommandDispatcher.parse: the command to run, or the error (null when none). */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final Command<S> command;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, Command<S> command, CommandSyntaxException exception) {
        this.context = context;
        this.command = command;
        this.exception = exception;
    }

    public CommandContext<S> getContext() { return context; }

    public Command<S> getCommand() { return command; }

    public CommandSyntaxException getException() { return exception; }
}
