/*
 * Fixes the parsing rules that ScreenTextNetworkHandler applies to semicolon-separated server
 * payloads, each sent through TestGame.run as "server " plus the payload. The parameterized tests
 * walk the display, timer, counter and texture layouts, where the field count and each field's
 * type decide whether a slot is a delay, a sound, a flag or part of the text. The plain tests
 * cover rejected payloads, decimal rounding, removal, stop and resume, timing kept when an id is
 * sent again, and the chunked texture list sent back to the server. Each test starts from
 * TestGame.fresh() and checks results by reading the managers' maps.
 */
package org.evsario.screentext.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.evsario.screentext.TestGame;
import org.evsario.screentext.client.display.TextDisplay;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplay;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.TextureDisplay;
import org.evsario.screentext.client.texture.TextureDisplayManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Rules of the server path: payload layouts, rounding, removal, timing, texture paths, chunking. */
class ServerRulesTest {
    /**
     * Eleven new-layout fields after the id, ending in a separator so tests can append the
     * animation fields, or a delay before them. With display;a in front and NONE;NONE;text after,
     * that makes 16 slots, and a delay makes 17.
     */
    static final String NEW = ";50;50;1;0;false;none;1;none;1;0;1;";

    @BeforeEach
    void start() throws Exception {
        TestGame.fresh();
    }

    /**
     * Payloads run one at a time in the given order, so each later payload sees the state the
     * earlier ones left.
     */
    static void server(String... payloads) throws Exception {
        for (String p : payloads) TestGame.run("server " + p);
    }

