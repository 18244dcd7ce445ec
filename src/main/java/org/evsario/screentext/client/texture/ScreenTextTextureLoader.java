/*
 * Loads images from the config folder, turns them into textures registered with the game's texture
 * manager, and caches the results by path. getOrLoadTexture checks the failure set and the texture
 * cache, and only on the client thread calls loadTextureFromConfig. That method strips the
 * prefixes, finds the file, scales down any image with a side over 2048 pixels, copies its pixels
 * into a NativeImage and registers a DynamicTexture. Sizes are stored under the stripped path for
 * getTextureDimensions. clearCache releases every registered texture and empties the caches, so
 * paths that failed before can be tried again.
 */
package org.evsario.screentext.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.evsario.screentext.client.compat.ScreenTextCompat;

public class ScreenTextTextureLoader {

    /**
     * Keyed by the path exactly as passed to getOrLoadTexture, prefixes included, so
     * "screentext:textures/a.png" and "a.png" are separate entries.
     */
    private static final Map<String, Identifier> TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by the path with prefixes stripped; holds width and height after any downscaling.
     */
    private static final Map<String, int[]> DIMENSION_CACHE = new ConcurrentHashMap<>();
    /**
     * A path in this set returns null without touching disk until clearCache empties the set.
     */
    private static final Set<String> FAILED_PATHS = ConcurrentHashMap.newKeySet();
    /**
     * Every identifier registered with the texture manager; used both to keep new identifiers
     * unique and to release textures in clearCache.
     */
    private static final Set<Identifier> REGISTERED_TEXTURES = ConcurrentHashMap.newKeySet();
    private static final Set<String> PRELOADING_PATHS = ConcurrentHashMap.newKeySet();
    private static final int MAX_TEXTURE_RESOLUTION = 2048;

    public static Identifier getOrLoadTexture(String texturePath) {
        if (texturePath == null || texturePath.isEmpty()) {
            return null;
        }

        if (FAILED_PATHS.contains(texturePath)) {
            return null;
        }

        Identifier cached = TEXTURE_CACHE.get(texturePath);
        if (cached != null) {
            return cached;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return null;
        }

        // Off the client thread this returns null without recording a failure, so a later call on
        // the client thread can still load the path; registration with the texture manager happens
        // only on that thread.
        if (!client.isSameThread()) {
            return null;
        }

        Identifier textureId = TEXTURE_CACHE.get(texturePath);
        if (textureId != null) {
            return textureId;
        }

        try {
            textureId = loadTextureFromConfig(texturePath);

            // A null result marks the path as failed, so missing or unreadable files are not read
            // again on every call.
            if (textureId != null) {
                TEXTURE_CACHE.put(texturePath, textureId);
                REGISTERED_TEXTURES.add(textureId);
            } else {
                FAILED_PATHS.add(texturePath);
            }

            return textureId;

        } catch (Exception e) {
            System.err.println("[ScreenText] Error loading texture: " + texturePath + " - " + e.getMessage());
            FAILED_PATHS.add(texturePath);
            return null;
        }
    }

    public static boolean isLoaded(String texturePath) {
        if (texturePath == null || texturePath.isEmpty()) {
            return false;
        }
        // Strips the same prefixes as loadTextureFromConfig; either the raw path or its stripped
        // form counts as loaded.
        String cleanPath = texturePath;
        if (cleanPath.startsWith("screentext:")) {
            cleanPath = cleanPath.substring("screentext:".length());
        }
        if (cleanPath.startsWith("textures/")) {
            cleanPath = cleanPath.substring("textures/".length());
        }
        return TEXTURE_CACHE.containsKey(texturePath) || TEXTURE_CACHE.containsKey(cleanPath);
    }

