package org.evsario.screentext.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.evsario.screentext.client.KeyInputHandler;
import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.animation.AnimationType;
import org.evsario.screentext.client.compat.ScreenTextCompat;
import org.evsario.screentext.client.display.TextDisplay;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplay;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.placeholder.ClientPlaceholders;
import org.evsario.screentext.client.texture.GifTextureManager;
import org.evsario.screentext.client.texture.ScreenTextTextureLoader;
import org.evsario.screentext.client.texture.TextureDisplay;
import org.evsario.screentext.client.texture.TextureDisplayManager;

/**
 * Draws every texture, text display and timer on the HUD once per frame. The display classes
 * already compute alpha, animation progress, moves and colour transitions from the clock; this
 * class reads those values, places each element and draws it.
 */
public final class ScreenTextRenderer {
    /** Background padding around the text before getBackgroundScale; _SMALL styles use the smaller pair. */
    private static final int PAD_X = 4;
    private static final int PAD_Y = 3;
    private static final int SMALL_PAD_X = 2;
    private static final int SMALL_PAD_Y = 1;

    private ScreenTextRenderer() {
    }

    /**
     * What one frame needs from a text display, timer or texture, read through their own getters.
     * The three classes share these getters by name only, so each has its own factory below.
     */
    private static final class Element {
        float posX, posY, scale, rotation, anchorX, anchorY, alpha, progress;
        AnimationType animation;
        AnimationPreset preset;
        long presetStartTime, creationTime;
        // Text displays and timers only
        String[] lines;
        int textRgb;
        boolean background;
        int backgroundColor;
        float backgroundOpacity, backgroundScale;
        String backgroundStyle, backgroundTexture;
    }

    public static void onHudRender(GuiGraphicsExtractor graphics) {
        if (!KeyInputHandler.isHudVisible()) {
            return;
        }

        TextDisplayManager.updateDisplays();
        TimerDisplayManager.updateTimers();
        TextureDisplayManager.updateTextures();
        TextDisplayManager.getDisplays().values().forEach(TextDisplay::updateMove);
        TimerDisplayManager.getTimers().values().forEach(TimerDisplay::updateMove);
        TextureDisplayManager.getTextures().values().forEach(TextureDisplay::updateMove);

        // Textures first, so text is drawn over them.
        long now = System.currentTimeMillis();
        for (TextureDisplay texture : TextureDisplayManager.getTextures().values()) {
            drawTexture(graphics, texture, now);
        }
        for (TextDisplay display : TextDisplayManager.getDisplays().values()) {
            drawText(graphics, of(display), now);
        }
        for (TimerDisplay timer : TimerDisplayManager.getTimers().values()) {
            drawText(graphics, of(timer), now);
        }
    }

    private static Element of(TextDisplay d) {
        Element e = new Element();
        e.posX = d.getPosX();
        e.posY = d.getPosY();
        e.scale = d.getScale();
        e.rotation = d.getRotation();
        e.anchorX = anchor(d.getAlignX(), d.isMoving(), d.isMoveInterrupted(), d.getStartAlignX(), d.getTargetAlignX(),
            d.getInterruptedStartAlignX(), d.getInterruptedTargetAlignX(), d.getMoveEasedProgress(), d.getInterruptedProgress());
        e.anchorY = anchor(d.getAlignY(), d.isMoving(), d.isMoveInterrupted(), d.getStartAlignY(), d.getTargetAlignY(),
            d.getInterruptedStartAlignY(), d.getInterruptedTargetAlignY(), d.getMoveEasedProgress(), d.getInterruptedProgress());
        e.alpha = d.getAlpha() * d.getOpacity();
        e.animation = d.isFadingOut() ? d.getAnimationOut() : d.getAnimationIn();
        e.progress = d.isFadingOut() ? d.getAnimationOutProgress() : d.getAnimationInProgress();
        e.preset = d.getAnimationPreset();
        e.presetStartTime = d.getPresetStartTime();
        e.creationTime = d.getCreationTime();
        e.lines = d.getTextLines();
        // Restore state first: if the transition ends between the reads, the override read last is
        // already its final value.
        boolean restoring = d.isRestoringOriginalTextColor();
        float restoreProgress = d.getOriginalTextColorRestoreProgress();
        e.textRgb = textColor(d.getTextColorOverride(), restoring, restoreProgress);
        e.background = d.isBackgroundEnabled();
        e.backgroundColor = d.getBackgroundColor();
        e.backgroundOpacity = d.getBackgroundOpacity();
        e.backgroundScale = d.getBackgroundScale();
        e.backgroundStyle = d.getBackgroundStyle();
        e.backgroundTexture = d.getBackgroundTexture();
        return e;
    }

