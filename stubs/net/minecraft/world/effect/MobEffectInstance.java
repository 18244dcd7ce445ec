// Stand-in for the game's active status effect, written for this project: the effect, its
// duration in ticks and its zero-based amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public record MobEffectInstance(Holder effect, int duration, int amplifier) {
    public Holder getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
