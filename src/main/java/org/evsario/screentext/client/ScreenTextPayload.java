/*
 * Wraps a single command string as a Fabric custom payload, which ScreenTextNetworking registers
 * for both server-bound and client-bound play packets.
 */
package org.evsario.screentext.client;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.evsario.screentext.client.compat.ScreenTextCompat;

public record ScreenTextPayload(String command) implements CustomPacketPayload {
    public static final Type<ScreenTextPayload> ID =
        new Type<>(ScreenTextCompat.id("screentext", "command"));

    /**
     * The codec reads and writes the one command field as a UTF-8 string and rebuilds the record
     * from it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenTextPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ScreenTextPayload::command,
            ScreenTextPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
