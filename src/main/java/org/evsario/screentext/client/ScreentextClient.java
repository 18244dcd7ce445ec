/*
 * Registers the mod's client-side hooks at startup: a HUD callback that delegates drawing to
 * ScreenTextRenderer, a client command, network receivers and key input, and then loads persisted
 * state right away. Texture preloading waits for the client-started event. Disconnect and JVM
 * shutdown both save persisted state, and the disconnect path also clears server-provided
 * displays.
 */
package org.evsario.screentext.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

import org.evsario.screentext.client.compat.ScreenTextCompat;
import org.evsario.screentext.client.render.ScreenTextRenderer;
import org.evsario.screentext.client.texture.TexturePreloader;

public class ScreentextClient implements ClientModInitializer {
    
    @Override
    public void onInitializeClient() {
        HudElementRegistry.addLast(ScreenTextCompat.id("screentext", "displays"), (graphics, deltaTracker) -> ScreenTextRenderer.onHudRender(graphics));
        
        ClientCommandRegistrationCallback.EVENT.register(new ScreenTextCommand());
        
        ScreenTextNetworking.registerReceivers();
        
        KeyInputHandler.register();
        
        ScreenTextPersistence.load();
        
        // Only start background texture loading after Minecraft client is fully initialized
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            TexturePreloader.preloadAllResourcePackAssets();
        });
        
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Runs on the client thread. Saving comes before clearing, so the write sees the state
            // as it was before server displays are removed.
            client.execute(() -> {
                ScreenTextPersistence.save();
                ScreenTextPersistence.clearServerDisplays();
            });
        });
        
        // The hook runs on its own thread at JVM exit, so any exception is caught and only logged
        // to stderr.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                ScreenTextPersistence.save();
            } catch (Exception e) {
                System.err.println("[ScreenText] Failed to save on shutdown: " + e.getMessage());
            }
        }));
    }
}
