// Stand-in for the game's game modes, written for this project: the four modes and their names.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String getSerializedName() { return name; }
}
