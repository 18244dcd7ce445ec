/*
 * Defines enter and exit transitions driven by a progress value from 0 to 1 that callers advance
 * over a transition. Each method maps progress to one channel: scale, a slide offset the size of
 * the screen, rotation, glitch intensity, or stepped pixelation block size and alpha. Types a
 * method does not cover get the neutral value. IN variants reach neutral at progress 1, and OUT
 * variants start from it at 0.
 */
package org.evsario.screentext.client.animation;

public enum AnimationType {
    NONE("none"),
    SCALE_IN("scale_in"),
    LEFT_IN("left_in"),
    RIGHT_IN("right_in"),
    UP_IN("up_in"),
    DOWN_IN("down_in"),
    SCALE_OUT("scale_out"),
    LEFT_OUT("left_out"),
    RIGHT_OUT("right_out"),
    UP_OUT("up_out"),
    DOWN_OUT("down_out"),
    PIXELATE_IN("pixelate_in"),
    PIXELATE_OUT("pixelate_out"),
    GLITCH_IN("glitch_in"),
    GLITCH_OUT("glitch_out"),
    BOUNCE_IN("bounce_in"),
    BOUNCE_OUT("bounce_out"),
    SPIN_IN("spin_in"),
    SPIN_OUT("spin_out");
    
    private final String name;
    
    AnimationType(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Ignores case, and null, empty or unknown names fall back to NONE.
     */
    public static AnimationType fromString(String str) {
        if (str == null || str.isEmpty()) return NONE;
        for (AnimationType type : values()) {
            if (type.name.equalsIgnoreCase(str)) return type;
        }
        return NONE;
    }
    
    /**
     * True exactly when isGlitchType or isPixelateType is true.
     */
    public boolean isSpecialRendering() {
        return this == GLITCH_IN || this == GLITCH_OUT || 
               this == PIXELATE_IN || this == PIXELATE_OUT;
    }
    
    public boolean isGlitchType() {
        return this == GLITCH_IN || this == GLITCH_OUT;
    }
    
    public boolean isPixelateType() {
        return this == PIXELATE_IN || this == PIXELATE_OUT;
    }
    
    public float getGlitchIntensity(float progress) {
        return switch (this) {
            case GLITCH_IN -> 1.0f - progress;
            case GLITCH_OUT -> progress;
            default -> 0f;
        };
    }
    
    public float getPixelBlockSize(float progress) {
        return switch (this) {
            case PIXELATE_IN -> {
                // Flooring to sevenths makes the size change in visible steps. For PIXELATE_IN,
                // progress 0 gives 24, 0.5 gives 3/7 and so about 14.1, and 1 gives 1.
                progress = (float)Math.floor(progress * 7.0f) / 7.0f;
                yield 1.0f + (1.0f - progress) * 23.0f;
            }
            case PIXELATE_OUT -> {
                progress = (float)Math.floor(progress * 7.0f) / 7.0f;
                yield 1.0f + progress * 23.0f;
            }
            default -> 1.0f;
        };
    }
    
    public float getPixelateAlpha(float progress) {
        return switch (this) {
            case PIXELATE_IN -> {
                // Ceiling to fifths: progress 0 gives 0, 0.01 already gives 0.2, and 0.5 gives
                // 0.6. min stops values above 1.
                progress = (float)Math.ceil(progress * 5.0f) / 5.0f;
                yield Math.min(progress, 1.0f);
            }
            case PIXELATE_OUT -> {
                progress = (float)Math.ceil((1.0f - progress) * 5.0f) / 5.0f;
                yield Math.min(progress, 1.0f);
            }
            default -> 1.0f;
        };
    }
    
    public float getAnimatedScale(float progress, float baseScale) {
        return switch (this) {
            case SCALE_IN -> {
                yield baseScale * (0.5f + progress * 0.5f);
            }
            case SCALE_OUT -> baseScale * (1.0f - progress * 0.5f);
            case PIXELATE_IN, PIXELATE_OUT -> baseScale;
            case GLITCH_IN, GLITCH_OUT -> baseScale;
            // Grows from 35% to 100% of baseScale, overshooting nothing because bounceOut never
            // exceeds 1.
            case BOUNCE_IN -> baseScale * (0.35f + bounceOut(progress) * 0.65f);
            case BOUNCE_OUT -> baseScale * (1.0f - bounceOut(progress) * 0.65f);
            default -> baseScale;
        };
    }
    
    public float getAnimatedOffsetX(float progress, float baseX, int screenWidth) {
        return switch (this) {
            // Starts a full screen width left and slides to 0. For example, progress 0.25 gives
            // -0.75 × screenWidth.
            case LEFT_IN -> -screenWidth * (1.0f - progress);
            case RIGHT_IN -> screenWidth * (1.0f - progress);
            case LEFT_OUT -> -screenWidth * progress;
            case RIGHT_OUT -> screenWidth * progress;
            default -> 0f;
        };
    }
    
    public float getAnimatedOffsetY(float progress, float baseY, int screenHeight) {
        return switch (this) {
            case UP_IN -> -screenHeight * (1.0f - progress);
            case DOWN_IN -> screenHeight * (1.0f - progress);
            case UP_OUT -> -screenHeight * progress;
            case DOWN_OUT -> screenHeight * progress;
            default -> 0f;
        };
    }
    
    public float getAnimatedRotation(float progress) {
        return switch (this) {
            // Turns from -360 degrees back to 0, so the text ends upright.
            case SPIN_IN -> (1.0f - progress) * -360.0f;
            case SPIN_OUT -> progress * 360.0f;
            default -> 0f;
        };
    }
    
    public boolean isFadeOnly() {
        return false;
    }
    
    public boolean isScaleAnimation() {
        return this == SCALE_IN || this == SCALE_OUT ||
               this == BOUNCE_IN || this == BOUNCE_OUT;
    }

    /**
     * Four parabola segments whose floors rise toward 1, making smaller and smaller bounces. t = 0
     * gives 0, and t = 1 gives 0.015625 + 0.984375 = 1.
     */
    private static float bounceOut(float t) {
        final float n1 = 7.5625f;
        final float d1 = 2.75f;

        if (t < 1f / d1) {
            return n1 * t * t;
        } else if (t < 2f / d1) {
            t -= 1.5f / d1;
            return n1 * t * t + 0.75f;
        } else if (t < 2.5f / d1) {
            t -= 2.25f / d1;
            return n1 * t * t + 0.9375f;
        } else {
            t -= 2.625f / d1;
            return n1 * t * t + 0.984375f;
        }
    }
}
