/*
 * Wires the mod into Forge's client lifecycle. The constructor hooks client setup on the mod bus.
 * There, receivers, key input, saved state and texture preloading are set up in that order, and a
 * JVM shutdown hook is added to save state. ClientEvents adds the client command, draws the HUD
 * after the game GUI, and saves and then clears server displays on logout.
 */
package org.evsario.screentext.forge;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.evsario.screentext.client.KeyInputHandler;
import org.evsario.screentext.client.ScreenTextCommand;
import org.evsario.screentext.client.ScreenTextNetworking;
import org.evsario.screentext.client.ScreenTextPersistence;
import org.evsario.screentext.client.render.ScreenTextRenderer;
import org.evsario.screentext.client.texture.TexturePreloader;

@Mod(ScreenTextForge.MOD_ID)
public final class ScreenTextForge {
    public static final String MOD_ID = "screentext";

    public ScreenTextForge() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onClientSetup);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs this block on the main thread rather than on a parallel setup thread.
        event.enqueueWork(() -> {
            ScreenTextNetworking.registerReceivers();
            KeyInputHandler.register();
            ScreenTextPersistence.load();
            TexturePreloader.preloadAllResourcePackAssets();

            // A failed save is caught and reported to stderr with only its message, so the hook
            // ends normally.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    ScreenTextPersistence.save();
                } catch (Exception exception) {
                    System.err.println("[ScreenText] Failed to save on shutdown: " + exception.getMessage());
                }
            }));
        });
    }

    /**
     * Dist.CLIENT limits these static handlers to the client distribution.
     */
    @Mod.EventBusSubscriber(modid = MOD_ID, value = Dist.CLIENT)
    public static final class ClientEvents {
        private ClientEvents() {
        }

        @SubscribeEvent
        public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            ScreenTextCommand.register(event.getDispatcher());
        }

        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            ScreenTextRenderer.onHudRender(event.getGuiGraphics());
        }

        @SubscribeEvent
        public static void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
            Minecraft client = Minecraft.m_91087_();
            // Both steps run on the client thread. Saving comes before clearServerDisplays, so
            // whatever save writes is taken before that state is cleared.
            client.execute(() -> {
                ScreenTextPersistence.save();
                ScreenTextPersistence.clearServerDisplays();
            });
        }
    }
}