    /** Display layouts: old flag in field 5, new fields, delay only with 17 slots and a number. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "display;a;10;20;1;true;none;0.5;none;0;0;x;y|x;y|0|false|",
        "display;a;LEFT;50;1;0;true;red;1;none;1;0;1;NONE;NONE;a;b|a;b|0|true|",
        "display;a;50;50;1;0;true;red;1;none;1;0;1;3;NONE;NONE;&aHi 1.234|§aHi 1.2|3|true|",
        "display;a;50;50;1;0;texture; bg/x.png ;1;none;1;0;1;NONE;NONE;T|T|0|false|screentext:bg/x.png"})
    void displayLayouts(String payload, String text, int delay, boolean bg, String bgTexture) throws Exception {
        // Row 1 is the 12-field old layout, so x;y is the whole rest of the line and the none
        // colour turns the background off. Row 3 puts 3 in field 13 of 17, giving the delay, while
        // & becomes § and 1.234 rounds to 1.2. Row 4 trims " bg/x.png " and prefixes it with
        // screentext:.
        server(payload);
        TextDisplay d = TextDisplayManager.getDisplay("a");
        assertEquals(text, d.getText(), "semicolons in the text are kept");
        assertEquals(delay, d.getDelay());
        assertEquals(bg, d.isBackgroundEnabled(), "background only with the flag and a colour other than none");
        assertEquals(bgTexture, d.getBackgroundTexture(), "a bare texture path gets screentext:");
    }

    /** Timer layouts: old and new, the time word, the sound field with '~', delay with 18 slots. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "timer;t;50;50;1;true;none;0;none;0;0;Round 2 ends 1:30 now|'Round 2 ends '|none|1.0|0|90",
        "timer;t" + NEW + "NONE;NONE;Wave 3|'Wave '|none|1.0|0|3",
        "timer;t" + NEW + "NONE;NONE;ding~vol:150;x;\"0:05\"|x;%TIMER%|ding|1.0|0|5",
        "timer;t" + NEW + "3;NONE;NONE;ding~vol:0.25;1:00||ding|0.25|3|60"})
    void timerLayouts(String payload, String text, String sound, float volume, int delay, int seconds) throws Exception {
        // Row 1 cuts the text at its last time word 1:30, giving 90 seconds, and the trailing now
        // is dropped. Row 2 reads the bare 3 as 3 seconds. Row 3 reads ding~vol:150 as ding at
        // full volume and keeps x; before the quoted time. Row 4 has 18 slots, so 3 is the delay,
        // and only 1:00 is left, so the text is empty.
        server(payload);
        TimerDisplay t = TimerDisplayManager.getTimer("t");
        // Creation moves 500 ms into the future, so the milliseconds the test itself takes cannot
        // drop the count a second before it is read.
        t.shiftCreationTime(500);
        // CsvSource turns an empty column into null, which stands for an empty text here.
        assertEquals(text == null ? "" : text, t.getCustomText(), "a quoted time marks its place, else the last time word ends the text");
        assertEquals(sound, t.getTickSound(), "'~' stands for ';' in the sound field");
        assertEquals(volume, t.getSoundVolume(), "volume above 1 is percent, clamped to 1");
        assertEquals(delay, t.getDelay());
        assertEquals(seconds, t.getCurrentTotalSeconds());
    }

    /** Counter fields: one extra field is showDecimals or sound, two are sound then showDecimals. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "NONE;NONE;true;Up|Up%TIMER%|none|true|0",
        "NONE;NONE;ding;\"timer\" left|%TIMER% left|ding|false|0",
        "NONE;NONE;ding;true;a;b|a;b%TIMER%|ding|true|0",
        "2;NONE;NONE;none;false;T|T%TIMER%|none|false|2"})
    void counterFields(String tail, String text, String sound, boolean decimals, int delay) throws Exception {
        // One extra field that reads as true is taken as showDecimals (row 1); otherwise it is the
        // sound (row 2). Two extra fields are sound and then showDecimals (row 3), and anything
        // after them, a;b here, is text. Row 4 fills all 19 slots, so its leading 2 is the delay.
        server("counter;k" + NEW + tail);
        TimerDisplay k = TimerDisplayManager.getTimer("k");
        assertEquals(text, k.getCustomText(), "quoted \"timer\" marks the count, else it is appended");
        assertEquals(sound, k.getTickSound());
        assertEquals(decimals, k.isShowDecimals());
        assertEquals(delay, k.getDelay(), "delay needs all 19 slots");
        assertTrue(k.isCountUp());
    }

    /** Texture fields: opacity/speed/loop only with the right types, fullscreen, path namespacing. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "fullscreen;0;0;0.5;NONE;NONE;3;false;icons/a.gif|screentext:icons/a.gif|1|0.5|2|false|true",
        "2;0;0;NONE;NONE;mc:tex/a;b.png|mc:tex/a;b.png|2|1|1|true|false",
        "2;0;0;0.5;NONE;NONE;assets/screentext/a.png|assets/screentext/a.png|2|0.5|1|true|false",
        "2;0;0;0.5;NONE;NONE;1.5;maybe;p.png|screentext:1.5;maybe;p.png|2|0.5|1|true|false"})
    void textureFields(String tail, String path, float scale, float opacity, float speed, boolean loop, boolean full)
            throws Exception {
        // Row 1: fullscreen in the scale slot leaves scale at 1, and speed 3 is clamped to 2. Row
        // 2 has no opacity slot, and its path keeps the colon and the semicolon. Row 3 keeps the
        // assets/ prefix. In row 4, maybe is not a boolean, so 1.5;maybe join the path and speed
        // and loop keep their defaults.
        server("texture;x;50;50;" + tail);
        TextureDisplay x = TextureDisplayManager.getTexture("x");
        assertEquals(path, x.getTexturePath(), "bare paths get screentext:, ':' or assets/ kept");
        assertEquals(scale, x.getScale());
        assertEquals(opacity, x.getOpacity());
        assertEquals(speed, x.getGifSpeed(), "speed clamped to 0..2");
        assertEquals(loop, x.isGifLoop());
        assertEquals(full, x.isFullscreen());
    }

    /** Too few fields or a bad number drops the command; unknown actions are ignored. */
    @Test
    void malformedPayloadsAddNothing() throws Exception {
        // Each payload is one field short of its layout, has a letter where x must be a number, or
        // names an unknown action.
        server("display;a;10;20;1;true;red;0.5;none;0;0", "display;a;10;20;1;0;true;red;1;none;1;0;1;NONE;NONE",
            "display;a;x;20;1;true;red;0.5;none;0;0;T", "timer;t;50;50;1;true;none;0;none;0;0",
            "counter;k;50;50;1;0;false;none;1;none;1;0;1;NONE;NONE", "texture;x;50;50;1;0;0;NONE;NONE", "bogus;a");
        assertTrue(TextDisplayManager.getDisplays().isEmpty());
        assertTrue(TimerDisplayManager.getTimers().isEmpty());
        assertTrue(TextureDisplayManager.getTextures().isEmpty());
    }

