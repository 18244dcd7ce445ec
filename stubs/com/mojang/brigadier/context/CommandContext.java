// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

/** The source and the arguments parsed on the way to a command. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = new HashMap<>(arguments);
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    /** Throws IllegalArgumentException when the argument is absent or of another type. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No argument named '" + name + "'");
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is not of type " + type.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        V result = (V) value;
        return result;
    }
}
