// Stand-in for the game's play-session connection, written for this project: what the client sends
// reaches the connected server (a consumer that the example supplies); the tab list is a plain map.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Consumer<CustomPacketPayload> server;
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(Consumer<CustomPacketPayload> server) {
        this.server = server;
    }

    /** Hands a payload, already through its codec, to the server. */
    public void sendToServer(CustomPacketPayload payload) {
        server.accept(payload);
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
}
