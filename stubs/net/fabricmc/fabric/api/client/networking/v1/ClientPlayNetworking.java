// Stand-in for Fabric API's client play networking, written for this project: payloads go through
// their registered codecs; sent ones reach the connected server, received ones their receiver.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Sends the payload to the server; throws IllegalStateException outside a play session. */
    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send payloads when not in a play session");
        }
        connection.sendToServer(PayloadTypeRegistry.transfer(PayloadTypeRegistry.serverboundPlay(), payload));
    }

    /** The game's part: a payload from the server goes through its codec to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        CustomPacketPayload decoded = PayloadTypeRegistry.transfer(PayloadTypeRegistry.clientboundPlay(), payload);
        PlayPayloadHandler<CustomPacketPayload> handler =
            (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(decoded.type());
        if (handler == null) {
            throw new IllegalStateException("No receiver for payload type " + decoded.type().id());
        }
        Minecraft client = Minecraft.getInstance();
        handler.receive(decoded, () -> client);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
