/*
 * Drives each /screentext subcommand as an example input line through TestGame and checks either
 * the printed reply or the frame that follows. A frame is compared as the toString of each drawn
 * item: its kind, its text or texture, its ARGB colour and its screen box on the 400x200 GUI.
 * image() writes test images under config/screentext/textures and records every path it creates,
 * so clean() can delete them afterwards. Timers are aged with shiftCreationTime rather than by
 * waiting, while moves, fades and GIF frames rely on short sleeps.
 */
package org.evsario.screentext.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.evsario.screentext.TestGame;
import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.display.TextDisplay;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.TextureDisplayManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The `/screentext` client commands, run as example input lines. */
class CommandJobsTest {
    /**
     * Relative to the working directory; texture commands name files here by bare name, e.g.
     * cmdj_bg.png draws as screentext:custom/cmdj_bg.png.
     */
    private static final Path DIR = Path.of("config/screentext/textures");
    /**
     * Created paths in creation order, with the directory first whenever this test made it.
     */
    private final List<Path> made = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        TestGame.fresh();
    }

    @AfterEach
    void clean() throws Exception {
        // Walking backwards deletes the files before the directory made for them; deleteIfExists
        // ignores files that are already gone.
        for (int i = made.size() - 1; i >= 0; i--) Files.deleteIfExists(made.get(i));
    }

    /**
     * An empty result means every command ran without printing, which is how success shows.
     */
    static List<String> st(String... commands) throws Exception {
        List<String> out = new ArrayList<>();
        for (String c : commands) out.addAll(TestGame.run("/screentext " + c));
        return out;
    }

    static List<String> frame() {
        // e.g. text "Hi" color=FFFFFFFF at (0.0, 0.0)-(12.0, 9.0), so tests can match whole
        // strings.
        return TestGame.frame().stream().map(Object::toString).toList();
    }

    /** An 8x4 PNG, or a 4x4 GIF with one frame per delay (hundredths of a second), under config/screentext/textures. */
    Path image(String name, int... delays) throws Exception {
        // The directory is recorded only when this call creates it, so an existing folder is never
        // deleted.
        if (Files.notExists(DIR)) made.add(Files.createDirectories(DIR));
        Path file = DIR.resolve(name);
        // The path is recorded before writing, so clean() still removes a partly written file.
        made.add(file);
        // Any other name becomes a GIF with one frame per delay.
        if (name.endsWith(".png")) {
            TestGame.png(file, 8, 4);
        } else {
            TestGame.gif(file, 4, 4, delays);
        }
        return file;
    }

    /** Each background branch draws its text, fill or texture at the anchored place. */
    @Test
    void displayWithEachBackground() throws Exception {
        image("cmdj_bg.png");
        // &c makes "Hello" FFFF5555, b has a ROUNDED #F0A box at opacity 0.5, and c uses the PNG
        // as its background.
        assertEquals(List.of(), st("display a CENTER TOP 1 0 disablebackground 0 1 none none &cHello",
            "display b LEFT DOWN 1 0 enablebackground \"#F0A\" 0.5 ROUNDED 1 0 1 none none Hi",
            "display c 50 50 1 0 backgroundtexture cmdj_bg.png 0.5 1 0 1 none none Tx"));
        List<String> f = frame();
        // CENTER on the 400-wide screen puts the 30-wide text at (400 - 30) / 2 = 185, and TOP
        // puts it at y 0.
        assertTrue(f.contains("text \"Hello\" color=FFFF5555 at (185.0, 0.0)-(215.0, 9.0)"), f::toString);
        // ROUNDED cuts the corners: three fills of #F0A at opacity 0.5 around 4x3 padding
        assertTrue(f.contains("fill  color=80FF00AA at (2.0, 185.0)-(18.0, 200.0)"), f::toString);
        // This side strip is inset 2 at the top and bottom, which leaves the cut corners empty.
        assertTrue(f.contains("fill  color=80FF00AA at (0.0, 187.0)-(2.0, 198.0)"), f::toString);
        // The text sits 4 in from the box's left edge and ends 3 above the screen bottom, at 197.
        assertTrue(f.contains("text \"Hi\" color=FFFFFFFF at (4.0, 188.0)-(16.0, 197.0)"), f::toString);
        // Opacity 0.5 gives alpha 80 on a white tint, and the box is centred on the 50% point,
        // (200, 100).
        assertTrue(f.contains("texture screentext:custom/cmdj_bg.png color=80FFFFFF at (190.0, 92.5)-(210.0, 107.5)"),
            f::toString);
        // All three fills come from b's rounded box; neither a nor the textured c adds a fill.
        assertEquals(3, f.stream().filter(s -> s.startsWith("fill")).count(), "no fill without enablebackground");
    }

    /** A countdown shows the text around the quoted time and plays its tick sound. */
    @Test
    void timerCountsDown() throws Exception {
        // The quoted sound plays on each tick, and the quoted "00:01:30" marks where the time goes
        // between "Left" and "s".
        st("timer t RIGHT CENTER 1 0 disablebackground 0 1 none none \"block.note_block.pling\" Left \"00:01:30\" s");
        // Moving the creation time back 1500 ms counts as 1.5 s elapsed: 90 - 1.5 = 88.5 s shows
        // as 01:28, so the fraction is dropped and the zero hours are left out.
        TimerDisplayManager.getTimer("t").shiftCreationTime(-1500);
        List<List<String>> f = new ArrayList<>();
        // The sound player prints to standard output during the frame, so the capture sees the
        // tick.
        String sounds = TestGame.printed(() -> f.add(frame()));
        // RIGHT puts the 72-wide text's right edge at 400; CENTER centres its 9-high box on y 100.
        assertTrue(f.get(0).contains("text \"Left 01:28 s\" color=FFFFFFFF at (328.0, 95.5)-(400.0, 104.5)"), f::toString);
        assertTrue(sounds.contains("sound: minecraft:block.note_block.pling volume 1.0"), sounds);
    }

    /** A counter counts up at its "timer" marker or appended, with or without decimals. */
    @Test
    void counterCountsUp() throws Exception {
        // true shows decimals; k puts the time at its quoted marker, while d has no marker and
        // gets the time appended straight after "Deaths:" with no space.
        st("counter k LEFT TOP 1 0 disablebackground 0 1 none none none true Kills: \"timer\" x",
            "counter d LEFT DOWN 1 0 disablebackground 0 1 none none none false Deaths:");
        // 65.43 s shows as 01:05.4x; the last digit is left free because real time passes before
        // the frame.
        TimerDisplayManager.getTimer("k").shiftCreationTime(-65_430);
        // 61.2 s without decimals shows as 01:01.
        TimerDisplayManager.getTimer("d").shiftCreationTime(-61_200);
        List<String> t = TestGame.texts(TestGame.frame());
        assertTrue(t.stream().anyMatch(s -> s.matches("Kills: 01:05\\.4\\d x")), t::toString);
        assertTrue(t.contains("Deaths:01:01"), t::toString);
    }

    /** A stopped counter stays frozen; resuming leaves out the paused time. */
    @Test
    void stopAndResumeTimer() throws Exception {
        st("counter c LEFT TOP 1 0 disablebackground 0 1 none none none true \"timer\"", "stoptimer c");
        List<String> stopped = TestGame.texts(TestGame.frame());
        Thread.sleep(150);
        // Equal texts after a 150 ms sleep show the stopped counter does not advance.
        assertEquals(stopped, TestGame.texts(TestGame.frame()), "stopped time does not run");
        st("resumetimer c");
        Thread.sleep(50);
        String resumed = TestGame.texts(TestGame.frame()).get(0);
        // About 50 ms has run since the resume, so .04 to .19 passes, but a count that included
        // the 150 ms pause would be at least .20.
        assertTrue(resumed.matches("00:00\\.(0[4-9]|1\\d)"), "runs again, the 150 ms paused not counted: " + resumed);
    }

    /** move without tail (STEP, at once) and with preset, time and colour. */
    @Test
    void moveDisplay() throws Exception {
        // STEP jumps at once; scale 2 doubles the 12x9 text to 24x18, placed flush with the
        // bottom-right corner at (376, 182).
        st("display a CENTER TOP 1 0 disablebackground 0 1 none none Hi", "move a RIGHT DOWN 2 0 STEP");
        assertTrue(frame().contains("text \"Hi\" color=FFFFFFFF at (376.0, 182.0)-(400.0, 200.0)"));
        st("move a 25 50 1 0 LINEAR PULSE 0.1 RED");
        TextDisplay a = TextDisplayManager.getDisplay("a");
        assertTrue(a.isMoving());
        assertEquals(AnimationPreset.PULSE, a.getAnimationPreset());
        // Sleeping past the 0.1 s move lets the next frame finish it.
        Thread.sleep(150);
        List<String> f = frame();
        // RED is drawn as FFFF5555.
        assertTrue(f.get(0).startsWith("text \"Hi\" color=FFFF5555"), f::toString);
        // A NONE target clears the anchor the move started with, at the end
        assertEquals(List.of(25f, 50f, "NONE", "NONE"), List.of(a.getPosX(), a.getPosY(), a.getAlignX(), a.getAlignY()));
        st("move a LEFT TOP 1 0 SMOOTH SHAKE");
        assertEquals(AnimationPreset.SHAKE, a.getAnimationPreset());
        // The target anchor is set as soon as the move starts.
        assertEquals("LEFT", a.getTargetAlignX());
    }

    /** move_reset goes back to the original place, with each optional tail. */
    @Test
    void moveReset() throws Exception {
        st("display a LEFT TOP 1 0 disablebackground 0 1 none none Hi", "move a RIGHT DOWN 1 0 STEP", "move_reset a STEP");
        // The STEP reset is back at the LEFT TOP origin in the very next frame.
        assertTrue(frame().contains("text \"Hi\" color=FFFFFFFF at (0.0, 0.0)-(12.0, 9.0)"));
        TextDisplay a = TextDisplayManager.getDisplay("a");
        st("move a RIGHT DOWN 1 0 STEP", "move_reset a");
        assertTrue(a.isMoving(), "default SMOOTH over 1000 ms");
        // The reset target is the original x, 0 for a LEFT anchor.
        assertEquals(0f, a.getTargetPosX());
        st("move_reset a STEP SPIN");
        assertEquals(AnimationPreset.SPIN, a.getAnimationPreset());
        st("move a RIGHT DOWN 1 0 STEP", "move_reset a LINEAR 0.1");
        Thread.sleep(150);
        frame();
        // 0.1 s without a preset ends the move before the frame but keeps SPIN.
        assertEquals(List.of(false, AnimationPreset.SPIN), List.of(a.isMoving(), a.getAnimationPreset()),
            "a time without a preset keeps the preset and sets the length");
        st("move a RIGHT DOWN 1 0 STEP", "move_reset a LINEAR WAVE 0.1");
        Thread.sleep(150);
        frame();
        // The reset restores the original anchors as well as the position.
        assertEquals(List.of(0f, 0f, "LEFT", "TOP", AnimationPreset.WAVE),
            List.of(a.getPosX(), a.getPosY(), a.getAlignX(), a.getAlignY(), a.getAnimationPreset()));
    }

    /** PNG at its size times scale; GIF fullscreen; speed and the loop flag time the frames. */
    @Test
    void textures() throws Exception {
        image("cmdj_t.png");
        // Two GIF frames of 30 hundredths each, 300 ms apiece and 600 ms in all.
        image("cmdj_t.gif", 30, 30);
        // f is placed at 10 10 with speed 2 and looping; p is the 8x4 PNG at scale 2 and speed 1.
        st("texture f 10 10 fullscreen 0 0 1 none none 2 true cmdj_t.gif",
            "texture p LEFT TOP 2 0 0 1 none none 1 true cmdj_t.png");
        List<String> f = frame();
        // Scale 2 draws the 8x4 PNG as 16x8 at the top-left corner.
        assertTrue(f.contains("texture screentext:custom/cmdj_t.png color=FFFFFFFF at (0.0, 0.0)-(16.0, 8.0)"), f::toString);
        st("texture s2 RIGHT DOWN 1 0 0 1 none none 2 false cmdj_t.gif",
            "texture s1 LEFT DOWN 1 0 0 1 none none 1 false cmdj_t.gif");
        long created = TextureDisplayManager.getTexture("s1").getCreationTime();
        // Waits until 420 ms after s1 was created; Math.max turns a moment already past into no
        // wait.
        Thread.sleep(Math.max(0, created + 420 - System.currentTimeMillis()));
        f = frame();
        // 2 frames of 300 ms: at 420 ms speed 1 shows frame 1, speed 2 has ended unless it loops
        assertTrue(f.stream().anyMatch(s -> s.matches("texture .*_frame1 .* at \\(0.0, 196.0\\)-\\(4.0, 200.0\\)")), f::toString);
        // At speed 2 the 600 ms GIF lasts 300 ms and, not looping, is gone by 420 ms.
        assertNull(TextureDisplayManager.getTexture("s2"), "non-looping GIF removed at its end");
        assertTrue(f.stream().anyMatch(s -> s.matches("texture .*_frame\\d .* at \\(0.0, 0.0\\)-\\(400.0, 200.0\\)")),
            "a looping GIF stays; fullscreen covers the screen whatever the place and scale: " + f);
        // Exactly f, p and s1 remain.
        assertEquals(3, f.size());
    }

    /** Remove an id at once, one with a fade, and all. */
    @Test
    void remove() throws Exception {
        st("display a 10 10 1 0 disablebackground 0 1 none none A", "display b 50 50 1 0 disablebackground 0 1 none none B",
            "timer t 90 90 1 0 disablebackground 0 1 none none none \"0:30\"", "remove a", "remove b 4");
        assertNull(TextDisplayManager.getDisplay("a"));
        Thread.sleep(60);
        List<String> f = frame();
        // Partway through the fade, b's alpha is below FF.
        assertTrue(f.stream().anyMatch(s -> s.startsWith("text \"B\"") && !s.contains("color=FF")), "b fades: " + f);
        Thread.sleep(160);
        // After 220 ms in all the fade has ended and b is gone.
        assertFalse(TestGame.texts(TestGame.frame()).contains("B"), "b is removed when its fade ends");
        st("remove all");
        assertEquals(List.of(), frame());
        // remove all also empties the timers, not just what is drawn.
        assertTrue(TimerDisplayManager.getTimers().isEmpty());
    }

    /** list counts each kind and describes each entry. */
    @Test
    void list() throws Exception {
        image("cmdj_l.png");
        st("display a CENTER TOP 1 0 disablebackground 0 1 none none A",
            "counter k 10 20 1 0 disablebackground 0 1 none none \"ui.button.click\" true K",
            "texture x 30 40 2 45 0 1 none none 1 true cmdj_l.png", "stoptimer k");
        List<String> out = st("list");
        assertTrue(out.get(0).contains("ScreenText List"), "header; its box glyphs are left unchecked");
        assertEquals("§7Displays: §f1", out.get(1));
        // The CENTER/TOP keywords are stored as the percent position 50.0, 0.0.
        assertEquals("  §aa §7pos: 50.0, 0.0  scale: 1.0  rot: 0  §8anchor: CENTER/TOP", out.get(2));
        assertEquals("§7Timers: §f1", out.get(3));
        // Checks the paused time, the paused marker and the sound name; the text between them is
        // left free.
        assertTrue(out.get(4).matches(".*k §7pos: 10\\.0, 20\\.0  00:00\\.\\d\\d §c\\(paused\\)  .* ui\\.button\\.click  §6\\.ms"),
            out.get(4));
        assertEquals(List.of("§7Textures: §f1", "  §6x §7pos: 30.0, 40.0  scale: 2.0  rot: 45", "§7Total: §f3"),
            out.subList(5, 8));
    }

    /** reload reports the textures queued and drops the cached image. */
    @Test
    void reload() throws Exception {
        Path png = image("cmdj_r.png");
        st("texture x LEFT TOP 1 0 0 1 none none 1 true cmdj_r.png");
        assertTrue(frame().get(0).endsWith("(0.0, 0.0)-(8.0, 4.0)"));
        // The file on disk is replaced with a 16x16 image while the 8x4 one stays cached.
        TestGame.png(png, 16, 16);
        assertTrue(frame().get(0).endsWith("(0.0, 0.0)-(8.0, 4.0)"), "cached until reload");
        // Only x is active, so one texture is queued.
        assertEquals(List.of("§aScreenText textures reloaded. §7Active textures queued: §f1"), st("reload"));
        assertTrue(frame().get(0).endsWith("(0.0, 0.0)-(16.0, 16.0)"), "reload drops the cached image");
    }

    /** Tab completion offers ids, colours, presets and texture paths by prefix. */
    @Test
    void tabCompletion() throws Exception {
        image("cmdj_tab.gif", 30);
        image("cmdj_other.png");
        st("display a 1 1 1 0 disablebackground 0 1 none none A", "timer t 1 1 1 0 disablebackground 0 1 none none none 1:00");
        assertTrue(List.of(TestGame.run("tab /screentext remove ").get(0).split(" ")).containsAll(List.of("a", "t", "all")));
        // stoptimer offers only timer ids, so display a is left out.
        assertEquals(List.of("suggestions: t"), TestGame.run("tab /screentext stoptimer "), "timer ids only");
        assertTrue(TestGame.run("tab /screentext display a 1 1 1 0 enablebackground ").get(0).contains(" DARK_BLUE "));
        assertTrue(TestGame.run("tab /screentext move a 1 1 1 0 LINEAR ").get(0).contains(" HEARTBEAT "));
        // The path prefix matches regardless of case and completes to the stored lower-case name;
        // cmdj_other.png does not match cmdj_t.
        assertEquals(List.of("suggestions: screentext:textures/cmdj_tab.gif"),
            TestGame.run("tab /screentext texture x 1 1 1 0 0 1 none none 1 true SCREENTEXT:textures/CMDJ_T"));
    }
}
