// Stand-in for the game's item type, written for this project: its registry id.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public record Item(Identifier id) {
}
