package org.evsario.screentext;

import java.util.ArrayList;
import java.util.List;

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

    /** The texts a frame drew, in order. */
    public static List<String> texts(List<GuiGraphicsExtractor.Drawn> drawn) {
        List<String> texts = new ArrayList<>();
        for (GuiGraphicsExtractor.Drawn d : drawn) {
            if (d.kind().equals("text")) texts.add(d.text().substring(1, d.text().length() - 1));
        }
        return texts;
    }
}