    private static Element of(TimerDisplay t) {
        Element e = new Element();
        e.posX = t.getPosX();
        e.posY = t.getPosY();
        e.scale = t.getScale();
        e.rotation = t.getRotation();
        e.anchorX = anchor(t.getAlignX(), t.isMoving(), t.isMoveInterrupted(), t.getStartAlignX(), t.getTargetAlignX(),
            t.getInterruptedStartAlignX(), t.getInterruptedTargetAlignX(), t.getMoveEasedProgress(), t.getInterruptedProgress());
        e.anchorY = anchor(t.getAlignY(), t.isMoving(), t.isMoveInterrupted(), t.getStartAlignY(), t.getTargetAlignY(),
            t.getInterruptedStartAlignY(), t.getInterruptedTargetAlignY(), t.getMoveEasedProgress(), t.getInterruptedProgress());
        e.alpha = t.getAlpha() * t.getOpacity();
        e.animation = t.isFadingOut() ? t.getAnimationOut() : t.getAnimationIn();
        e.progress = t.isFadingOut() ? t.getAnimationOutProgress() : t.getAnimationInProgress();
        e.preset = t.getAnimationPreset();
        e.presetStartTime = t.getPresetStartTime();
        e.creationTime = t.getCreationTime();
        e.lines = t.getTextLines();
        boolean restoring = t.isRestoringOriginalTextColor();
        float restoreProgress = t.getOriginalTextColorRestoreProgress();
        e.textRgb = textColor(t.getTextColorOverride(), restoring, restoreProgress);
        e.background = t.isBackgroundEnabled();
        e.backgroundColor = t.getBackgroundColor();
        e.backgroundOpacity = t.getBackgroundOpacity();
        e.backgroundScale = t.getBackgroundScale();
        e.backgroundStyle = t.getBackgroundStyle();
        e.backgroundTexture = t.getBackgroundTexture();
        return e;
    }

    private static Element of(TextureDisplay t) {
        Element e = new Element();
        e.posX = t.getPosX();
        e.posY = t.getPosY();
        e.scale = t.getScale();
        e.rotation = t.getRotation();
        e.anchorX = anchor(t.getAlignX(), t.isMoving(), t.isMoveInterrupted(), t.getStartAlignX(), t.getTargetAlignX(),
            t.getInterruptedStartAlignX(), t.getInterruptedTargetAlignX(), t.getMoveEasedProgress(), t.getInterruptedProgress());
        e.anchorY = anchor(t.getAlignY(), t.isMoving(), t.isMoveInterrupted(), t.getStartAlignY(), t.getTargetAlignY(),
            t.getInterruptedStartAlignY(), t.getInterruptedTargetAlignY(), t.getMoveEasedProgress(), t.getInterruptedProgress());
        e.alpha = t.getAlpha() * t.getOpacity();
        e.animation = t.isFadingOut() ? t.getAnimationOut() : t.getAnimationIn();
        e.progress = t.isFadingOut() ? t.getAnimationOutProgress() : t.getAnimationInProgress();
        e.preset = t.getAnimationPreset();
        e.presetStartTime = t.getPresetStartTime();
        e.creationTime = t.getCreationTime();
        return e;
    }

