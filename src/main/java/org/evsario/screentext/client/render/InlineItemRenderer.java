package org.evsario.screentext.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.evsario.screentext.client.compat.ScreenTextCompat;
import org.evsario.screentext.client.text.DelayTextProcessor;
import org.evsario.screentext.client.texture.GifTextureManager;
import org.evsario.screentext.client.texture.TexturePreloader;

/**
 * Splits display text into the tokens the delay reveal works on, and draws one line of it: colour
 * tokens colour the text after them, control tokens are skipped, and an image tag such as
 * {"icons/star.gif;loop:false;speed:1.5"} is drawn inline, one line high.
 */
public final class InlineItemRenderer {
    private static final String TIMER = "%TIMER%";
    private static final String LEGACY_CODES = "0123456789abcdef";
    /** RGB of the section-sign colour codes 0-9 and a-f, in that order. */
    private static final int[] LEGACY_COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private InlineItemRenderer() {
    }

    /** An inline image tag: the normalized path and its GIF options. */
    private record Image(String path, float speed, boolean loop) {
    }

    /**
     * Each {"…"} tag, §x code, #RRGGBB colour, <…> tag, %TIMER%, /n, \n and | is one token; every
     * other character (code point) is a token of its own. Joining the tokens gives the text back.
     */
    public static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null) {
            return tokens;
        }
        int i = 0;
        while (i < text.length()) {
            int end = tokenEnd(text, i);
            tokens.add(text.substring(i, end));
            i = end;
        }
        return tokens;
    }

    private static int tokenEnd(String text, int i) {
        char c = text.charAt(i);
        if (text.startsWith("{\"", i)) {
            int close = text.indexOf("\"}", i + 2);
            if (close >= 0) return close + 2;
        } else if (c == '<') {
            // A tag ends at the first '>', unless another '<' or a line break comes first.
            int close = text.indexOf('>', i + 1);
            if (close > i && text.substring(i + 1, close).chars().noneMatch(ch -> ch == '<' || ch == '\n')) {
                return close + 1;
            }
        } else if (text.startsWith(TIMER, i)) {
            return i + TIMER.length();
        } else if (c == '§' && i + 1 < text.length()) {
            return i + 2;
        } else if (c == '#' && i + 7 <= text.length() && text.substring(i + 1, i + 7).matches("[0-9a-fA-F]{6}")) {
            return i + 7;
        } else if ((c == '/' || c == '\\') && text.startsWith("n", i + 1)) {
            return i + 2;
        }
        return text.offsetByCodePoints(i, 1);
    }

    /**
     * True when the text holds an inline GIF tag with loop:false whose animation, started at
     * creationTime, has played to its end.
     */
    public static boolean hasFinishedNonLoopingGif(String text, long creationTime) {
        if (text == null || !text.contains("{\"")) {
            return false;
        }
        for (String token : tokenize(text)) {
            Image image = parseImage(token);
            if (image != null && !image.loop() && GifTextureManager.isGifPath(image.path())) {
                GifTextureManager.GifAnimation gif = GifTextureManager.getGifAnimation(image.path());
                if (gif != null && gif.hasFinished(creationTime, image.speed())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Width in pixels of one line as drawLine draws it. */
    static int lineWidth(Font font, String line) {
        int width = 0;
        for (String token : tokenize(line)) {
            Image image = parseImage(token);
            if (image != null) {
                width += imageWidth(font, image);
            } else if (!isHidden(token)) {
                width += font.width(token);
            }
        }
        return width;
    }

    /**
     * Draws one line with its top-left corner at x, y. rgb is the colour until a colour token
     * changes it; with tint set every piece is drawn in rgb and images are left out (glitch
     * copies). GIF frames are timed from startTime.
     */
    static void drawLine(GuiGraphicsExtractor graphics, Font font, String line, int x, int y, int rgb,
                         boolean tint, float alpha, long startTime) {
        int baseRgb = rgb;
        StringBuilder run = new StringBuilder();
        for (String token : tokenize(line)) {
            Image image = parseImage(token);
            if (image == null && !isHidden(token)) {
                run.append(token);
                continue;
            }
            x = flush(graphics, font, run, x, y, rgb, alpha, !tint);
            if (image != null) {
                int width = imageWidth(font, image);
                Identifier frame = tint ? null
                    : ScreenTextRenderer.texture(image.path(), startTime, image.speed(), image.loop());
                if (frame != null) {
                    ScreenTextCompat.drawTexture(graphics, frame, x, y, 0f, 0f, width, font.lineHeight,
                        width, font.lineHeight, alpha);
                }
                x += width;
            } else if (!tint) {
                rgb = colorAfter(token, rgb, baseRgb);
            }
        }
        flush(graphics, font, run, x, y, rgb, alpha, !tint);
    }

    /** Draws the collected text, empties it and returns the x where it ends. */
    private static int flush(GuiGraphicsExtractor graphics, Font font, StringBuilder run, int x, int y,
                             int rgb, float alpha, boolean shadow) {
        if (run.length() == 0) {
            return x;
        }
        int end = graphics.drawString(font, run.toString(), x, y, ScreenTextRenderer.argb(alpha, rgb), shadow);
        run.setLength(0);
        return end;
    }

    /** The colour in effect after token: #RRGGBB and §0-§f set it, §r restores the base colour. */
    private static int colorAfter(String token, int rgb, int baseRgb) {
        if (token.length() == 7 && token.startsWith("#")) {
            return Integer.parseInt(token.substring(1), 16);
        }
        if (token.length() == 2 && token.charAt(0) == '§') {
            char code = Character.toLowerCase(token.charAt(1));
            int index = LEGACY_CODES.indexOf(code);
            if (index >= 0) return LEGACY_COLORS[index];
            if (code == 'r') return baseRgb;
        }
        return rgb;
    }

    /**
     * Tokens DelayTextProcessor does not count as visible (delay tags and the controls its
     * consumesDelay skips), which are therefore never drawn as text.
     */
    private static boolean isHidden(String token) {
        return DelayTextProcessor.isInvisibleControl(token) || !DelayTextProcessor.consumesDelay(token);
    }

    /**
     * A {"…"} tag whose first part is a .png or .gif path; the parts after ';' are key:value
     * options like those of the delay tags. A bare path is read from the screentext namespace.
     */
    private static Image parseImage(String token) {
        if (token.length() < 4 || !token.startsWith("{\"") || !token.endsWith("\"}")) {
            return null;
        }
        String[] parts = token.substring(2, token.length() - 2).split(";");
        String path = parts[0].trim();
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png") && !lower.endsWith(".gif")) {
            return null;
        }
        float speed = 1.0f;
        boolean loop = true;
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (colon < 0) continue;
            String key = parts[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = parts[i].substring(colon + 1).trim();
            if (key.equals("loop")) {
                loop = !value.equalsIgnoreCase("false");
            } else if (key.equals("speed")) {
                try {
                    speed = Math.max(0.0f, Math.min(2.0f, Float.parseFloat(value.replace(',', '.'))));
                } catch (NumberFormatException ignored) {
                    // An unreadable speed keeps 1.0
                }
            }
        }
        return new Image(TexturePreloader.normalizeTexturePath(path), speed, loop);
    }

    /** One line high, keeping the image's aspect ratio. */
    private static int imageWidth(Font font, Image image) {
        int[] size = ScreenTextRenderer.imageSize(image.path());
        return Math.max(1, Math.round(font.lineHeight * size[0] / (float) size[1]));
    }
}
