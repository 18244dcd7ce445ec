// Stand-in for the game's block position, written for this project: three whole coordinates.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
