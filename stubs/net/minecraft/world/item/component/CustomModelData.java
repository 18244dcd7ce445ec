// Stand-in for the game's custom model data component, written for this project: its float values.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats) {
}
