/*
 * Tests three texture helpers: path normalizing in TexturePreloader, ScreenTextTextureLoader
 * loading PNGs from config/screentext/textures and caching loaded and failed paths, and the way
 * GifTextureManager.GifAnimation chooses a frame over time. The loader test writes a real file
 * under the working directory. In its finally block it deletes that file and clears the cache, so
 * later tests start with an empty cache.
 */
package org.evsario.screentext.client.texture;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

import org.evsario.screentext.TestGame;
import org.junit.jupiter.api.Test;

class TextureRulesTest {
    /** Paths without a namespace or assets/ prefix get the screentext namespace, trimmed. */
    @Test
    void normalizeTexturePath() {
        assertEquals("screentext:textures/a.png", TexturePreloader.normalizeTexturePath(" textures/a.png "));
        assertEquals("minecraft:b.png", TexturePreloader.normalizeTexturePath("minecraft:b.png"));
        assertEquals("assets/ns/c.png", TexturePreloader.normalizeTexturePath("assets/ns/c.png"));
        assertNull(TexturePreloader.normalizeTexturePath(null));
    }

    /** The loader strips screentext: and textures/, cleans the id, and keeps a failed path failed until clearCache. */
    @Test
    void loaderPathsAndFailedPaths() throws Exception {
        TestGame.fresh();
        Path dir = Path.of("config/screentext/textures/rules");
        Path file = dir.resolve("My Icon.png");
        Files.createDirectories(dir);
        try {
            // With no file on disk, this first lookup marks the path as failed.
            assertNull(ScreenTextTextureLoader.getOrLoadTexture("screentext:rules/My Icon.png"), "missing file");
            ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
            // The file exists now, yet the same path still gives null, because the earlier failure
            // is cached.
            assertNull(ScreenTextTextureLoader.getOrLoadTexture("screentext:rules/My Icon.png"), "failed path not retried");
            ScreenTextTextureLoader.clearCache();
            // For the id, the loader drops textures/ and adds custom/. It also lowers the case and
            // turns the space into an underscore, so "textures/rules/My Icon.png" becomes
            // "custom/rules/my_icon.png".
            assertEquals("screentext:custom/rules/my_icon.png",
                ScreenTextTextureLoader.getOrLoadTexture("screentext:textures/rules/My Icon.png").toString());
            assertTrue(ScreenTextTextureLoader.isLoaded("screentext:textures/rules/My Icon.png"));
            // The path with textures/ and the one without it lead to the same loaded entry, so
            // either gives the 3x5 size read from the written image.
            assertArrayEquals(new int[] {3, 5}, ScreenTextTextureLoader.getTextureDimensions("screentext:rules/My Icon.png"));
            // A path that was never loaded gets the 16x16 default.
            assertArrayEquals(new int[] {16, 16}, ScreenTextTextureLoader.getTextureDimensions("screentext:rules/none.png"));
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
            ScreenTextTextureLoader.clearCache();
        }
    }

    /** GIF frames follow their delays, scaled by speed (clamped to 0..2); without loop the last frame holds. */
    @Test
    void gifFrameTimingWithSpeedAndLoop() {
        List<Identifier> ids = List.of(new Identifier("t", "f0"), new Identifier("t", "f1"), new Identifier("t", "f2"));
        // The frame delays are 100, 200 and 100 ms. Frame 0 covers 0 to 100, frame 1 covers 100 to
        // 300 and frame 2 covers 300 to 400, so one loop takes 400 ms. The first argument of
        // getCurrentFrame is elapsed time, not a timestamp.
        GifTextureManager.GifAnimation gif = new GifTextureManager.GifAnimation(ids, List.of(100, 200, 100), 1, 1);
        assertEquals(ids.get(1), gif.getCurrentFrame(150, 1, true));
        // 450 mod 400 is 50, which falls inside frame 0.
        assertEquals(ids.get(0), gif.getCurrentFrame(450, 1, true), "loop wraps after 400 ms");
        assertEquals(ids.get(2), gif.getCurrentFrame(450, 1, false), "no loop holds the last frame");
        // Speed 2 turns 100 ms into 200 ms of GIF time, which lies in frame 1. With speed 5
        // clamped to 2, 150 ms becomes 300 ms, the start of frame 2.
        assertEquals(ids.get(1), gif.getCurrentFrame(100, 2, true), "speed 2 plays twice as fast");
        assertEquals(ids.get(2), gif.getCurrentFrame(150, 5, true), "speed clamped to 2");
        assertEquals(ids.get(0), gif.getCurrentFrame(999, 0, true), "speed 0 stays on the first frame");
        // hasFinished takes a start timestamp, not elapsed time. 250 ms ago at speed 2 gives 500
        // ms of GIF time, past the 400 ms length, while at speed 1 it gives only 250 ms.
        long start = System.currentTimeMillis() - 250;
        assertTrue(gif.hasFinished(start, 2));
        assertFalse(gif.hasFinished(start, 1));
        assertFalse(gif.hasFinished(start, 0), "a stopped GIF never finishes");
    }
}
