/*
 * Checks that displays survive a save-and-load cycle and that textures load from files, with each
 * test starting from TestGame.fresh() and driving the game through run() command strings. The
 * tests then read the drawn frame, the save file or the managers' maps to check the outcome.
 * ScreenTextPersistence writes the save and reads it back. The texture test loads PNGs, a GIF and
 * a resource-pack asset through the texture command. Files are written into the working
 * directory's config and resourcepacks folders, so cleanUp deletes every path the tests may
 * create.
 */
package org.evsario.screentext.client;

import static org.evsario.screentext.TestGame.frame;
import static org.evsario.screentext.TestGame.run;
import static org.evsario.screentext.TestGame.texts;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.evsario.screentext.TestGame;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplay;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.GifTextureManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FilesJobsTest {
    /**
     * Deleted before each test, so a load never sees displays saved by an earlier run.
     */
    private static final Path SAVE = Path.of("config/screentext/screentext_displays.json");
    private static final Path TEXTURES = Path.of("config/screentext/textures");
    /**
     * Resource-pack folder that only the texture test fills; cleanUp removes the whole tree.
     */
    private static final Path PACK = Path.of("resourcepacks/files_pack");

    @BeforeEach
    void fresh() throws Exception {
        TestGame.fresh();
        Files.deleteIfExists(SAVE);
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Every file a test may write; deleteIfExists lets tests that wrote none of them pass
        // cleanup.
        for (Path p : List.of(SAVE, TEXTURES.resolve("files_a.png"), TEXTURES.resolve("files_g.gif"),
                Path.of("config/screentext/files_b.png"))) {
            Files.deleteIfExists(p);
        }
        if (Files.exists(PACK)) {
            try (Stream<Path> files = Files.walk(PACK)) {
                // Reverse order puts deeper paths before their parents, so each directory is
                // already empty when File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // File.delete only removes an empty directory, so a resourcepacks folder that holds other
        // packs stays.
        Path.of("resourcepacks").toFile().delete();
    }

    /** Disconnect saves the client display only, drops the server one; load restores it. */
    @Test
    void clientDisplaysSavedAndRestoredServerDisplaysNot() throws Exception {
        // One client display made by slash command (id c, text Mine) and one server display made
        // by payload (id s, text Srv).
        run("/screentext display c 10 10 1 0 disablebackground 0 1 none none Mine",
            "server display;s;50;50;1;0;false;none;0;none;1;0;1;none;none;Srv");
        // The connection is kept and put back in finally, so the checks below and later tests run
        // with it even if the disconnect replaces it or throws.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        try {
            run("disconnect");
        } finally {
            Minecraft.getInstance().setConnection(connection);
        }
        String json = Files.readString(SAVE);
        assertTrue(json.contains("\"Mine\"") && !json.contains("Srv"), "server displays are never written\n" + json);
        assertEquals(Set.of("c"), TextDisplayManager.getDisplays().keySet(), "server displays dropped on disconnect");
        // Emptying the map first proves that the display drawn after load came from the file.
        TextDisplayManager.getDisplays().clear();
        ScreenTextPersistence.load();
        assertEquals(List.of("Mine"), texts(frame()));
    }

    /** Round trip: a count-up keeps its elapsed time, and a volume below 1 comes back folded into the sound. */
    @Test
    void roundTripKeepsCountUpTimeAndVolume() throws Exception {
        run("/screentext counter k 50 50 1 0 disablebackground 0 1 none none none false Kills \"timer\"");
        TimerDisplay k = TimerDisplayManager.getTimer("k");
        // The ;vol:0.35 suffix on the sound is read back below as the plain sound name with a
        // volume of 0.35.
        k.setTickSound("block.note_block.hat;vol:0.35");
        // Shifting creation 65,000 ms into the past gives 65 seconds elapsed, shown as 01:05;
        // stopping freezes that value so it cannot advance before the check.
        k.shiftCreationTime(-65_000);
        k.stopTimer();
        ScreenTextPersistence.save();
        // Clearing the timers makes load rebuild k from the saved JSON.
        TimerDisplayManager.getTimers().clear();
        ScreenTextPersistence.load();
        TimerDisplay back = TimerDisplayManager.getTimer("k");
        assertTrue(back.isCountUp() && back.isStopped());
        assertEquals("01:05", back.getTimeString(), "count-up time kept through the creation time");
        assertEquals("Kills %TIMER%", back.getCustomText());
        assertEquals("block.note_block.hat", back.getTickSound());
        assertEquals(0.35f, back.getSoundVolume(), 1e-4, "volume folded into the sound as ;vol:35");
    }

    /** PNGs from textures/ and config/screentext, a resource-pack asset, GIF frames with delays; reload clears caches. */
    @Test
    void loadsPngGifAndPackTexturesAndReloadClearsCaches() throws Exception {
        TestGame.png(TEXTURES.resolve("files_a.png"), 2, 4);
        TestGame.png(Path.of("config/screentext/files_b.png"), 6, 2);
        TestGame.png(PACK.resolve("assets/filesns/r.png"), 8, 8);
        // The GIF is drawn at 4 by 2, and its frame delays come back below as a total of 1050 ms.
        TestGame.gif(TEXTURES.resolve("files_g.gif"), 4, 2, 100, 5);
        for (String path : List.of("files_a.png", "files_b.png", "assets/filesns/r.png", "files_g.gif")) {
            // Each path's hashCode serves as the texture id, giving four distinct ids.
            run("/screentext texture " + path.hashCode() + " LEFT TOP 1 0 0 1 none none 1 true " + path);
        }
        List<Drawn> f = frame();
        assertEquals(List.of(2f, 4f), size(f, "screentext:custom/files_a.png"));
        assertEquals(List.of(6f, 2f), size(f, "screentext:custom/files_b.png"), "config/screentext is the fallback folder");
        assertEquals(List.of(8f, 8f), size(f, "filesns:r.png"), "resource-pack asset");
        assertEquals(List.of(4f, 2f), size(f, "screentext:gif/screentext_files_g_gif_frame0"));
        // The animation is looked up as screentext: plus the file name, while its frames are drawn
        // under screentext:gif/ ids.
        GifTextureManager.GifAnimation gif = GifTextureManager.getGifAnimation("screentext:files_g.gif");
        assertEquals(1050, gif.getTotalDuration(), "frame delays read from the GIF");
        // 1020 ms lies inside the 1050 ms total and resolves to frame 1.
        assertEquals("screentext:gif/screentext_files_g_gif_frame1", gif.getCurrentFrame(1020).toString());
        // The file is rewritten at 3 by 3, yet the next frame still shows 2 by 4 because the
        // cached image is used until reload.
        TestGame.png(TEXTURES.resolve("files_a.png"), 3, 3);
        assertEquals(List.of(2f, 4f), size(frame(), "screentext:custom/files_a.png"), "cached");
        run("/screentext reload");
        assertEquals(List.of(3f, 3f), size(frame(), "screentext:custom/files_a.png"), "reload clears the caches");
    }

    /**
     * Width and height of the first drawn element whose text is the texture id; orElseThrow fails
     * the test when that texture was not drawn.
     */
    private static List<Float> size(List<Drawn> drawn, String texture) {
        Drawn d = drawn.stream().filter(x -> x.text().equals(texture)).findFirst().orElseThrow();
        return List.of(d.x2() - d.x1(), d.y2() - d.y1());
    }
}
