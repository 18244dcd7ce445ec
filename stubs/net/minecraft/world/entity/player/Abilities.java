// Stand-in for the game's player abilities, written for this project: flying flag and speeds.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public float walkingSpeed = 0.1F, flyingSpeed = 0.05F;

    public float getWalkingSpeed() { return walkingSpeed; }
    public float getFlyingSpeed() { return flyingSpeed; }
}
