/*
 * Keeps a static concurrent registry of texture displays keyed by id, where they are added, faded
 * out, pruned and looked up. Re-adding an id passes the old display to the new one's
 * preserveTimingFrom so timing and placement can carry over. Removal either drops an entry at once
 * or starts its fade-out, and updateTextures later deletes entries whose shouldRemove is true.
 */
package org.evsario.screentext.client.texture;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evsario.screentext.client.ClientCompletionNotifier;
import org.evsario.screentext.client.animation.AnimationType;

public class TextureDisplayManager {
    private static final Map<String, TextureDisplay> textures = new ConcurrentHashMap<>();
    
    public static void addTexture(TextureDisplay texture) {
        TextureDisplay existing = textures.get(texture.getId());
        if (existing != null) {
            texture.preserveTimingFrom(existing);
            // preserveTimingFrom copied the old creation time; for the same image resetTiming then
            // restarts it and the fade-in, while a different image keeps the old start time.
            if (texture.getBaseTexturePath().equals(existing.getBaseTexturePath())) {
                texture.resetTiming();
            }
        }
        textures.put(texture.getId(), texture);
        TexturePreloader.preloadTexture(texture.getBaseTexturePath());
    }

    /**
     * With resetTiming true nothing is carried over, so the new display keeps its own timing and
     * placement.
     */
    public static void addTexture(TextureDisplay texture, boolean resetTiming) {
        TextureDisplay existing = textures.get(texture.getId());
        if (existing != null && !resetTiming) {
            texture.preserveTimingFrom(existing);
        }
        textures.put(texture.getId(), texture);
        TexturePreloader.preloadTexture(texture.getBaseTexturePath());
    }
    
    public static void removeTexture(String id, int fadeOutTicks) {
        if ("all".equals(id)) {
            // Start fade-out only for textures with fade-out ticks or an exit animation
            for (TextureDisplay texture : textures.values()) {
                if (fadeOutTicks > 0 || texture.getAnimationOut() != AnimationType.NONE) {
                    texture.startFadeOut(fadeOutTicks);
                }
                // Textures with AnimationOut will continue their exit animation
            }
            // Remove only textures without AnimationOut immediately
            textures.entrySet().removeIf(entry -> {
                TextureDisplay tex = entry.getValue();
                return !tex.isFadingOut() && tex.getAnimationOut() == AnimationType.NONE;
            });
        } else {
            TextureDisplay texture = textures.get(id);
            if (texture != null) {
                // A call with 0 ticks and an exit animation reaches startFadeOut(0), which runs
                // the 16-tick animation.
                if (fadeOutTicks <= 0 && texture.getAnimationOut() == AnimationType.NONE) {
                    // No fade and no exit animation - instant remove
                    textures.remove(id);
                } else {
                    // Either has fade-out ticks or exit animation - let it handle itself
                    texture.startFadeOut(fadeOutTicks);
                }
            }
        }
    }
    
    /**
     * Returns the live map, so caller changes alter the registry.
     */
    public static Map<String, TextureDisplay> getTextures() {
        return textures;
    }
    
    public static void updateTextures() {
        Iterator<Map.Entry<String, TextureDisplay>> iterator = textures.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TextureDisplay> entry = iterator.next();
            TextureDisplay texture = entry.getValue();
            if (texture.shouldRemove()) {
                iterator.remove();
                // Only server displays that ended on their own, such as a finished non-looping
                // GIF, send a completion notice.
                if (texture.isFromServer() && texture.hasFinishedNaturally()) {
                    ClientCompletionNotifier.notifyFinished("texture", entry.getKey());
                }
            }
        }
    }
    
    public static TextureDisplay getTexture(String id) {
        return textures.get(id);
    }
}