    /** Long decimals round to one place, {"…"} tokens are copied verbatim. */
    @Test
    void formatDecimals() {
        // 3.14159 rounds to 3.1 and 1.96 to 2.0, while 2.5 already has one decimal place and is
        // left as it is.
        assertEquals("3.1 and 2.5 and 2.0", ScreenTextNetworkHandler.formatDecimals("3.14159 and 2.5 and 1.96"));
        // The number inside the {"…"} token is copied unchanged; the 1.234 after it still rounds.
        assertEquals("{\"delay:1.234\"} 1.2", ScreenTextNetworkHandler.formatDecimals("{\"delay:1.234\"} 1.234"));
        assertEquals("{\"x 1.2", ScreenTextNetworkHandler.formatDecimals("{\"x 1.234"), "unterminated {\" rounds on");
    }

    /** remove all: entries without fade or out-animation go at once, the others fade; "ALL" is an id. */
    @ParameterizedTest
    @CsvSource({"'', 'b,u,y'", "';10', 'a,b,t,u,x,y'"})
    void removeAll(String fade, String left) throws Exception {
        // Each manager gets one entry without an out-animation and one with up_out, and remove;ALL
        // must then match none of the six.
        server("display;a" + NEW + "NONE;NONE;A", "display;b" + NEW + "NONE;up_out;B",
            "timer;t" + NEW + "NONE;NONE;1:00", "timer;u" + NEW + "NONE;up_out;1:00",
            "texture;x;50;50;1;0;0;NONE;NONE;x.png", "texture;y;50;50;1;0;0;NONE;up_out;y.png", "remove;ALL");
        assertEquals(6, TextDisplayManager.getDisplays().size() + TimerDisplayManager.getTimers().size()
            + TextureDisplayManager.getTextures().size(), "\"all\" is matched case-sensitively");
        // Without a fade, a, t and x go at once while b, u and y play up_out and stay fading. With
        // ;10 all six stay and fade.
        server("remove;all" + fade);
        List<String> ids = new ArrayList<>();
        // Gathers the fading ids from all three maps; sorting removes any dependence on map order.
        TextDisplayManager.getDisplays().forEach((id, d) -> { if (d.isFadingOut()) ids.add(id); });
        TimerDisplayManager.getTimers().forEach((id, d) -> { if (d.isFadingOut()) ids.add(id); });
        TextureDisplayManager.getTextures().forEach((id, d) -> { if (d.isFadingOut()) ids.add(id); });
        assertEquals(List.of(left.split(",")), ids.stream().sorted().toList());
    }

    /** remove by id reaches all three managers; an unparseable fade is 0. */
    @Test
    void removeById() throws Exception {
        // The id s exists in all three managers, and the fade soon cannot be parsed, so it counts
        // as 0 and every s goes at once.
        server("display;s" + NEW + "NONE;NONE;A", "timer;s" + NEW + "NONE;NONE;1:00",
            "texture;s;50;50;1;0;0;NONE;NONE;x.png", "remove;s;soon");
        assertNull(TextDisplayManager.getDisplay("s"));
        assertNull(TimerDisplayManager.getTimer("s"));
        assertNull(TextureDisplayManager.getTexture("s"));
    }

    /** stoptimer freezes, a second stop keeps the first stop time, resume excludes the pause. */
    @Test
    void stopResume() throws Exception {
        server("timer;t;50;50;1;false;none;0;none;0;0;0:01");
        // Drawing once before the stop lets the countdown run through a frame.
        TestGame.frame();
        server("stoptimer;t");
        TimerDisplay t = TimerDisplayManager.getTimer("t");
        // Five seconds back puts the one-second countdown well past its end, which a stopped timer
        // must ignore.
        t.shiftCreationTime(-5000);
        long created = t.getCreationTime();
        TestGame.frame();
        assertFalse(t.isFadingOut(), "a stopped countdown is never finished");
        TestGame.run("wait 100");
        // A second stop must keep the first stop time; otherwise the pause would measure about 0
        // and creation would barely move.
        server("stoptimer;t", "resumetimer;t");
        assertTrue(t.getCreationTime() - created >= 100, "resume moves creation time by the whole pause");
    }

