// Stand-in for the game's client world, written for this project: dimension, one biome for every
// position, weather flags and the day clock.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class ClientLevel {
    public ResourceKey dimension = new ResourceKey(new Identifier("minecraft", "overworld"));
    public Holder biome = new Holder(new ResourceKey(new Identifier("minecraft", "plains")));
    public boolean raining, thundering;
    public long clockTime;

    public ResourceKey dimension() { return dimension; }
    public Holder getBiome(BlockPos pos) { return biome; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public long getDefaultClockTime() { return clockTime; }
}
