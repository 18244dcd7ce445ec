package org.evsario.screentext.client.display;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evsario.screentext.client.animation.AnimationType;

/**
 * Global storage for client-side TextDisplay objects.
 */
public class TextDisplayManager {
    private static final Map<String, TextDisplay> displays = new ConcurrentHashMap<>();
    
    /**
     * An existing entry must be read before put replaces it, so that an update keeps the running
     * timing instead of restarting it.
     */
    public static void addDisplay(TextDisplay display) {
        // Check if display with this ID already exists to preserve timing state
        TextDisplay existingDisplay = displays.get(display.getId());
        if (existingDisplay != null) {
            // Preserve timing from existing display if this is just an update
            display.preserveTimingFrom(existingDisplay);
        }
        
        displays.put(display.getId(), display);
    }
    
    /**
     * "all" is a reserved id. Entries with no duration and no out-animation go at once; the rest
     * begin fading and are removed by updateDisplays once shouldRemove is true.
     */
    public static void removeDisplay(String id, int duration) {
        if ("all".equals(id)) {
            for (TextDisplay display : displays.values()) {
                if (duration > 0 || display.getAnimationOut() != AnimationType.NONE) {
                    display.startFadeOut(duration);
                }
            }
            // Remove displays that are not fading and have no out-animation
            displays.entrySet().removeIf(entry -> {
                TextDisplay d = entry.getValue();
                return !d.isFadingOut() && d.getAnimationOut() == AnimationType.NONE;
            });
        } else {
            TextDisplay display = displays.get(id);
            if (display != null) {
                if (duration <= 0 && display.getAnimationOut() == AnimationType.NONE) {
                    // Immediate removal
                    displays.remove(id);
                } else {
                    // Start fade-out animation
                    display.startFadeOut(duration);
                }
            }
        }
    }
    

    
    /**
     * This is the live map, so changes through it affect stored displays directly.
     */
    public static Map<String, TextDisplay> getDisplays() {
        return displays;
    }
    
    public static void updateDisplays() {
        // Remove displays that have finished animating
        displays.entrySet().removeIf(entry -> entry.getValue().shouldRemove());
    }

    public static TextDisplay getDisplay(String id) {
        return displays.get(id);
    }
}