    private static Identifier loadTextureFromConfig(String texturePath) {
        try {
            if (texturePath.startsWith("screentext:")) {
                texturePath = texturePath.substring("screentext:".length());
            }
            if (texturePath.startsWith("textures/")) {
                texturePath = texturePath.substring("textures/".length());
            }

            // Relative to the working directory. For example, "screentext:textures/icons/a.png"
            // becomes "icons/a.png" and is tried as config/screentext/textures/icons/a.png, then
            // as config/screentext/icons/a.png.
            Path configPath = Path.of("config/screentext/textures/" + texturePath);
            if (!Files.exists(configPath)) {
                configPath = Path.of("config/screentext/" + texturePath);
                if (!Files.exists(configPath)) {
                    System.err.println("[ScreenText] Texture not found: " + texturePath);
                    return null;
                }
            }

            try (InputStream inputStream = Files.newInputStream(configPath)) {
                // ImageIO.read returns null when no installed reader understands the file's
                // format.
                BufferedImage image = ImageIO.read(inputStream);

                if (image == null) {
                    System.err.println("[ScreenText] Failed to read image: " + texturePath);
                    return null;
                }

                int width = image.getWidth();
                int height = image.getHeight();

                float scaleFactor = 1.0f;

                // One factor for both sides keeps the aspect ratio: 4096x1024 gives min(0.5, 2.0)
                // = 0.5, so 2048x512.
                if (width > MAX_TEXTURE_RESOLUTION || height > MAX_TEXTURE_RESOLUTION) {
                    scaleFactor = Math.min(
                        (float) MAX_TEXTURE_RESOLUTION / width,
                        (float) MAX_TEXTURE_RESOLUTION / height
                    );
                    int scaledWidth = Math.round(width * scaleFactor);
                    int scaledHeight = Math.round(height * scaleFactor);

                    BufferedImage scaledImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = scaledImage.createGraphics();
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2d.drawImage(image, 0, 0, scaledWidth, scaledHeight, null);
                    g2d.dispose();
                    image = scaledImage;
                    width = scaledWidth;
                    height = scaledHeight;
                    System.err.println("[ScreenText] Texture scaled down to " + width + "x" + height + " for performance");
                }

                // Stored before the client check, so dimensions can be cached even when no texture
                // ends up registered.
                DIMENSION_CACHE.put(texturePath, new int[]{width, height});

                Minecraft client = Minecraft.getInstance();
                if (client == null) {
                    return null;
                }

                // Pixels are copied one at a time; getRGB yields ARGB in the default sRGB space,
                // which goes to the compat helper unchanged.
                NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), true);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int argb = image.getRGB(x, y);
                        ScreenTextCompat.setNativeImageColorArgb(nativeImage, x, y, argb);
                    }
                }

                DynamicTexture texture = ScreenTextCompat.nativeImageBackedTexture(nativeImage);

                // Anything other than letters, digits, underscore, slash and dot becomes an
                // underscore, and the result is lowercased to form the identifier path. For
                // example, "My Icon.png" becomes "my_icon.png". If another path already holds that
                // identifier, the hash of this path is appended so neither replaces the other.
                String cleanPath = texturePath.replaceAll("[^a-zA-Z0-9_/.]", "_").toLowerCase();
                Identifier textureId = ScreenTextCompat.id("screentext", "custom/" + cleanPath);
                if (REGISTERED_TEXTURES.contains(textureId)) {
                    textureId = ScreenTextCompat.id("screentext", "custom/" + cleanPath + "_" + Integer.toHexString(texturePath.hashCode()));
                }

                client.getTextureManager().register(textureId, texture);
                REGISTERED_TEXTURES.add(textureId);

                return textureId;
            }

        } catch (Exception e) {
            System.err.println("[ScreenText] Error loading texture from config: " + e.getMessage());
            return null;
        }
    }

    /**
     * Releases each registered identifier, skipping any that throw, then empties the caches;
     * because FAILED_PATHS is emptied too, paths that failed are retried on the next request.
     */
    public static void clearCache() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            for (Identifier id : REGISTERED_TEXTURES) {
                try {
                    client.getTextureManager().release(id);
                } catch (Exception ignored) {}
            }
        }

        REGISTERED_TEXTURES.clear();
        TEXTURE_CACHE.clear();
        DIMENSION_CACHE.clear();
        FAILED_PATHS.clear();
    }

    /**
     * Returns 16x16 when the path is empty, or when the file is not in config/screentext/textures/
     * or cannot be decoded.
     */
    public static int[] getTextureDimensions(String texturePath) {
        if (texturePath == null || texturePath.isEmpty()) {
            return new int[]{16, 16};
        }

        String cleanPath = texturePath;
        if (cleanPath.startsWith("screentext:")) {
            cleanPath = cleanPath.substring("screentext:".length());
        }
        if (cleanPath.startsWith("textures/")) {
            cleanPath = cleanPath.substring("textures/".length());
        }

        // Finds entries stored by loadTextureFromConfig as well as by this method, since both key
        // on the stripped path.
        int[] cached = DIMENSION_CACHE.get(cleanPath);
        if (cached != null) {
            return cached;
        }

        try {
            Path configPath = Path.of("config/screentext/textures/" + cleanPath);
            if (Files.exists(configPath)) {
                try (InputStream inputStream = Files.newInputStream(configPath)) {
                    BufferedImage image = ImageIO.read(inputStream);
                    if (image != null) {
                        // Scaled as the loader scales an image with a side above MAX_TEXTURE_RESOLUTION
                        float scaleFactor = Math.min(1.0f, Math.min(
                            (float) MAX_TEXTURE_RESOLUTION / image.getWidth(), (float) MAX_TEXTURE_RESOLUTION / image.getHeight()));
                        // A 1000x500 image gives min(1, 2.048, 4.096) = 1 and stays 1000x500; a
                        // 3000x3000 image gives about 0.683, so 2048x2048.
                        int[] dims = new int[]{Math.round(image.getWidth() * scaleFactor), Math.round(image.getHeight() * scaleFactor)};
                        DIMENSION_CACHE.put(cleanPath, dims);
                        return dims;
                    }
                }
            }
        } catch (Exception e) {
        }

        return new int[]{16, 16};
    }
}
