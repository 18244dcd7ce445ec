/*
 * Checks the mod's three entrypoints as fabric.mod.json declares them: main, client and
 * fabric-datagen. The main and datagen tests run inside this JVM, on the loader that
 * TestGame.fresh starts once and empties before each test. The client test instead launches
 * ExampleLoader as a child JVM in a temporary working directory. It writes example input lines to
 * the child's standard input and reads back its merged output, then inspects the save file the
 * child leaves behind after it exits.
 */
package org.evsario.screentext;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.ModInitializer;

import org.evsario.screentext.example.ExampleLoader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartJobsTest {
    @BeforeEach
    void fresh() throws Exception {
        // The loader is started only on the first call; later calls just clear the text, timer and
        // texture managers and the output, so no display carries over between tests.
        TestGame.fresh();
    }

    /** fabric.mod.json names Screentext as `main`; initializing it adds no second HUD element. */
    @Test
    void mainEntrypointLoadsAndRegistersNothing() throws Exception {
        List<ModInitializer> mains = ExampleLoader.entrypoints("main", ModInitializer.class);
        // Comparing classes rather than instances pins both the count (exactly one main
        // entrypoint) and its type.
        assertEquals(List.of(Screentext.class), mains.stream().map(Object::getClass).toList());
        // The loader is already running here, so any HUD element this call registered would be a
        // second one and would draw the same text again.
        mains.get(0).onInitialize();
        TestGame.run("/screentext display a 50 50 1 0 disablebackground 0 1 none none A");
        // A second registered HUD element would give ["A", "A"] instead.
        assertEquals(List.of("A"), TestGame.texts(TestGame.frame()), "the common entrypoint registers nothing");
    }

    /** Started as its own JVM: loads the save, preloads on CLIENT_STARTED, takes commands and payloads, draws, drops server displays on disconnect, saves at exit. */
    @Test
    void clientEntrypointWiresEverythingAndSavesAtExit() throws Exception {
        // The child runs with this directory as its working directory, so its relative
        // config/screentext paths land here.
        Path dir = Files.createTempDirectory("screentext-j2");
        try {
            Path save = dir.resolve("config/screentext/screentext_displays.json");
            Files.createDirectories(dir.resolve("config/screentext/textures"));
            // One saved display, "kept", must be drawn after loading and must still be in the file
            // after exit.
            Files.writeString(save, "{\"textDisplays\":[{\"id\":\"kept\",\"posX\":10,\"posY\":10,\"scale\":1,\"text\":\"Kept\"}]}");
            // A single PNG makes the preload count exactly one asset.
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("config/screentext/textures/p.png").toFile());
            // The same java binary and class path as the test run ExampleLoader's main; merging
            // stderr into stdout puts every line into the assertion messages.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ExampleLoader.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
            // Server payload "srv" (semicolon fields), command "mine", a frame, a disconnect, a
            // second frame, then command "late" after the disconnect; the trailing empty element
            // ends the text with a newline so the last line is complete.
            String in = String.join("\n", "server display;srv;50;50;1;0;false;none;0;none;1;0;1;none;none;Srv",
                "/screentext display mine 50 60 1 0 disablebackground 0 1 none none Mine", "frame", "disconnect",
                "frame", "/screentext display late 50 70 1 0 disablebackground 0 1 none none Late", "");
            p.getOutputStream().write(in.getBytes(StandardCharsets.UTF_8));
            // Closing standard input gives the child end-of-input after the last line.
            p.getOutputStream().close();
            // Reading to the end before waitFor keeps a full pipe from stalling the child; this
            // returns once the child closes its output.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertTrue(out.contains("Preloading 1 texture asset(s)"), "textures are preloaded once the client has started\n" + out);
            // halves[0] is the log before the disconnect message and halves[1] the log after it,
            // which holds the second frame.
            String[] halves = out.split("disconnected");
            for (String text : List.of("\"Kept\"", "\"Srv\"", "\"Mine\"")) {
                assertTrue(halves[0].contains("text " + text), text + " drawn through the HUD element\n" + out);
            }
            assertFalse(halves[1].contains("Srv"), "server displays are dropped on disconnect");
            String json = Files.readString(save);
            // "late" only exists after the disconnect, so finding it shows the save is written at
            // exit, not at disconnect.
            assertTrue(json.contains("\"late\"") && json.contains("\"mine\"") && json.contains("\"kept\""), "saved at JVM exit");
            assertFalse(json.contains("srv"), "server displays are never saved");
        } finally {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order visits children before their parents, so each directory is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** The `fabric-datagen` entrypoint creates the mod's data pack. */
    @Test
    void datagenCreatesThePack() throws Exception {
        assertEquals(List.of("packs created: [Pack[modId=screentext, outputFolder=generated]]"), TestGame.run("datagen"));
    }
}
