package org.evsario.screentext.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Client-side networking handler.
 * Registers payload types and handlers for receiving commands from the server.
 */
public final class ScreenTextNetworking {
    private ScreenTextNetworking() {}

    /**
     * Register packet receivers for client-side networking.
     */
    public static void registerReceivers() {
        // Register payload types for play phase
        PayloadTypeRegistry.clientboundPlay().register(ScreenTextPayload.ID, ScreenTextPayload.CODEC);
        // The same id and codec serve both directions, so commands sent to the server reuse this
        // payload type.
        PayloadTypeRegistry.serverboundPlay().register(ScreenTextPayload.ID, ScreenTextPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(ScreenTextPayload.ID, (payload, context) -> {
            // The command is handed to the client executor, so handleCommand runs on the client
            // thread.
            context.client().execute(() -> {
                ScreenTextNetworkHandler.handleCommand(payload.command());
            });
        });
    }

    /**
     * Send a command to the server.
     */
    public static void sendCommandToServer(String command) {
        // Outside a play session this throws IllegalStateException. ClientCompletionNotifier
        // treats that as a quiet no-op.
        ClientPlayNetworking.send(new ScreenTextPayload(command));
    }

}