    /**
     * Fraction of the element's size that lies left of (above) its point: 0 for LEFT or TOP, 1
     * for RIGHT or DOWN, 0.5 for CENTER and NONE.
     */
    private static float anchorFactor(String align) {
        if ("LEFT".equals(align) || "TOP".equals(align)) return 0f;
        if ("RIGHT".equals(align) || "DOWN".equals(align)) return 1f;
        return 0.5f;
    }

    /**
     * Anchors stay at their start value while a move runs (see updateMove), so the anchor drawn is
     * blended from start to target by the eased progress. An interrupted move starts from where
     * the interrupted blend had got to.
     */
    private static float anchor(String align, boolean moving, boolean interrupted, String start, String target,
                                String interruptedStart, String interruptedTarget, float eased, float interruptedProgress) {
        if (!moving) {
            return anchorFactor(align);
        }
        float from = interrupted
            ? lerp(anchorFactor(interruptedStart), anchorFactor(interruptedTarget), interruptedProgress)
            : anchorFactor(start);
        return lerp(from, anchorFactor(target), eased);
    }

    /** White, or the override; a restore blends the override back toward white. */
    private static int textColor(Integer override, boolean restoring, float restoreProgress) {
        if (override == null) {
            return 0xFFFFFF;
        }
        if (!restoring) {
            return override & 0xFFFFFF;
        }
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (override >> shift) & 0xFF;
            color |= Math.round(lerp(channel, 0xFF, restoreProgress)) << shift;
        }
        return color;
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** ARGB with alpha (0-1) in the top byte. */
    static int argb(float alpha, int rgb) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Moves the pose so that a block drawn from 0,0 to w,h lands on the element's point with its
     * anchor, scaled and rotated about its centre, with the animation and preset applied.
     */
    private static void transform(Object matrices, GuiGraphicsExtractor graphics, Element e, float w, float h, long now) {
        AnimationType animation = e.animation;
        float p = e.progress;
        long presetTime = now - e.presetStartTime;
        float x = e.posX / 100f * graphics.guiWidth();
        float y = e.posY / 100f * graphics.guiHeight();
        x += animation.getAnimatedOffsetX(p, x, graphics.guiWidth()) + e.preset.getOffsetX(presetTime);
        y += animation.getAnimatedOffsetY(p, y, graphics.guiHeight()) + e.preset.getOffsetY(presetTime);
        if (animation.isPixelateType()) {
            float block = animation.getPixelBlockSize(p);
            x = Math.round(x / block) * block;
            y = Math.round(y / block) * block;
        }
        float scale = animation.getAnimatedScale(p, e.scale * e.preset.getScaleMultiplier(presetTime));
        float rotation = e.rotation + animation.getAnimatedRotation(p) + e.preset.getRotationOffset(presetTime);

        ScreenTextCompat.translate(matrices, x, y);
        ScreenTextCompat.scale(matrices, scale, scale);
        ScreenTextCompat.translate(matrices, (0.5f - e.anchorX) * w, (0.5f - e.anchorY) * h);
        ScreenTextCompat.rotateZ(matrices, rotation);
        ScreenTextCompat.translate(matrices, -w / 2f, -h / 2f);
    }

    /** 1 for the GLITCH preset, otherwise the glitch animation's intensity (0 for other types). */
    private static float glitchIntensity(Element e) {
        return e.preset == AnimationPreset.GLITCH ? 1f : e.animation.getGlitchIntensity(e.progress);
    }

    /** The clock the glitch values are read at: preset time for the preset, else time since creation. */
    private static long glitchTime(Element e, long now) {
        return now - (e.preset == AnimationPreset.GLITCH ? e.presetStartTime : e.creationTime);
    }

