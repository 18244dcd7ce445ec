// Stand-in for the game's GUI draw context, written for this project: instead of drawing it records
// each text, filled rectangle and textured quad with its colour and its corners mapped through the
// current pose, so a frame can be printed and checked.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** One drawn element; x1/y1 and x2/y2 are two opposite corners in screen pixels. */
    public record Drawn(String kind, String text, int color, float x1, float y1, float x2, float y2) {
        @Override
        public String toString() {
            return String.format("%s %s color=%08X at (%.1f, %.1f)-(%.1f, %.1f)",
                kind, text, color, x1, y1, x2, y2);
        }
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", "", color, x1, y1, x2, y2);
    }

    /** Draws the text with its top-left corner at x, y and returns the x where it ends. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", '"' + text + '"', color, x, y, x + font.width(text), y + font.lineHeight);
        return x + font.width(text);
    }

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y,
                     float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y,
                     float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {
        record("texture", texture.toString(), color, x, y, x + width, y + height);
    }

    private void record(String kind, String text, int color, float x1, float y1, float x2, float y2) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        drawn.add(new Drawn(kind, text, color, a.x, a.y, b.x, b.y));
    }
}