    /** A re-sent id keeps its running time (same duration), restarts on another duration. */
    @Test
    void preservedTimingOnReplace() throws Exception {
        // The first round creates the timer, display and textures; the second resends the same ids
        // to compare their timings.
        server("timer;t" + NEW + "NONE;NONE;3:00", "display;d" + NEW + "NONE;NONE;A",
            "texture;x;50;50;1;0;0;NONE;NONE;x.png", "texture;y;50;50;1;0;0;NONE;NONE;y.png");
        // Two seconds elapsed; after the resend and the 500 ms guard, 180 minus about 1.5 seconds
        // leaves 178 whole seconds.
        TimerDisplayManager.getTimer("t").shiftCreationTime(-2000);
        long d = TextDisplayManager.getDisplay("d").getCreationTime();
        long x = TextureDisplayManager.getTexture("x").getCreationTime();
        long y = TextureDisplayManager.getTexture("y").getCreationTime();
        // Waiting 5 ms makes a restarted creation time strictly greater than the one saved above.
        TestGame.run("wait 5");
        server("timer;t" + NEW + "NONE;NONE;3:00", "display;d" + NEW + "NONE;NONE;B",
            "texture;x;50;50;1;0;0;NONE;NONE;x.png", "texture;y;50;50;1;0;0;NONE;NONE;z.png");
        TimerDisplayManager.getTimer("t").shiftCreationTime(500);
        assertEquals(178, TimerDisplayManager.getTimer("t").getCurrentTotalSeconds(), "same duration keeps timing");
        assertEquals(d, TextDisplayManager.getDisplay("d").getCreationTime(), "a re-sent display keeps its timing");
        assertTrue(TextureDisplayManager.getTexture("x").getCreationTime() > x, "same image path restarts timing");
        assertEquals(y, TextureDisplayManager.getTexture("y").getCreationTime(), "another path keeps timing");
        // A different duration restarts the count, so after the guard it reads the full 240
        // seconds.
        server("timer;t" + NEW + "NONE;NONE;4:00");
        TimerDisplayManager.getTimer("t").shiftCreationTime(500);
        assertEquals(240, TimerDisplayManager.getTimer("t").getCurrentTotalSeconds(), "another duration restarts");
    }

    /** textures;add chunks: every path once, none with ' ', '|' or ';', chunks up to 8000 characters. */
    @Test
    void requestTexturesChunking() throws Exception {
        Path dir = ServerJobsTest.TEX.resolve("srvchunk");
        Files.createDirectories(dir);
        List<String> want = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // Names of about 205 characters give paths of about 235, so the 40 files exceed 8000
            // characters together and force at least two chunks.
            String name = "x".repeat(200) + i + ".png";
            Files.createFile(dir.resolve(name));
            want.add("screentext:textures/srvchunk/" + name);
        }
        // Paths containing a space, '|' or ';' must not appear in any chunk.
        for (String bad : List.of("a b.png", "a|b.png", "a;b.png")) Files.createFile(dir.resolve(bad));
        try {
            List<String> chunks = TestGame.run("server requesttextures").stream().skip(1)
                .map(s -> s.substring("to server: textures;add;".length())).toList();
            List<String> paths = chunks.stream().flatMap(c -> Stream.of(c.split("\\|"))).toList();
            assertTrue(chunks.size() >= 2, "over 8000 characters splits");
            for (int i = 0; i < chunks.size(); i++) {
                String c = chunks.get(i);
                // The limit counts path characters only, without the '|' separators.
                assertTrue(c.replace("|", "").length() <= 8000, "a chunk holds at most 8000 characters");
                if (i + 1 < chunks.size()) {
                    // A chunk must be sent only when the next chunk's first path, plus a
                    // separator, would not have fit.
                    assertTrue(c.length() + 1 + chunks.get(i + 1).split("\\|")[0].length() > 8000, "flushed only when full");
                }
            }
            assertTrue(paths.containsAll(want));
            assertEquals(paths.size(), paths.stream().distinct().count(), "each path once");
            assertTrue(paths.stream().noneMatch(p -> p.contains(" ") || p.contains(";")), "such paths are skipped");
        } finally {
            // Deletes the created files and folder even after a failure, then tidy removes the
            // textures folder if it is empty.
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : files.toList()) Files.delete(f);
            }
            Files.delete(dir);
            ServerJobsTest.tidy();
        }
    }
}
