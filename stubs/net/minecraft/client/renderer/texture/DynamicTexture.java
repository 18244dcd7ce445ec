// Stand-in for the game's texture backed by pixels in memory, written for this project.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private NativeImage pixels;

    /**
     * Only keeps the label and pixels, unlike the game, which also uploads them to a GPU texture.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label.get();
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + label + "]";
    }
}
