// Stand-in for the game's registry access handed to command registration, written for this project.
package net.minecraft.commands;

public class CommandBuildContext {
}
