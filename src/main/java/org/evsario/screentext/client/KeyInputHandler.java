package org.evsario.screentext.client;

import net.minecraft.client.Minecraft;

public class KeyInputHandler {

    public static void register() {
    }

    /**
     * Check if the HUD should be visible.
     * Returns false when the HUD has been hidden.
     */
    public static boolean isHudVisible() {
        Minecraft client = Minecraft.getInstance();
        // Before the client or its options exist, the HUD counts as visible.
        if (client == null || client.options == null) {
            return true; // Default to visible
        }
        // Check if HUD is hidden
        return client.gui == null || !client.gui.hud.isHidden();
    }
}
