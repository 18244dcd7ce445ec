// Stand-in for the game's frame timing, written for this project.
package net.minecraft.client;

public class DeltaTracker {
    public static final DeltaTracker ONE = new DeltaTracker();
}
