/*
 * Wraps client rendering and resource calls in static helpers that the rest of the client code
 * uses. Identifiers are parsed strictly, and textured blits take float region sizes plus an
 * optional alpha. The GUI pose stack is passed out as a plain Object, which the push, pop,
 * translate, scale and rotate helpers cast back to a Matrix3x2fStack. Texture size lookup reads an
 * in-memory dynamic texture first and otherwise decodes the resource image.
 */
package org.evsario.screentext.client.compat;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3x2fStack;

/**
 * Shared client-side compatibility helpers for ScreenText.
 *
 * This class centralizes the small set of rendering and resource-loading API calls
 * used across the client code.
 */
public final class ScreenTextCompat {
    private ScreenTextCompat() {}

    // Identifier
    public static Identifier id(String namespace, String path) {
        // Joins the parts with a colon and parses the result; a parse failure throws instead of
        // returning null, so callers never receive a null identifier.
        Identifier ident = Identifier.tryParse(namespace + ":" + path);
        if (ident == null) throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        return ident;
    }

    public static Identifier id(String full) {
        Identifier ident = Identifier.tryParse(full);
        if (ident == null) throw new IllegalArgumentException("Invalid identifier: " + full);
        return ident;
    }

    // Texture drawing
    public static void drawTexture(GuiGraphicsExtractor drawContext, Identifier texture, int x, int y,
                                   float u, float v, float regionW, float regionH, int sheetW, int sheetH) {
        // Rounds the float region to whole pixels with a floor of 1, so a 0.4-wide region still
        // draws 1 pixel instead of 0.
        int w = Math.max(1, Math.round(regionW));
        int h = Math.max(1, Math.round(regionH));
        drawContext.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
                u, v, w, h, sheetW, sheetH);
    }

    public static void drawTexture(GuiGraphicsExtractor drawContext, Identifier texture, int x, int y,
                                   float u, float v, float regionW, float regionH,
                                   int sheetW, int sheetH, float alpha) {
        int w = Math.max(1, Math.round(regionW));
        int h = Math.max(1, Math.round(regionH));
        // Alpha is scaled to 0–255 and clamped, so 0.5 gives 128 and 1.2 gives 255 rather than
        // overflowing into the next byte.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
        // RGB bits are all set to white, so this call differs from the plain overload only in its
        // alpha, e.g. 0x80FFFFFF for alpha 0.5.
        int color = (a << 24) | 0x00FFFFFF;
        drawContext.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
                u, v, w, h, sheetW, sheetH, color);
    }

    // Matrix stack access
    public static Object matrices(GuiGraphicsExtractor drawContext) {
        // Returned as Object; the matrix helpers below cast it to Matrix3x2fStack, so any other
        // argument throws ClassCastException.
        return drawContext.pose();
    }

    /**
     * Each push must be matched by a popMatrix on the same stack, or later draws inherit this
     * transform.
     */
    public static void pushMatrix(Object matrices) {
        ((Matrix3x2fStack) matrices).pushMatrix();
    }

    public static void popMatrix(Object matrices) {
        ((Matrix3x2fStack) matrices).popMatrix();
    }

    public static void translate(Object matrices, float x, float y) {
        ((Matrix3x2fStack) matrices).translate(x, y);
    }

    public static void scale(Object matrices, float x, float y) {
        ((Matrix3x2fStack) matrices).scale(x, y);
    }

    /**
     * Takes degrees and converts them to the radians the stack expects, so 90 becomes about
     * 1.5708.
     */
    public static void rotateZ(Object matrices, float degrees) {
        ((Matrix3x2fStack) matrices).rotate((float) Math.toRadians(degrees));
    }

    // Shader color
    public static void setShaderColor(float r, float g, float b, float a) {
        // Intentionally a no-op.
    }

    // NativeImage helpers
    public static DynamicTexture nativeImageBackedTexture(NativeImage nativeImage) {
        // The supplier provides the fixed label "screentext" for every texture made here.
        return new DynamicTexture(() -> "screentext", nativeImage);
    }

    public static void setNativeImageColorArgb(NativeImage image, int x, int y, int argb) {
        image.setPixel(x, y, argb);
    }

    // Blend helpers; intentionally no-ops.
    public static void enableBlend() {}

    public static void useAdditiveBlend() {}

    public static void defaultBlendFunc() {}

    public static int[] getTextureSize(Identifier texture) {
        try {
            Minecraft client = Minecraft.getInstance();
            // Each failure path returns null instead of throwing, so callers must null-check the
            // {width, height} result.
            if (client == null) return null;

            // Dynamic textures already hold their pixel data.
            AbstractTexture abstractTexture = client.getTextureManager().getTexture(texture);
            if (abstractTexture == null) return null;
            if (abstractTexture instanceof DynamicTexture backed) {
                NativeImage image = backed.getPixels();
                if (image != null) {
                    return new int[] { image.getWidth(), image.getHeight() };
                }
            }

            // Fallback: read the image from the resource manager.
            Optional<Resource> resourceOpt = client.getResourceManager().getResource(texture);
            if (resourceOpt.isEmpty()) {
                return null;
            }

            // Try-with-resources closes both the stream and the decoded image, which is used only
            // for its dimensions.
            try (InputStream is = resourceOpt.get().open();
                 NativeImage image = NativeImage.read(is)) {
                return new int[] { image.getWidth(), image.getHeight() };
            }
        } catch (Exception ignored) {
            // Any exception, such as an unreadable or malformed image, is turned into the same
            // null result as a missing texture.
            return null;
        }
    }

}
