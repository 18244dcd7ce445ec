/*
 * Pins the parsing rules behind the /screentext commands by running command lines through
 * CommandJobsTest.st and reading the frame or printed reply that follows. It covers how colours,
 * positions and anchors, time strings and '&' codes are read, and which lines the command tree
 * rejects. Each test starts from TestGame.fresh with no displays.
 */
package org.evsario.screentext.client;

import static org.evsario.screentext.client.CommandJobsTest.frame;
import static org.evsario.screentext.client.CommandJobsTest.st;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.evsario.screentext.TestGame;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules behind the `/screentext` commands, seen through command lines and frames. */
class CommandRulesTest {
    @BeforeEach
    void start() throws Exception {
        TestGame.fresh();
    }

    private static String fill(String colour) throws Exception {
        // Each call reuses id c with a SQUARE background at opacity 1, so the fill is the first
        // drawn item.
        st("display c 50 50 1 0 enablebackground " + colour + " 1 SQUARE 1 0 1 none none X");
        // The first 20 characters are "fill  color=" plus the eight ARGB hex digits.
        return frame().get(0).substring(0, 20);
    }

    /** Colours: names and aliases, hex with or without '#', #RGB shorthand, white otherwise. */
    @Test
    void colours() throws Exception {
        // Lower-case "gold" resolves to ORANGE's FFAA00.
        assertEquals("fill  color=FFFFAA00", fill("gold"), "GOLD is an alias of ORANGE, names ignore case");
        assertEquals("fill  color=FFFF55FF", fill("ff55ff"), "six hex digits without '#' are hex");
        // #F0A becomes FF00AA with full alpha.
        assertEquals("fill  color=FFFF00AA", fill("\"#F0A\""), "#F0A doubles each digit");
        assertEquals("fill  color=FFFFFFFF", fill("\"#F0A0\""), "other hex lengths give white");
        assertEquals("fill  color=FFFFFFFF", fill("mauve"), "unknown names give white");
    }

    /** Positions: keywords anchor, numbers are clamped to 0..100 and anchor nothing, other words are 50. */
    @Test
    void positionsAndAnchors() throws Exception {
        // a has keyword x "right" and number y 150; b has number x -5 and the word y "abc".
        st("display a right 150 1 0 disablebackground 0 1 none none Hi",
            "display b -5 abc 1 0 disablebackground 0 1 none none Hi");
        List<String> f = frame();
        // a's 12x9 text ends at x 400 (right, 100%), and its y of 150 clamps to 100%, which
        // centres it on 200: 195.5 to 204.5.
        assertTrue(f.contains("text \"Hi\" color=FFFFFFFF at (388.0, 195.5)-(400.0, 204.5)"), f::toString);
        // -5 clamps to 0, centring the 12-wide text on x 0; "abc" counts as 50, centring it on y
        // 100.
        assertTrue(f.contains("text \"Hi\" color=FFFFFFFF at (-6.0, 95.5)-(6.0, 104.5)"), f::toString);
        // Only the keyword sets an anchor, so y stays NONE.
        assertEquals(List.of(100f, 100f, "RIGHT", "NONE"), List.of(TextDisplayManager.getDisplay("a").getPosX(),
            TextDisplayManager.getDisplay("a").getPosY(), TextDisplayManager.getDisplay("a").getAlignX(),
            TextDisplayManager.getDisplay("a").getAlignY()));
    }

    /** Time strings: a quoted time marks where the time goes; otherwise the last time-like word. */
    @Test
    void timeStrings() throws Exception {
        st("timer a 50 10 1 0 disablebackground 0 1 none none none Start \"00:05\" end",
            "timer b 50 30 1 0 disablebackground 0 1 none none none 1:00 then 90",
            "timer c 50 50 1 0 disablebackground 0 1 none none none \"1:02:03\"");
        // Each timer is aged by half a second.
        TimerDisplayManager.getTimers().values().forEach(t -> t.shiftCreationTime(-500));
        // "00:05" shows as "04" in place; b's last time-like word, 90, becomes 01:29 while "1:00"
        // stays as text; "1:02:03" shows as 01:02:02. The reverse sort gives a fixed order.
        assertEquals(List.of("Start 04 end", "1:00 then 01:29", "01:02:02"),
            TestGame.texts(TestGame.frame()).stream().sorted(java.util.Comparator.reverseOrder()).toList());
    }

    /** '&' becomes a colour code in display text and in timer text. */
    @Test
    void ampersandColourCodes() throws Exception {
        st("display a 50 50 1 0 disablebackground 0 1 none none &aGo&rX",
            "timer t 50 10 1 0 disablebackground 0 1 none none none &eT \"0:09\"");
        TimerDisplayManager.getTimer("t").shiftCreationTime(-500);
        // Cuts each string at " at" to compare only text and colour.
        List<String> f = frame().stream().map(s -> s.substring(0, s.indexOf(" at"))).toList();
        // &a makes "Go" green, &r starts a separate white "X", and &e turns the timer text yellow.
        assertTrue(f.containsAll(List.of("text \"Go\" color=FF55FF55", "text \"X\" color=FFFFFFFF",
            "text \"T 08\" color=FFFFFF55")), f::toString);
    }

    /** The command tree's syntax errors; nothing is created by a rejected line. */
    @Test
    void syntaxErrors() throws Exception {
        String d = "display a 1 1 1 0 ";
        assertEquals(List.of(
            "syntax error: Integer must not be more than 100, found 101 at position 47: ...ackground <--[HERE]",
            "syntax error: Float must not be less than 0.01, found 0.0 at position 25: ...lay a 1 1 <--[HERE]",
            "syntax error: Float must not be more than 2.0, found 2.5 at position 43: ...none none <--[HERE]",
            "syntax error: Unknown or incomplete command at position 29: ...a 1 1 1 0 <--[HERE]",
            "syntax error: Expected a texture path at position 47: ...ndtexture <--[HERE]",
            "syntax error: Unknown or incomplete command at position 17: ...ext remove<--[HERE]"),
            st(d + "disablebackground 101 1 none none x", "display a 1 1 0 0 disablebackground 0 1 none none x",
                "texture a 1 1 1 0 0 1 none none 2.5 true x.png", d + "nobackground 0 1 none none x",
                d + "backgroundtexture  1 1 0 1 none none x", "remove"));
        // None of the rejected lines created a display.
        assertTrue(TextDisplayManager.getDisplays().isEmpty());
        assertEquals(List.of(), st(d + "backgroundtexture \"my bg.png\" 1 1 0 1 none none x"));
        // The quoted path keeps its space and gains the "screentext:" namespace.
        assertEquals("screentext:my bg.png", TextDisplayManager.getDisplay("a").getBackgroundTexture(),
            "a quoted path may contain spaces");
    }
}
