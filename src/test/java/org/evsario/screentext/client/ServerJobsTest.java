package org.evsario.screentext.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;

import org.evsario.screentext.TestGame;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.TextureDisplayManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Server command strings through the registered payload receiver. */
class ServerJobsTest {
    static final Path TEX = Path.of("config/screentext/textures");

    @BeforeEach
    void start() throws Exception {
        TestGame.fresh();
    }

    @AfterEach
    void clean() throws Exception {
        Files.deleteIfExists(TEX.resolve("srvjobs.gif"));
    }

    @AfterAll
    static void tidy() throws Exception {
        try {
            Files.deleteIfExists(TEX);
        } catch (DirectoryNotEmptyException kept) {
            // other files live there
        }
    }

    /** Old and new display layouts, delay field, texture background. */
    @Test
    void j15DisplayOldNewDelayAndTextureBackground() throws Exception {
        TestGame.gif(TEX.resolve("srvjobs.gif"), 4, 2, 2, 2);
        TestGame.run("server display;a;10;20;1;true;red;0.5;none;0;0;Old",
            "server display;b;LEFT;TOP;1;0;true;#00FF00;1;none;1;0;1;NONE;NONE;New",
            "server display;c;CENTER;DOWN;1;0;false;none;1;none;1;0;1;2;NONE;NONE;Late",
            "server display;d;RIGHT;CENTER;1;0;texture;textures/srvjobs.gif;1;none;1;0;1;NONE;NONE;Bg");
        List<Drawn> drawn = TestGame.frame();
        assertEquals(Set.of("Old", "New", "Late", "Bg"), Set.copyOf(TestGame.texts(drawn)));
        // old layout: flag in field 5, colour red at opacity 0.5
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0x80FF5555));
        // new layout: LEFT/TOP anchors put the block at the corner
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0xFF00FF00 && d.x1() == 0 && d.y1() == 0));
        // numeric field 13 with 17 slots is the delay, the animations follow it
        assertEquals(2, TextDisplayManager.getDisplay("c").getDelay());
        // "texture" in field 6: field 7 is a texture path drawn behind the text
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("texture") && d.x2() == 400));
    }

    /** Old and new timer layouts, sound with ~, counter and timercount. */
    @Test
    void j16TimerOldNewAndCounters() throws Exception {
        TestGame.run("server timer;t;50;50;1;false;none;0;none;0;0;Ends in \"0:05\"!",
            "server timer;u;CENTER;CENTER;1;0;false;none;1;none;1;0;1;NONE;NONE;block.note_block.hat~vol:50;Go 1:30",
            "server counter;k;CENTER;TOP;1;0;false;none;1;none;1;0;1;NONE;NONE;true;Up \"timer\" x",
            "server timercount;n;LEFT;DOWN;1;0;false;none;1;none;1;0;1;NONE;NONE;Elapsed:");
        TimerDisplayManager.getTimers().values().forEach(t -> t.shiftCreationTime(-2500));
        String out = TestGame.printed(() -> TestGame.run("frame"));
        // quoted time marks where the time goes; leading zero fields are dropped
        assertTrue(out.contains("\"Ends in 02!\""), out);
        // the last time-like word is the time; '~' in the sound field stands for ';'
        assertTrue(out.contains("\"Go 01:27\""), out);
        assertTrue(out.contains("sound: minecraft:block.note_block.hat volume 0.5"), out);
        // counters count up from 0; showDecimals adds centiseconds; no marker appends the count
        assertTrue(out.matches("(?s).*\"Up 00:02\\.\\d\\d x\".*"), out);
        assertTrue(out.contains("\"Elapsed:00:02\""), out);
    }

    /** stoptimer, resumetimer, move, move_reset, texture (fullscreen), remove by id and all. */
    @Test
    void j17StopResumeMoveResetTextureRemove() throws Exception {
        TestGame.gif(TEX.resolve("srvjobs.gif"), 4, 2, 2, 2);
        TestGame.run("server timer;t;LEFT;TOP;1;0;false;none;1;none;1;0;1;NONE;NONE;5:00", "server stoptimer;t");
        TimerDisplayManager.getTimer("t").shiftCreationTime(-3500);
        assertEquals(List.of("05:00"), TestGame.texts(TestGame.frame()), "a stopped timer is frozen");
        TestGame.run("server resumetimer;t");
        assertEquals(List.of("04:56"), TestGame.texts(TestGame.frame()), "a resumed timer runs on");
        TestGame.run("server move;t;RIGHT;DOWN;1;0;LINEAR;NONE;0.01", "wait 20");
        Drawn moved = TestGame.frame().get(0);
        assertEquals(400f, moved.x2(), "moved to the RIGHT/DOWN anchor");
        assertEquals(200f, moved.y2());
        TestGame.run("server move_reset;t;LINEAR;NONE;0.01", "wait 20");
        assertEquals(0f, TestGame.frame().get(0).x1(), "move_reset returns to LEFT/TOP");
        TestGame.run("server texture;g;0;0;fullscreen;0;0;1;NONE;NONE;1;true;textures/srvjobs.gif");
        assertTrue(TestGame.frame().stream().anyMatch(d -> d.kind().equals("texture") && d.x2() == 400 && d.y2() == 200),
            "fullscreen texture covers the screen");
        TestGame.run("server remove;t;10");
        assertTrue(TimerDisplayManager.getTimer("t").isFadingOut(), "a fade keeps the timer while it fades");
        TestGame.run("server remove;all");
        assertTrue(TextureDisplayManager.getTextures().isEmpty(), "all: no fade and no out-animation goes at once");
        assertTrue(TimerDisplayManager.getTimer("t").isFadingOut(), "the fading timer stays until faded");
    }

    /** requesttextures answers textures;clear, then textures;add chunks. */
    @Test
    void j18RequestTextures() throws Exception {
        TestGame.gif(TEX.resolve("srvjobs.gif"), 4, 2, 2, 2);
        List<String> out = TestGame.run("server requesttextures");
        assertEquals("to server: textures;clear", out.get(0));
        // then the paths in '|'-separated textures;add chunks
        assertTrue(out.stream().skip(1).allMatch(s -> s.startsWith("to server: textures;add;")), out.toString());
        assertTrue(out.stream().skip(1).flatMap(s -> List.of(s.substring(24).split("\\|")).stream())
            .anyMatch("screentext:textures/srvjobs.gif"::equals), out.toString());
    }

    /** An ended server countdown and a finished non-looping GIF notify the server. */
    @Test
    void j19CompletionNotices() throws Exception {
        TestGame.gif(TEX.resolve("srvjobs.gif"), 4, 2, 2, 2);
        TestGame.run("server timer;t;50;50;1;false;none;0;none;0;0;0:01",
            "server texture;g;50;50;1;0;0;1;NONE;NONE;1;false;textures/srvjobs.gif");
        TimerDisplayManager.getTimer("t").shiftCreationTime(-1000);
        List<String> out = TestGame.run("frame", "wait 550", "frame");
        assertTrue(out.contains("to server: finished;timer;t"), out.toString());
        assertTrue(out.contains("to server: finished;texture;g"), out.toString());
    }
}
