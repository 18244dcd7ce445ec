// Stand-in for the game client, written for this project: one client whose game directory is the
// working directory, with a task queue for the client thread. Not the game's code.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread = Thread.currentThread();
    private ClientPacketListener connection;
    private int fps = 60;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Makes the calling thread the client thread. */
    public void claimClientThread() {
        clientThread = Thread.currentThread();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** Runs the task at once on the client thread; from any other thread it is queued. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks on the calling (client) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public int getFps() {
        return fps;
    }
}
