// Stand-in for the game's maths helpers, written for this project: angle wrapping.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
