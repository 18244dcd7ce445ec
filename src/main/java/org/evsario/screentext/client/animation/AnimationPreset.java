/*
 * Defines looping animation presets, each mapping a millisecond timestamp to X and Y offsets, a
 * scale multiplier and a rotation. GLITCH alone also yields chromatic, per-line slice and
 * background offsets. Every method depends only on its time argument, so callers can sample any
 * channel independently for the same frame. Most presets are sine or cosine waves. GLITCH instead
 * runs a 900 ms cycle with burst windows, in which a hashed time seed picks jittery values that
 * hold for a few tens of milliseconds; isGlitchBurst reports whether a time falls inside those
 * windows.
 */
package org.evsario.screentext.client.animation;

public enum AnimationPreset {
    NONE("none"),
    SHAKE("shake"),
    WIGGLE("wiggle"),
    PULSE("pulse"),
    X_CYCLE("x_cycle"),
    Y_CYCLE("y_cycle"),
    SPIN("spin"),
    CIRCLE("circle"),
    FLOAT("float"),
    SWING("swing"),
    HEARTBEAT("heartbeat"),
    BREATHE("breathe"),
    GLITCH("glitch"),
    WAVE("wave"),
    BOUNCE("bounce"),
    PENDULUM("pendulum"),
    VIBRATE("vibrate"),
    SWAY("sway");
    
    /**
     * Lowercase key that fromString matches and getName returns.
     */
    private final String name;
    
