// Stand-in for the game's client game mode holder, written for this project: the local game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    public GameType playerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return playerMode; }
}
