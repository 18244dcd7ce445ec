/*
 * Empties the preloader queue and the texture caches, then preloads each active display's base
 * texture and all resource pack assets. When a client exists this waits for a resource pack
 * reload. Returns the display count taken before reloading.
 */
package org.evsario.screentext.client.texture;

import net.minecraft.client.Minecraft;

public final class ScreenTextTextureReloader {
    private ScreenTextTextureReloader() {
    }

    public static int reloadActiveTextures() {
        TexturePreloader.clearQueue();
        ScreenTextTextureLoader.clearCache();
        GifTextureManager.clearCache();

        int activeTextureCount = TextureDisplayManager.getTextures().size();
        Runnable preloadActiveTextures = () -> {
            preloadActiveTextureDisplays();
            TexturePreloader.preloadAllResourcePackAssets();
        };

        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            preloadActiveTextures.run();
            return activeTextureCount;
        }

        try {
            // Preloading waits for the reload's future to complete; if starting the reload throws,
            // it runs at once instead.
            client.reloadResourcePacks().thenRun(preloadActiveTextures);
        } catch (Exception e) {
            System.err.println("[ScreenText] Error reloading client resources: " + e.getMessage());
            preloadActiveTextures.run();
        }

        return activeTextureCount;
    }

    private static void preloadActiveTextureDisplays() {
        for (TextureDisplay texture : TextureDisplayManager.getTextures().values()) {
            TexturePreloader.preloadTexture(texture.getBaseTexturePath());
        }
    }
}
