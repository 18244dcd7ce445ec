// Stand-in for the game's item data component type, written for this project: a named key.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
