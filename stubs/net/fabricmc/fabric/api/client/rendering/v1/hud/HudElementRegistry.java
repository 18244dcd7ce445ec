// Stand-in for Fabric API's HUD element registry, written for this project: elements are drawn in
// the order they were added.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Map;
import java.util.LinkedHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element already registered: " + id);
        }
    }

    /** The game's part: draws every registered element for one frame. */
    public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (HudElement element : ELEMENTS.values()) {
            element.render(graphics, deltaTracker);
        }
    }
}
