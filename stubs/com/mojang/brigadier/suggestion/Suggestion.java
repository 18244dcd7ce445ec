// Stand-in for Brigadier, written for this project.
package com.mojang.brigadier.suggestion;

/** Text that would replace the input from start to its end. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() { return start; }

    public String getText() { return text; }

    @Override
    public String toString() { return text; }
}
