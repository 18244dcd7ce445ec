package org.evsario.screentext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.TextureDisplayManager;
import org.evsario.screentext.example.ExampleLoader;

/**
 * Starts the mod once per test JVM the way the example does (entrypoints from fabric.mod.json,
 * commands through ClientCommandRegistrationCallback, payloads through the registered receiver,
 * frames through the registered HUD element) and clears the displays between tests.
 */
public final class TestGame {
    private static ExampleLoader loader;

    private TestGame() {
    }

    /** The started mod with no displays, an empty output and the HUD shown. */
    public static synchronized ExampleLoader fresh() throws Exception {
        if (loader == null) {
            loader = new ExampleLoader();
            loader.start();
        }
        Minecraft.getInstance().claimClientThread();
        Minecraft.getInstance().gui.hud.setHidden(false);
        TextDisplayManager.getDisplays().clear();
        TimerDisplayManager.getTimers().clear();
        TextureDisplayManager.getTextures().clear();
        loader.output().clear();
        return loader;
    }

    /** Runs example input lines and returns what they printed. */
    public static List<String> run(String... lines) throws Exception {
        int from = loader.output().size();
        for (String line : lines) {
            loader.handle(line);
        }
        return new ArrayList<>(loader.output().subList(from, loader.output().size()));
    }

    /** Draws one frame through the registered HUD element and returns what it drew. */
    public static List<GuiGraphicsExtractor.Drawn> frame() {
        Minecraft.getInstance().runTasks();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(ExampleLoader.GUI_WIDTH, ExampleLoader.GUI_HEIGHT);
        HudElementRegistry.renderAll(graphics, DeltaTracker.ONE);
        return graphics.drawn();
    }

    /** Code that may throw, for {@link #printed}. */
    public interface Body {
        void run() throws Exception;
    }

    /** What the body printed to standard output (the stand-in player prints the sounds it plays). */
    public static String printed(Body body) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            body.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** Writes a blank w×h PNG, making its folders. */
    public static void png(Path file, int w, int h) throws Exception {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    /** Writes a w×h GIF with one frame per delay (in hundredths of a second), each frame another colour. */
    public static void gif(Path file, int w, int h, int... delays) throws Exception {
        Files.createDirectories(file.getParent());
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < delays.length; i++) {
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, 0x10 * i);
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", String.valueOf(delays[i]));
                gce.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode root = new IIOMetadataNode(format);
                root.appendChild(gce);
                meta.mergeTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }

    /** The texts a frame drew, in order. */
    public static List<String> texts(List<GuiGraphicsExtractor.Drawn> drawn) {
        List<String> texts = new ArrayList<>();
        for (GuiGraphicsExtractor.Drawn d : drawn) {
            if (d.kind().equals("text")) texts.add(d.text().substring(1, d.text().length() - 1));
        }
        return texts;
    }
}
