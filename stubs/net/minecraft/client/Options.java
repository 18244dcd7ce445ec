// Stand-in for the game's options, written for this project: the mod only checks that they exist.
package net.minecraft.client;

public class Options {
}
