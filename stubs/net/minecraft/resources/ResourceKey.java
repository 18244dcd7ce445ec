// Stand-in for the game's registry key, written for this project: an id only.
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {
}
