// Stand-in for the game's tab-list entry, written for this project: game mode and latency.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class PlayerInfo {
    public GameType gameMode;
    public int latency;

    public PlayerInfo(GameType gameMode, int latency) {
        this.gameMode = gameMode;
        this.latency = latency;
    }

    public GameType getGameMode() { return gameMode; }
    public int getLatency() { return latency; }
}
