package org.evsario.screentext.neoforge;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.evsario.screentext.client.KeyInputHandler;
import org.evsario.screentext.client.ScreenTextCommand;
import org.evsario.screentext.client.ScreenTextNetworking;
import org.evsario.screentext.client.ScreenTextPersistence;
import org.evsario.screentext.client.render.ScreenTextRenderer;
import org.evsario.screentext.client.texture.TexturePreloader;

/**
 * NeoForge entry point for ScreenText (client-side mod).
 *
 * <p>Wires the common client code ({@link ScreenTextRenderer},
 * {@link ScreenTextCommand}, etc.) into NeoForge's event buses.
 */
@Mod(value = "screentext", dist = Dist.CLIENT)
public final class ScreenTextNeoForge {
	public static final String MOD_ID = "screentext";

	/**
	 * Mod entry point. NeoForge passes in the mod event bus.
	 */
	public ScreenTextNeoForge(IEventBus modBus) {
		// Client setup registers the keybinding and loads persisted data.
		modBus.addListener(ScreenTextNeoForge::onClientSetup);

		// Networking registers on the mod bus.
		ScreenTextNetworking.register(modBus);

		// Commands, rendering and logout handling register on the main NeoForge bus.
		NeoForge.EVENT_BUS.addListener(ScreenTextNeoForge::onRegisterClientCommands);
		// The event type comes from the method's parameter, so this fires only on
		// RenderGuiEvent.Post, after the vanilla HUD has drawn.
		NeoForge.EVENT_BUS.addListener(ScreenTextNeoForge::onRenderGui);
		NeoForge.EVENT_BUS.addListener(ScreenTextNeoForge::onLoggingOut);
	}

	private static void onClientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
		// Run the setup work on the main client thread.
		event.enqueueWork(() -> {
			KeyInputHandler.register();
			ScreenTextPersistence.load();
			TexturePreloader.preloadAllResourcePackAssets();

			// Save state when the JVM shuts down.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				// Shutdown hooks run on their own thread, not the client thread; a failed save is
				// only logged and never blocks exit.
				try {
					ScreenTextPersistence.save();
				} catch (Exception e) {
					System.err.println("[ScreenText] Failed to save on shutdown: " + e.getMessage());
				}
			}));
		});
	}

	private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
		ScreenTextCommand.register(event.getDispatcher());
	}

	private static void onRenderGui(RenderGuiEvent.Post event) {
		ScreenTextRenderer.onHudRender(event.getGuiGraphics());
	}

	private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Persist before tearing down to avoid losing edits on disconnect.
		Minecraft client = Minecraft.getInstance();
		// Deferred to the client thread, and save runs before clearServerDisplays so the saved
		// state is the one present at logout.
		client.execute(() -> {
			ScreenTextPersistence.save();
			ScreenTextPersistence.clearServerDisplays();
		});
	}
}
