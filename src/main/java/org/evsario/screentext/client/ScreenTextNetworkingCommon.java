/*
 * Carries command strings between client and server over one custom payload channel. For incoming
 * payloads, the command string is taken out at once and handed to ScreenTextNetworkHandler on the
 * client's executor. Outgoing commands are written into a fresh buffer and wrapped in a
 * serverbound packet whose class and constructor are found by reflection at runtime.
 */
package org.evsario.screentext.client;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

import org.evsario.screentext.client.compat.ScreenTextCompat;

final class ScreenTextNetworkingCommon {
    static final ResourceLocation CHANNEL_ID = ScreenTextCompat.id("screentext", "command");

    private ScreenTextNetworkingCommon() {
    }

    /**
     * The string is pulled out before the task is queued, so the queued lambda captures only the
     * string and never reads the buffer later.
     */
    static void handleClientPayload(FriendlyByteBuf payload) {
        String command = payload.m_130277_();
        Minecraft client = Minecraft.m_91087_();
        client.execute(() -> ScreenTextNetworkHandler.handleCommand(command));
    }

    static void sendCommandToServer(String command) {
        FriendlyByteBuf payload = new FriendlyByteBuf(Unpooled.buffer());
        payload.m_130070_(command);
        Minecraft client = Minecraft.m_91087_();
        // The buffer is already written when this check runs, so a null result throws before any
        // packet is built and the buffer is dropped.
        if (client.m_91403_() == null) {
            throw new IllegalStateException("Not connected to a server");
        }

        client.m_91403_().m_295327_(createCustomPayloadPacket(payload));
    }

    private static Packet<?> createCustomPayloadPacket(FriendlyByteBuf payload) {
        // The packet class and its constructor differ between game versions, so each known name is tried in turn.
        String[] packetClasses = {
            "net.minecraft.network.packet.c2s.common.CustomPayloadC2SPacket",
            "net.minecraft.network.packet.c2s.play.CustomPayloadC2SPacket",
            "net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket",
            "net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket"
        };

        // Names are tried in array order. A missing class moves on to the next name, but any other
        // reflective failure on a class that does exist ends the search with an error.
        for (String className : packetClasses) {
            try {
                Class<?> packetClass = Class.forName(className);

                try {
                    // The two-argument form takes the channel id and payload as they are; if it is
                    // absent, control falls through to the single-buffer form below.
                    Constructor<?> constructor = packetClass.getConstructor(ResourceLocation.class, FriendlyByteBuf.class);
                    return (Packet<?>) constructor.newInstance(CHANNEL_ID, payload);
                } catch (NoSuchMethodException ignored) {
                }

                // Fallback: the channel id is written into the buffer ahead of the payload.
                FriendlyByteBuf packetPayload = new FriendlyByteBuf(Unpooled.buffer());
                packetPayload.m_130085_(CHANNEL_ID);
                // copy() takes the readable bytes without moving the original buffer's reader
                // index.
                packetPayload.writeBytes(payload.copy());
                Constructor<?> constructor = packetClass.getConstructor(FriendlyByteBuf.class);
                return (Packet<?>) constructor.newInstance(packetPayload);
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unsupported Forge custom payload packet constructor: " + className, exception);
            }
        }

        // Reached only when none of the listed classes could be loaded.
        throw new IllegalStateException("No compatible Forge custom payload packet class found");
    }
}