    private static void drawText(GuiGraphicsExtractor graphics, Element e, long now) {
        float alpha = e.alpha * e.animation.getPixelateAlpha(e.progress);
        if ((argb(alpha, 0) >>> 24) == 0) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        String[] lines = new String[e.lines.length];
        int[] widths = new int[lines.length];
        int textW = 0;
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ClientPlaceholders.resolve(e.lines[i]);
            widths[i] = InlineItemRenderer.lineWidth(font, lines[i]);
            textW = Math.max(textW, widths[i]);
        }
        int textH = lines.length * font.lineHeight;
        boolean small = e.backgroundStyle.endsWith("_SMALL");
        boolean hasBackground = e.background || e.backgroundTexture != null;
        int padX = hasBackground ? Math.round((small ? SMALL_PAD_X : PAD_X) * e.backgroundScale) : 0;
        int padY = hasBackground ? Math.round((small ? SMALL_PAD_Y : PAD_Y) * e.backgroundScale) : 0;
        int w = textW + 2 * padX;
        int h = textH + 2 * padY;

        Object matrices = ScreenTextCompat.matrices(graphics);
        ScreenTextCompat.pushMatrix(matrices);
        try {
            transform(matrices, graphics, e, w, h, now);
            float glitch = glitchIntensity(e);
            long glitchTime = glitchTime(e, now);
            if (hasBackground) {
                int shift = Math.round(AnimationPreset.GLITCH.getBackgroundGlitchX(glitchTime) * glitch);
                drawBackground(graphics, e, shift, w, h, alpha);
            }
            int chroma = Math.round(AnimationPreset.GLITCH.getChromaticOffset(glitchTime) * glitch);
            for (int i = 0; i < lines.length; i++) {
                int x = (w - widths[i]) / 2 + Math.round(AnimationPreset.GLITCH.getSliceOffset(glitchTime, i) * glitch);
                int y = padY + i * font.lineHeight;
                if (chroma != 0) {
                    // Red and cyan copies split either side of the line
                    InlineItemRenderer.drawLine(graphics, font, lines[i], x + chroma, y, 0xFF0000, true, alpha * 0.5f, e.creationTime);
                    InlineItemRenderer.drawLine(graphics, font, lines[i], x - chroma, y, 0x00FFFF, true, alpha * 0.5f, e.creationTime);
                }
                InlineItemRenderer.drawLine(graphics, font, lines[i], x, y, e.textRgb, false, alpha, e.creationTime);
            }
        } finally {
            ScreenTextCompat.popMatrix(matrices);
        }
    }

    /**
     * The background texture stretched over the block, or a filled rectangle; ROUNDED styles cut
     * their corners by leaving the corner squares out.
     */
    private static void drawBackground(GuiGraphicsExtractor graphics, Element e, int x, int w, int h, float alpha) {
        float backgroundAlpha = alpha * e.backgroundOpacity;
        if (e.backgroundTexture != null) {
            Identifier texture = texture(e.backgroundTexture, e.creationTime, 1.0f, true);
            if (texture != null) {
                ScreenTextCompat.drawTexture(graphics, texture, x, 0, 0f, 0f, w, h, w, h, backgroundAlpha);
                return;
            }
        }
        int color = argb(backgroundAlpha, e.backgroundColor);
        if (!e.background || (color >>> 24) == 0) {
            return;
        }
        if (e.backgroundStyle.startsWith("ROUNDED")) {
            int r = Math.min(e.backgroundStyle.endsWith("_SMALL") ? 1 : 2, Math.min(w, h) / 2);
            graphics.fill(x + r, 0, x + w - r, h, color);
            graphics.fill(x, r, x + r, h - r, color);
            graphics.fill(x + w - r, r, x + w, h - r, color);
        } else {
            graphics.fill(x, 0, x + w, h, color);
        }
    }

    private static void drawTexture(GuiGraphicsExtractor graphics, TextureDisplay t, long now) {
        Element e = of(t);
        float alpha = e.alpha * e.animation.getPixelateAlpha(e.progress);
        String path = t.getTexturePath();
        if ((argb(alpha, 0) >>> 24) == 0) {
            return;
        }
        Identifier texture = texture(path, t.getCreationTime(), t.getGifSpeed(), t.isGifLoop());
        if (texture == null) {
            return;
        }
        int[] size = isGameResource(path) ? ScreenTextCompat.getTextureSize(texture) : null;
        if (size == null) {
            size = t.getTextureDimensions();
        }
        int w = size[0];
        int h = size[1];
        if (t.isFullscreen()) {
            // The whole screen, centred, whatever the placement and scale
            w = graphics.guiWidth();
            h = graphics.guiHeight();
            e.posX = e.posY = 50f;
            e.anchorX = e.anchorY = 0.5f;
            e.scale = 1f;
        }

        Object matrices = ScreenTextCompat.matrices(graphics);
        ScreenTextCompat.pushMatrix(matrices);
        try {
            transform(matrices, graphics, e, w, h, now);
            int chroma = Math.round(AnimationPreset.GLITCH.getChromaticOffset(glitchTime(e, now)) * glitchIntensity(e));
            if (chroma != 0) {
                // Textures are drawn white-tinted only, so the glitch copies are faint offset copies
                ScreenTextCompat.drawTexture(graphics, texture, chroma, 0, 0f, 0f, w, h, w, h, alpha * 0.35f);
                ScreenTextCompat.drawTexture(graphics, texture, -chroma, 0, 0f, 0f, w, h, w, h, alpha * 0.35f);
            }
            ScreenTextCompat.drawTexture(graphics, texture, 0, 0, 0f, 0f, w, h, w, h, alpha);
        } finally {
            ScreenTextCompat.popMatrix(matrices);
        }
    }

    /**
     * The texture to draw for a path: a GIF's current frame timed from startTime, a config texture
     * for a screentext: path, otherwise the game resource it names. Null when it cannot be had.
     */
    static Identifier texture(String path, long startTime, float gifSpeed, boolean gifLoop) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (GifTextureManager.isGifPath(path)) {
            GifTextureManager.GifAnimation gif = GifTextureManager.getGifAnimation(path);
            return gif != null ? gif.getCurrentFrameRelative(startTime, gifSpeed, gifLoop) : null;
        }
        if (path.startsWith("screentext:")) {
            return ScreenTextTextureLoader.getOrLoadTexture(path);
        }
        return gameResource(path);
    }

    /** {width, height} of the image at path, 16x16 when unknown. */
    static int[] imageSize(String path) {
        int[] size = null;
        if (GifTextureManager.isGifPath(path)) {
            GifTextureManager.GifAnimation gif = GifTextureManager.getGifAnimation(path);
            if (gif != null) size = new int[] {gif.getWidth(), gif.getHeight()};
        } else if (path.startsWith("screentext:")) {
            size = ScreenTextTextureLoader.getTextureDimensions(path);
        } else {
            Identifier id = gameResource(path);
            if (id != null) size = ScreenTextCompat.getTextureSize(id);
        }
        return size != null && size[0] > 0 && size[1] > 0 ? size : new int[] {16, 16};
    }

    private static boolean isGameResource(String path) {
        return !GifTextureManager.isGifPath(path) && !path.startsWith("screentext:");
    }

    /** "assets/<ns>/<path>" or "<ns>:<path>" as an identifier, or null if it is not a valid one. */
    private static Identifier gameResource(String path) {
        try {
            if (path.startsWith("assets/")) {
                String rest = path.substring("assets/".length());
                int slash = rest.indexOf('/');
                return slash > 0 ? ScreenTextCompat.id(rest.substring(0, slash), rest.substring(slash + 1)) : null;
            }
            return ScreenTextCompat.id(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