    AnimationPreset(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Matching ignores case, and null, empty or unknown input falls back to NONE instead of
     * throwing. For example, "Shake" gives SHAKE and "shaky" gives NONE.
     */
    public static AnimationPreset fromString(String str) {
        if (str == null || str.isEmpty()) return NONE;
        for (AnimationPreset preset : values()) {
            if (preset.name.equalsIgnoreCase(str)) return preset;
        }
        return NONE;
    }
    
    /**
     * Presets without a case here contribute no horizontal motion. X_CYCLE, for example, swings
     * through ±15 with a period of 2π/0.003 ≈ 2094 ms. SWING uses the same frequency as its
     * rotation, so the sideways shift and the tilt peak together.
     */
    public float getOffsetX(long timeMs) {
        return switch (this) {
            case SHAKE -> (float)(Math.sin(timeMs * 0.05) * 1.5 + Math.cos(timeMs * 0.08) * 0.5);
            case WIGGLE -> {
                // A sum of three sines at unrelated frequencies, so the pattern rarely repeats
                // visibly; its magnitude is bounded by 5+3+2 = 10.
                yield (float)(Math.sin(timeMs * 0.03) * 5 + Math.sin(timeMs * 0.07) * 3 + Math.cos(timeMs * 0.11) * 2);
            }
            case X_CYCLE -> (float)(Math.sin(timeMs * 0.003) * 15);
            case CIRCLE -> (float)(Math.cos(timeMs * 0.004) * 8);
            case SWING -> (float)(Math.sin(timeMs * 0.003) * 20);
            case GLITCH -> {
                // Get a deterministic random value based on time
                long timeSeed = timeMs / 30; // Change value every 30ms
                // Because >> binds tighter than &, this is (product >> 16) & 0xFF, a value from 0
                // to 255. It stays constant for each 30 ms step of timeSeed. The added constant
                // differs per channel, so X, Y, scale and rotation do not jitter in lockstep.
                long rand1 = (timeSeed * 1103515245L + 12345L) >> 16 & 0xFF;
                float normalized1 = rand1 / 255.0f;
                // Maps 0..255 onto -1..1, so 0 gives -1 and 255 gives 1.
                float rand = normalized1 * 2.0f - 1.0f; // Range -1 to 1
                
                // Create glitch bursts - shift horizontally, then reset
                long cycle = timeMs % 900; // 0.9 second cycle
                
                // Burst windows are cycle 0–119, 301–449 and 601–749. The boundaries 300, 450, 600
                // and 750 fall in the stable part: timeMs 1350 gives cycle 450, which returns 0.
                if (cycle < 120) {
                    // First burst - deterministic shift
                    yield rand * 2.5f;
                } else if (cycle > 300 && cycle < 450) {
                    // Second burst - different shift
                    long timeSeed2 = timeMs / 25;
                    long rand2 = (timeSeed2 * 1103515245L + 99999L) >> 16 & 0xFF;
                    float normalized2 = rand2 / 255.0f;
                    float rand2Val = normalized2 * 2.0f - 1.0f;
                    yield rand2Val * 1.8f;
                } else if (cycle > 600 && cycle < 750) {
                    // Third burst - another shift
                    long timeSeed3 = timeMs / 35;
                    long rand3 = (timeSeed3 * 1103515245L + 77777L) >> 16 & 0xFF;
                    float normalized3 = rand3 / 255.0f;
                    float rand3Val = normalized3 * 2.0f - 1.0f;
                    yield rand3Val * 3.0f;
                } else {
                    // Completely stable - no movement
                    yield 0f;
                }
            }
            case WAVE -> (float)(Math.sin(timeMs * 0.003) * 10);
            case VIBRATE -> (float)(Math.sin(timeMs * 0.3) * 1);
            case SWAY -> (float)(Math.sin(timeMs * 0.002) * 12);
            default -> 0f;
        };
    }
    
    public float getOffsetY(long timeMs) {
        return switch (this) {
            case SHAKE -> (float)(Math.cos(timeMs * 0.06) * 1.5 + Math.sin(timeMs * 0.09) * 0.5);
            case WIGGLE -> (float)(Math.cos(timeMs * 0.04) * 4 + Math.sin(timeMs * 0.09) * 2.5 + Math.cos(timeMs * 0.13) * 1.5);
            case Y_CYCLE -> (float)(Math.sin(timeMs * 0.003) * 10);
            case CIRCLE -> (float)(Math.sin(timeMs * 0.004) * 8);
            case FLOAT -> (float)(Math.sin(timeMs * 0.002) * 6);
            // The Y bursts are narrower (cycle 0–99 and 351–449) and have no third window, so
            // during X's third burst the Y offset stays 0.
            case GLITCH -> {
                // Get a deterministic random value based on time
                long timeSeed = timeMs / 35; // Change value every 35ms
                long rand1 = (timeSeed * 1103515245L + 54321L) >> 16 & 0xFF;
                float normalized1 = rand1 / 255.0f;
                float rand = normalized1 * 2.0f - 1.0f; // Range -1 to 1
                
                long cycle = timeMs % 900; // 0.9 second cycle
                
                if (cycle < 100) {
                    // First burst - deterministic Y shift
                    yield rand * 1.5f;
                } else if (cycle > 350 && cycle < 450) {
                    // Second burst - different shift
                    long timeSeed2 = timeMs / 30;
                    long rand2 = (timeSeed2 * 1103515245L + 88888L) >> 16 & 0xFF;
                    float normalized2 = rand2 / 255.0f;
                    float rand2Val = normalized2 * 2.0f - 1.0f;
                    yield rand2Val * 2.0f;
                } else {
                    yield 0f;
                }
            }
            case WAVE -> (float)(Math.cos(timeMs * 0.003) * 8);
            // abs folds the sine so the value runs 0..15 and never goes negative, giving one
            // bounce every π/0.005 ≈ 628 ms.
            case BOUNCE -> (float)(Math.abs(Math.sin(timeMs * 0.005) * 15));
            case VIBRATE -> (float)(Math.cos(timeMs * 0.35) * 1);
            default -> 0f;
        };
    }
    
    public float getScaleMultiplier(long timeMs) {
        return switch (this) {
            case PULSE -> 1.0f + (float)(Math.sin(timeMs * 0.006) * 0.1);
            case HEARTBEAT -> {
                // Traced over one second: at 0.05 the scale is 1.1, it peaks at 1.2 at 0.1, falls
                // back to 1.0 at 0.2, rises to 1.15 at 0.3, and returns to 1.0 at 0.4, where it
                // rests until the cycle restarts.
                double heartbeatCycle = (timeMs % 1000) / 1000.0;
                if (heartbeatCycle < 0.1) {
                    yield 1.0f + (float)(heartbeatCycle * 2);
                } else if (heartbeatCycle < 0.2) {
                    yield 1.2f - (float)((heartbeatCycle - 0.1) * 2);
                } else if (heartbeatCycle < 0.3) {
                    yield 1.0f + (float)((heartbeatCycle - 0.2) * 1.5);
                } else if (heartbeatCycle < 0.4) {
                    yield 1.15f - (float)((heartbeatCycle - 0.3) * 1.5);
                } else {
                    yield 1.0f;
                }
            }
            case BREATHE -> 1.0f + (float)(Math.sin(timeMs * 0.002) * 0.05);
            case GLITCH -> {
                // Occasional scale jitter during glitches with deterministic randomness
                long cycle = timeMs % 900;
                if (cycle < 120) {
                    long seed1 = timeMs / 25;
                    long jitter1 = (seed1 * 1103515245L + 11111L) >> 16 & 0xFF;
                    float norm1 = jitter1 / 255.0f;
                    // Jitter of ±0.15 around 1: norm1 = 0 gives 0.85 and norm1 = 1 gives 1.15.
                    yield 1.0f + (norm1 * 0.3f - 0.15f);
                } else if (cycle > 300 && cycle < 450) {
                    long seed2 = timeMs / 20;
                    long jitter2 = (seed2 * 1103515245L + 22222L) >> 16 & 0xFF;
                    float norm2 = jitter2 / 255.0f;
                    yield 1.0f + (norm2 * 0.25f - 0.125f);
                } else if (cycle > 600 && cycle < 750) {
                    long seed3 = timeMs / 30;
                    long jitter3 = (seed3 * 1103515245L + 33333L) >> 16 & 0xFF;
                    float norm3 = jitter3 / 255.0f;
                    yield 1.0f + (norm3 * 0.2f - 0.1f);
                } else {
                    yield 1.0f;
                }
            }
            case BOUNCE -> {
                // Subtle scale variation to accentuate bounce
                yield 1.0f + (float)(Math.abs(Math.sin(timeMs * 0.005)) * 0.05);
            }
            default -> 1.0f;
        };
    }
    
    public float getRotationOffset(long timeMs) {
        return switch (this) {
            case SPIN -> {
                // 0.18 degrees per ms is one full turn every 2000 ms. For example, timeMs 2500
                // gives 450 % 360 = 90.
                yield (timeMs * 0.18f) % 360;
            }
            case SWING -> (float)(Math.sin(timeMs * 0.003) * 5);
            case GLITCH -> {
                // Occasional rotation glitches during bursts with deterministic values
                long cycle = timeMs % 900;
                if (cycle < 120) {
                    long seed1 = timeMs / 25;
                    long rotSeed1 = (seed1 * 1103515245L + 44444L) >> 16 & 0xFF;
                    float normRot1 = rotSeed1 / 255.0f;
                    yield (normRot1 * 2.0f - 1.0f) * 3f;
                } else if (cycle > 300 && cycle < 450) {
                    long seed2 = timeMs / 20;
                    long rotSeed2 = (seed2 * 1103515245L + 66666L) >> 16 & 0xFF;
                    float normRot2 = rotSeed2 / 255.0f;
                    yield (normRot2 * 2.0f - 1.0f) * 2f;
                } else if (cycle > 600 && cycle < 750) {
                    long seed3 = timeMs / 30;
                    long rotSeed3 = (seed3 * 1103515245L + 55555L) >> 16 & 0xFF;
                    float normRot3 = rotSeed3 / 255.0f;
                    yield (normRot3 * 2.0f - 1.0f) * 2.5f;
                } else {
                    yield 0f;
                }
            }
            case PENDULUM -> (float)(Math.sin(timeMs * 0.004) * 15);
            case SWAY -> (float)(Math.sin(timeMs * 0.002) * 3);
            default -> 0f;
        };
    }
    
    public float getChromaticOffset(long timeMs) {
        // The burst seeds reuse getOffsetX's divisors and added constants, so within a burst this
        // value equals the X offset's random value scaled (12 vs 2.5 in the first burst) and
        // always has the same sign.
        if (this != GLITCH) return 0f;
        
        long cycle = timeMs % 900;
        
        // Chromatic aberration during glitch bursts with deterministic randomness
        if (cycle < 120) {
            long chromSeed1 = timeMs / 30;
            long chromVal1 = (chromSeed1 * 1103515245L + 12345L) >> 16 & 0xFF;
            float normChrom1 = chromVal1 / 255.0f;
            return (normChrom1 * 2.0f - 1.0f) * 12f;
        } else if (cycle > 300 && cycle < 450) {
            long chromSeed2 = timeMs / 25;
            long chromVal2 = (chromSeed2 * 1103515245L + 99999L) >> 16 & 0xFF;
            float normChrom2 = chromVal2 / 255.0f;
            return (normChrom2 * 2.0f - 1.0f) * 16f;
        } else if (cycle > 600 && cycle < 750) {
            long chromSeed3 = timeMs / 35;
            long chromVal3 = (chromSeed3 * 1103515245L + 77777L) >> 16 & 0xFF;
            float normChrom3 = chromVal3 / 255.0f;
            return (normChrom3 * 2.0f - 1.0f) * 10f;
        }
        
        // Subtle continuous chromatic shift outside bursts
        return (float)(Math.sin(timeMs * 0.02) * 1.5);
    }
    
    public float getSliceOffset(long timeMs, int lineIndex) {
        if (this != GLITCH) return 0f;
        
        long cycle = timeMs % 900;
        
        // Horizontal displacement slices during bursts with deterministic per-line randomness
        if (cycle < 120) {
            long timeSeed1 = timeMs / 30 + lineIndex * 7;
            long sliceVal1 = (timeSeed1 * 1103515245L + 12345L) >> 16 & 0xFF;
            float normSlice1 = sliceVal1 / 255.0f;
            return (normSlice1 * 2.0f - 1.0f) * 8f;
        } else if (cycle > 300 && cycle < 450) {
            long timeSeed2 = timeMs / 25 + lineIndex * 13;
            long sliceVal2 = (timeSeed2 * 1103515245L + 12345L) >> 16 & 0xFF;
            float normSlice2 = sliceVal2 / 255.0f;
            return (normSlice2 * 2.0f - 1.0f) * 6f;
        } else if (cycle > 600 && cycle < 750) {
            long timeSeed3 = timeMs / 35 + lineIndex * 11;
            long sliceVal3 = (timeSeed3 * 1103515245L + 12345L) >> 16 & 0xFF;
            float normSlice3 = sliceVal3 / 255.0f;
            return (normSlice3 * 2.0f - 1.0f) * 10f;
        }
        
        return 0f;
    }
    
    public float getBackgroundGlitchX(long timeMs) {
        if (this != GLITCH) return 0f;
        
        long cycle = timeMs % 900;
        
        // Background displacement during bursts with deterministic randomness
        if (cycle < 100) {
            long bgSeed1 = timeMs / 40;
            long backgroundVal1 = (bgSeed1 * 1103515245L + 77777L) >> 16 & 0xFF;
            float normBg1 = backgroundVal1 / 255.0f;
            return (normBg1 * 2.0f - 1.0f) * 2f;
        } else if (cycle > 350 && cycle < 450) {
            long bgSeed2 = timeMs / 35;
            long backgroundVal2 = (bgSeed2 * 1103515245L + 33333L) >> 16 & 0xFF;
            float normBg2 = backgroundVal2 / 255.0f;
            return (normBg2 * 2.0f - 1.0f) * 3f;
        }
        
        return 0f;
    }
    
    /**
     * Uses the windows shared by the X, scale, rotation, chromatic and slice channels. A true
     * result does not mean the Y or background offset is nonzero: cycle 650, for example, is a
     * burst, but both return 0.
     */
    public boolean isGlitchBurst(long timeMs) {
        if (this != GLITCH) return false;
        
        long cycle = timeMs % 900;
        return cycle < 120 || (cycle > 300 && cycle < 450) || (cycle > 600 && cycle < 750);
    }
}
