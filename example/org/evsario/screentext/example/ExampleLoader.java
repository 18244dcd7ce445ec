// The example program: it plays the Fabric loader's and the game's part for this mod and no more.
// It starts the entrypoints named in fabric.mod.json, opens a play session, registers the client
// commands, then reads lines from standard input (see README.md).
package org.evsario.screentext.example;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

import org.evsario.screentext.client.ScreenTextPayload;

/**
 * Plays the loader and the game in one object: start must run once before handle, and both share
 * the dispatcher, the command source and the output log.
 */
public final class ExampleLoader {
    /**
     * The size of the fresh canvas each "frame" line draws the HUD on.
     */
    public static final int GUI_WIDTH = 400;
    public static final int GUI_HEIGHT = 200;

    private final Minecraft client = Minecraft.getInstance();
    /**
     * Nothing registers commands here directly; start fills the dispatcher through the
     * registration event, and handle runs and completes commands against it.
     */
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    /**
     * Grows with every print and is never cleared.
     */
    private final List<String> output = new ArrayList<>();
    /**
     * Sends command feedback and errors to print, with errors prefixed "error: ".
     */
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(Component message) {
            print(message.getString());
        }

        @Override
        public void sendError(Component message) {
            print("error: " + message.getString());
        }

        @Override
        public Minecraft getClient() {
            return client;
        }
    };

    /**
     * Reads UTF-8 lines until standard input ends and hands each to handle; any exception thrown
     * by handle ends the program.
     */
    public static void main(String[] args) throws Exception {
        ExampleLoader loader = new ExampleLoader();
        loader.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            loader.handle(line);
        }
        // Leaving main ends the JVM, whose shutdown hook saves the displays.
    }

    /** Starts the mod as the loader and the game do, and opens a play session. */
    public void start() throws Exception {
        client.claimClientThread();
        // Main entrypoints run before client ones, as the loader orders them.
        for (ModInitializer main : entrypoints("main", ModInitializer.class)) {
            main.onInitialize();
        }
        for (ClientModInitializer clientEntry : entrypoints("client", ClientModInitializer.class)) {
            clientEntry.onInitializeClient();
        }
        // Fired after both sets of initializers, so listeners they registered receive it.
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.player = new LocalPlayer();
        client.level = new ClientLevel();
        // Nothing goes over a network: each outgoing payload is cast to ScreenTextPayload and
        // printed as "to server: " followed by its command.
        client.setConnection(new ClientPacketListener(payload ->
            print("to server: " + ((ScreenTextPayload) payload).command())));
        // Commands are registered last, once the player, level and connection exist.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
    }

    /** Runs one line of input; what it prints is also kept in {@link #output()}. */
    public void handle(String line) throws Exception {
        // Runs tasks queued since the previous line, for example during a wait, before this line
        // is handled.
        client.runTasks();
        String trimmed = line.trim();
        // The first word picks the action and rest holds the remaining text, e.g. "server  hello"
        // gives word "server" and rest "hello".
        String word = trimmed.contains(" ") ? trimmed.substring(0, trimmed.indexOf(' ')) : trimmed;
        String rest = trimmed.substring(word.length()).trim();
        if (trimmed.startsWith("/")) {
            try {
                // A line starting with "/" is run as a command without its slash, so "/st show a"
                // executes "st show a".
                dispatcher.execute(trimmed.substring(1), source);
            } catch (CommandSyntaxException e) {
                print("syntax error: " + e.getMessage());
            }
        } else if (word.equals("tab")) {
            // Works on the untrimmed line so a trailing space survives: "tab /st " becomes "/st ",
            // then "st ", which asks for what can follow "st".
            String partial = line.replaceFirst("^\\s*tab ?", "");
            partial = partial.startsWith("/") ? partial.substring(1) : partial;
            // get() waits until the suggestions are complete.
            List<Suggestion> list = dispatcher.getCompletionSuggestions(dispatcher.parse(partial, source)).get().getList();
            print("suggestions: " + list.stream().map(Suggestion::getText).collect(Collectors.joining(" ")));
        } else if (word.equals("server")) {
            // Delivers a payload carrying rest as if the server had sent it, then runs any tasks
            // that queued.
            ClientPlayNetworking.receive(new ScreenTextPayload(rest));
            client.runTasks();
        } else if (word.equals("frame")) {
            // Every registered HUD element draws onto a new canvas, and each drawn item is printed
            // on its own line.
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
            HudElementRegistry.renderAll(graphics, DeltaTracker.ONE);
            print("frame: " + graphics.drawn().size() + " drawn");
            graphics.drawn().forEach(drawn -> print("  " + drawn));
        } else if (word.equals("hud")) {
            // Flips the HUD's hidden flag and reports the new state.
            client.gui.hud.setHidden(!client.gui.hud.isHidden());
            print("hud " + (client.gui.hud.isHidden() ? "hidden" : "shown"));
        } else if (word.equals("wait")) {
            // Sleeps for rest milliseconds; a non-numeric value throws NumberFormatException and
            // ends main.
            Thread.sleep(Long.parseLong(rest));
        } else if (word.equals("disconnect")) {
            // The connection is cleared before the event fires, so listeners see getConnection
            // return null but still receive the old connection as an argument.
            ClientPacketListener connection = client.getConnection();
            client.setConnection(null);
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
            print("disconnected");
        } else if (word.equals("datagen")) {
            // The mod id comes from fabric.mod.json and packs are written under "generated".
            FabricDataGenerator generator = new FabricDataGenerator(modJson().get("id").getAsString(), Path.of("generated"));
            for (DataGeneratorEntrypoint entry : entrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
                entry.onInitializeDataGenerator(generator);
            }
            print("packs created: " + generator.getPacks());
        } else if (!trimmed.isEmpty()) {
            print("unknown input: " + trimmed);
        }
        // Runs tasks queued by this line before the next one is read.
        client.runTasks();
    }

    /** Everything printed so far. */
    public List<String> output() {
        return output;
    }

    /**
     * Keeps the text for output() and also writes it to standard output.
     */
    private void print(String text) {
        output.add(text);
        System.out.println(text);
    }

    /** Creates the classes that fabric.mod.json names for one entrypoint, as the loader does. */
    public static <T> List<T> entrypoints(String key, Class<T> type) throws Exception {
        List<T> result = new ArrayList<>();
        // A key missing from "entrypoints" yields an empty list; each named class is built with
        // its no-argument constructor, and one that is not a T fails the cast with
        // ClassCastException.
        JsonElement names = modJson().getAsJsonObject("entrypoints").get(key);
        if (names != null) {
            for (JsonElement name : names.getAsJsonArray()) {
                result.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
            }
        }
        return result;
    }

    private static JsonObject modJson() throws Exception {
        // Reads fabric.mod.json anew from the classpath root on each call, and the try block
        // closes the stream.
        try (InputStream in = ExampleLoader.class.getResourceAsStream("/fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
