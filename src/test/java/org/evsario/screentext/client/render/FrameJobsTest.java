/*
 * Draws displays, timers and textures through TestGame.frame() and checks each drawn element's
 * kind, text, corners and colour. The tests cover placement, backgrounds, animations, moves,
 * inline colours and images, delayed reveals, sounds and removal after fading. The asserted
 * coordinates place the screen edges at 400 by 200. Timing runs on real time through Thread.sleep,
 * so checks that depend on elapsed time allow ranges. cleanUp deletes the PNGs written into the
 * textures folder and sets the player's health back to 20.
 */
package org.evsario.screentext.client.render;

import static org.evsario.screentext.TestGame.frame;
import static org.evsario.screentext.TestGame.run;
import static org.evsario.screentext.TestGame.texts;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;

import org.evsario.screentext.TestGame;
import org.evsario.screentext.client.display.TextDisplay;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FrameJobsTest {
    private static final Path TEXTURES = Path.of("config/screentext/textures");

    @BeforeEach
    void fresh() throws Exception {
        TestGame.fresh();
    }

    @AfterEach
    void cleanUp() throws Exception {
        Files.deleteIfExists(TEXTURES.resolve("frames_bg.png"));
        Files.deleteIfExists(TEXTURES.resolve("frames_icon.png"));
        Minecraft.getInstance().player.health = 20;
    }

    /** Anchor, scale, rotation, background colour/opacity, texture background, fade-out, hidden HUD. */
    @Test
    void drawsPlacedScaledRotatedWithBackgroundsAndFades() throws Exception {
        TestGame.png(TEXTURES.resolve("frames_bg.png"), 4, 4);
        // Display a is anchored RIGHT DOWN at scale 2 and turned 180 degrees, with a RED
        // background at 0.5 and a display opacity of 0.5.
        run("/screentext display a RIGHT DOWN 2 180 enablebackground RED 0.5 SQUARE 1 0 0.5 none none Hi",
            "/screentext display b LEFT TOP 1 0 backgroundtexture frames_bg.png 1 1 0 1 none none B");
        List<Drawn> f = frame();
        Drawn fill = find(f, "fill", ""), hi = find(f, "text", "\"Hi\"");
        // Turned 180 degrees, the first corner is the bottom-right, so the 2x block spans 40 by 30
        // back from 400, 200.
        assertEquals(List.of(400f, 200f, 360f, 170f), corners(fill), "2x block in the bottom-right corner, turned 180 degrees");
        assertEquals(List.of(392f, 194f, 368f, 176f), corners(hi), "text inside its padding, turned with the block");
        // Alpha 0x40 is 0.5 times 0.5 of full opacity.
        assertEquals(0x40FF5555, fill.color(), "background opacity times display opacity");
        assertEquals(0x80FFFFFF, hi.color(), "display opacity");
        // The 14 by 15 texture covers the text B plus its padding.
        assertEquals(List.of(0f, 0f, 14f, 15f), corners(find(f, "texture", "screentext:custom/frames_bg.png")),
            "texture background stretched over text and padding");
        run("/screentext remove a 4");
        // 50 ms into a 4-tick fade, which is 200 ms at 20 ticks per second, alpha should be near
        // three quarters of 0x80; the range allows timing drift.
        Thread.sleep(50);
        int alpha = find(frame(), "text", "\"Hi\"").color() >>> 24;
        assertTrue(alpha > 0x08 && alpha < 0x78, "fading out over 4 ticks: " + alpha);
        // hud toggles the hidden state; the second call shows the HUD again for later tests.
        run("hud");
        assertTrue(frame().isEmpty(), "nothing is drawn while the HUD is hidden");
        run("hud");
    }

    /** An in-animation starts off-screen; a move blends to its anchor and colour; a preset offsets. */
    @Test
    void animatesMovesRecoloursAndAppliesPresets() throws Exception {
        run("/screentext display in 50 50 1 0 disablebackground 0 1 left_in none In",
            "/screentext display m 50 20 1 0 disablebackground 0 1 none none Mv",
            "/screentext move m RIGHT 20 1 0 LINEAR NONE 0.1 RED");
        assertTrue(find(frame(), "text", "\"In\"").x2() < 0, "left_in starts a screen width to the left");
        Thread.sleep(150);
        Drawn mv = find(frame(), "text", "\"Mv\"");
        assertEquals(400f, mv.x2(), "the RIGHT anchor applies at the end of the move");
        assertEquals(0xFFFF5555, mv.color(), "text colour transitioned to RED");
        run("/screentext move m 50 20 1 0 STEP X_CYCLE");
        Thread.sleep(150);
        // The offset is taken relative to m's resting place at x 50 on the 400-wide screen.
        float offset = find(frame(), "text", "\"Mv\"").x1() + 6 - 200;
        assertTrue(offset > 3 && offset <= 15, "X_CYCLE sways sideways: " + offset);
    }

    /** Placeholders, /n, #RRGGBB, inline image, delay reveal with its sound, timer tick sound. */
    @Test
    void resolvesPlaceholdersColoursImagesDelaysAndSounds() throws Exception {
        TestGame.png(TEXTURES.resolve("frames_icon.png"), 2, 1);
        Minecraft.getInstance().player.health = 15;
        String sounds = TestGame.printed(() -> {
            // /n breaks the line, #FF5555 colours the text after it, and {"frames_icon.png"} puts
            // the image inline.
            run("/screentext display p LEFT TOP 1 0 disablebackground 0 1 none none HP %stp_player_health%/n#FF5555R{\"frames_icon.png\"}",
                "/screentext timer t 50 90 1 0 disablebackground 0 1 none none block.note_block.hat \"00:00:09\"");
            List<Drawn> f = frame();
            assertEquals("HP 15", texts(f).get(0), "placeholder resolved on the first line");
            Drawn r = find(f, "text", "\"R\"");
            // The second line, R (6 wide) plus the 2:1 image scaled to a 9-high line (18 wide),
            // spans 3 to 27 and is centred on the first line's midpoint at 15.
            assertEquals(List.of(3f, 9f, 9f, 18f), corners(r), "second line, centred under the first");
            assertEquals(0xFFFF5555, r.color(), "#RRGGBB colours what follows");
            assertEquals(List.of(9f, 9f, 27f, 18f), corners(find(f, "texture", "screentext:custom/frames_icon.png")),
                "inline image one line high after the text");
            // Two characters at 2 ticks each take 200 ms, so the 220 ms sleep is enough to reveal
            // both.
            run("/screentext display q 50 50 1 0 disablebackground 0 1 none none {\"delay:2;sound:block.note_block.pling\"}AB");
            assertFalse(texts(frame()).contains("AB"), "delayed text is not shown yet");
            Thread.sleep(220);
            assertTrue(texts(frame()).contains("AB"), "one character per 2 ticks revealed");
        });
        assertTrue(sounds.contains("sound: minecraft:block.note_block.pling volume 1.0"), sounds);
        assertTrue(sounds.contains("sound: minecraft:block.note_block.hat volume 1.0"), sounds);
    }

    /** A finished timer fades out and is removed, as is a display whose fade has run out. */
    @Test
    void finishedTimersFadeOutAndFadedElementsAreRemoved() throws Exception {
        run("/screentext timer t 50 50 1 0 disablebackground 0 1 none none none \"00:00:01\"",
            "/screentext display d 50 20 1 0 disablebackground 0 1 none none D", "/screentext remove d 1");
        // Shifting back 1000 ms ends the one-second timer before the first frame; display d
        // already fades over 1 tick.
        TimerDisplayManager.getTimer("t").shiftCreationTime(-1000);
        // Both elements are still drawn while they fade.
        assertEquals(2, frame().size());
        assertTrue(TimerDisplayManager.getTimer("t").isFadingOut(), "a finished timer starts fading out");
        // 550 ms outlasts both fades, so the next frame removes both entries.
        Thread.sleep(550);
        assertTrue(frame().isEmpty());
        assertTrue(TimerDisplayManager.getTimers().isEmpty() && TextDisplayManager.getDisplays().isEmpty(), "faded elements are removed");
    }

    /** Move rules: SMOOTH eases ahead of LINEAR; an interrupted move continues from where it was; RIGHT DOWN ends on the screen edges. */
    @Test
    void moveEasingInterruptionAndAnchorsAtTheEnd() throws Exception {
        run("/screentext display l 0 10 1 0 disablebackground 0 1 none none L",
            "/screentext display s 0 30 1 0 disablebackground 0 1 none none S",
            "/screentext display e 50 50 1 0 disablebackground 0 1 none none E",
            "/screentext move l 100 10 1 0 LINEAR NONE 1", "/screentext move s 100 30 1 0 SMOOTH NONE 1",
            "/screentext move e RIGHT DOWN 1 0 BOUNCE NONE 0.1");
        // 150 ms into the two one-unit moves, SMOOTH must be more than 10 pixels ahead of LINEAR.
        Thread.sleep(150);
        frame();
        TextDisplay l = TextDisplayManager.getDisplay("l");
        float at = l.getPosX();
        assertTrue(TextDisplayManager.getDisplay("s").getPosX() > at + 10, "SMOOTH (ease-out) runs ahead of LINEAR");
        // Starting a new move while l is still moving marks it interrupted and starts from its
        // current drawn x.
        run("/screentext move l 0 10 1 0 LINEAR NONE 1");
        assertTrue(l.isMoveInterrupted());
        assertEquals(at, l.getStartPosX(), "the new move starts where the interrupted one was drawn");
        Drawn e = find(frame(), "text", "\"E\"");
        // E is 6 by 9, and once BOUNCE ends its right and bottom edges rest on 400 and 200.
        assertEquals(List.of(394f, 191f, 400f, 200f), corners(e), "right and bottom edges on the screen edges");
    }

    /**
     * First element that matches both kind and text; orElseThrow fails the test when nothing was
     * drawn.
     */
    private static Drawn find(List<Drawn> drawn, String kind, String text) {
        return drawn.stream().filter(d -> d.kind().equals(kind) && d.text().equals(text)).findFirst().orElseThrow();
    }

    private static List<Float> corners(Drawn d) {
        return List.of(d.x1(), d.y1(), d.x2(), d.y2());
    }
}
