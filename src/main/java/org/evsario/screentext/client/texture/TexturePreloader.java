/*
 * Queues texture paths for background warm-up, but does the actual loading on the client thread.
 * preloadTexture drops empty paths and already-loaded ones, adds the rest to a shared concurrent
 * queue, and starts a drain task on a three-thread pool when the volatile running flag is clear.
 * The drain polls each entry and, for a GIF or "screentext:" path not yet loaded, posts a load
 * call through Minecraft's execute. preloadAllResourcePackAssets feeds in every path that
 * listTexturePaths finds on disk, and shutdown stops the pool and empties the queue.
 */
package org.evsario.screentext.client.texture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

public class TexturePreloader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        // Each worker is named after whichever thread caused its creation, and daemon status keeps
        // the pool from holding the JVM open at exit.
        Thread t = new Thread(r, "ScreenText-TexturePreloader-" + Thread.currentThread().getName());
        t.setDaemon(true);
        return t;
    });

    private static final Queue<String> PRELOAD_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so a flag written on the caller's thread is seen by the worker and the other way
     * round. The check and set are separate steps, so two drains can run at once; the concurrent
     * queue still hands each entry to only one of them.
     */
    private static volatile boolean isRunning = false;

    public static void preloadTexture(String texturePath) {
        if (texturePath == null || texturePath.isEmpty()) {
            return;
        }

        // A path that matches neither branch is queued without any loaded check, and the drain
        // just pauses past it.
        if (GifTextureManager.isGifPath(texturePath)) {
            if (GifTextureManager.isLoaded(texturePath)) {
                return;
            }
        } else if (texturePath.startsWith("screentext:")) {
            if (ScreenTextTextureLoader.isLoaded(texturePath)) {
                return;
            }
        }

        PRELOAD_QUEUE.offer(texturePath);

        if (!isRunning) {
            startPreloader();
        }
    }

    private static void startPreloader() {
        isRunning = true;
        EXECUTOR.execute(TexturePreloader::processPreloadQueue);
    }

    private static void processPreloadQueue() {
        try {
            while (!PRELOAD_QUEUE.isEmpty()) {
                String texturePath = PRELOAD_QUEUE.poll();
                if (texturePath != null) {
                    try {
                        Minecraft mc = Minecraft.getInstance();
                        if (mc != null) {
                            if (GifTextureManager.isGifPath(texturePath)) {
                                // Loading is handed to the client thread
                                if (!GifTextureManager.isLoaded(texturePath)) {
                                    // The loaded check is repeated because the texture may have
                                    // loaded between enqueue and drain. Exceptions are caught
                                    // inside the posted task because it runs later on the client
                                    // thread, outside this try.
                                    mc.execute(() -> {
                                        try {
                                            GifTextureManager.getOrLoadGif(texturePath);
                                        } catch (Exception ignored) {
                                            // Pre-loading failures are silent
                                        }
                                    });
                                }
                            } else if (texturePath.startsWith("screentext:")) {
                                // Loading is handed to the client thread
                                if (!ScreenTextTextureLoader.isLoaded(texturePath)) {
                                    mc.execute(() -> {
                                        try {
                                            ScreenTextTextureLoader.getOrLoadTexture(texturePath);
                                        } catch (Exception ignored) {
                                            // Pre-loading failures are silent
                                        }
                                    });
                                }
                            }
                        }
                        // Short pause between queued textures
                        Thread.sleep(5);
                    } catch (Exception e) {
                        // Also catches an interrupt from the sleep; the drain logs it and moves on
                        // to the next entry.
                        System.err.println("[ScreenText] Error preloading texture: " + texturePath + " - " + e.getMessage());
                    }
                }
            }
        } finally {
            // Cleared in finally, so a later preloadTexture call can start a new drain even after
            // an error. An entry queued after the loop saw an empty queue, but before the flag was
            // cleared, starts a new drain here.
            isRunning = false;
            if (!PRELOAD_QUEUE.isEmpty()) {
                startPreloader();
            }
        }
    }

    public static void clearQueue() {
        // Only pending entries are dropped; loads already posted to the client thread still run.
        PRELOAD_QUEUE.clear();
    }

    public static void preloadAllResourcePackAssets() {
        List<String> found = listTexturePaths();
        for (String path : found) {
            preloadTexture(path);
        }
        if (!found.isEmpty()) {
            // The count includes paths that preloadTexture skipped as already loaded.
            System.out.println("[ScreenText] Preloading " + found.size() + " texture asset(s) in the background.");
        }
    }

    public static String normalizeTexturePath(String path) {
        if (path == null) return null;
        String trimmed = path.trim();
        // For example, " textures/a.png " becomes "screentext:textures/a.png", while "minecraft:x"
        // and "assets/screentext/a.png" come back trimmed but otherwise unchanged.
        if (trimmed.contains(":") || trimmed.startsWith("assets/")) {
            return trimmed;
        }
        return "screentext:" + trimmed;
    }

    public static List<String> listTexturePaths() {
        List<String> found = new ArrayList<>();

        try {
            Path resourcepacks = Path.of("resourcepacks");
            if (Files.exists(resourcepacks)) {
                // Walks at most 12 levels deep. Backslashes are converted first so the marker
                // matches Windows paths. The search runs on a lowercased copy, but the substring
                // comes from the original, so "resourcepacks/P/Assets/ScreenText/t/a.png" yields
                // "Assets/ScreenText/t/a.png".
                try (Stream<Path> stream = Files.walk(resourcepacks, 12)) {
                    stream.filter(TexturePreloader::isImageAsset).forEach(p -> {
                        String fullPath = p.toString().replace("\\", "/");
                        int idx = fullPath.toLowerCase().indexOf("assets/screentext/");
                        if (idx >= 0) {
                            found.add(fullPath.substring(idx));
                        }
                    });
                }
            }
        } catch (Exception e) {
            System.err.println("[ScreenText] Error scanning resourcepacks for textures: " + e.getMessage());
        }

        // This scan has its own try, so a failure in the resource pack scan still leaves these
        // results. For example, config/screentext/textures/ui/b.gif becomes
        // "screentext:textures/ui/b.gif".
        try {
            Path configTextures = Path.of("config/screentext/textures");
            if (Files.exists(configTextures)) {
                try (Stream<Path> stream = Files.walk(configTextures, 12)) {
                    stream.filter(TexturePreloader::isImageAsset).forEach(p -> {
                        Path relative = configTextures.relativize(p);
                        found.add("screentext:textures/" + relative.toString().replace("\\", "/"));
                    });
                }
            }
        } catch (Exception e) {
            System.err.println("[ScreenText] Error scanning config textures folder: " + e.getMessage());
        }

        return found;
    }

    private static boolean isImageAsset(Path p) {
        // Directories are rejected here, and the extension match ignores case, so ".PNG" passes.
        if (!Files.isRegularFile(p)) return false;
        String name = p.getFileName().toString().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".gif");
    }

    public static void shutdown() {
        // A drain that is already running is not waited for; clearing the queue makes it stop
        // after its current entry.
        EXECUTOR.shutdown();
        PRELOAD_QUEUE.clear();
    }
}
