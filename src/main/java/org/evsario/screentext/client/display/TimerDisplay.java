package org.evsario.screentext.client.display;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.animation.AnimationType;
import org.evsario.screentext.client.compat.ScreenTextCompat;
import org.evsario.screentext.client.render.InlineItemRenderer;
import org.evsario.screentext.client.text.DelayTextProcessor;

/**
 * Represents a single timer display, counting down by default or up in count-up mode.
 */
public class TimerDisplay {
    /**
     * All timing is wall-clock time from System.currentTimeMillis() measured against creationTime.
     * Pausing, resuming and shiftCreationTime move creationTime instead of keeping a separate
     * elapsed counter. So the countdown, count-up, fade-in, appear animation and delay reveal all
     * shift together.
     */
    private final String id;
    private float posX;
    private float posY;
    private float scale;
    private float rotation;
    private final boolean fadeIn;
    private final boolean enableBackground;
    private final int backgroundColor;
    private final float backgroundOpacity;
    private final String backgroundStyle; // Upper-cased, SQUARE by default
    private float opacity = 1.0f; // Overall opacity for TEXT and BACKGROUND
    private float backgroundScale = 1.0f; // Background scale relative to text
    private String backgroundTexture; // Optional gif/texture path
    
    private final int hoursPart;
    private final int minutesPart;
    private final int secondsPart;
    private final String customText; // Custom text before/after timer
    private final int delay; // Delay value, clamped to 0-4
    private final AnimationType animationIn; // Animation type for appearing
    private final AnimationType animationOut; // Animation type for disappearing
    private long creationTime;
    private long totalTimeMs;
    private long remainingTimeMs; // Remaining time when paused/stopped
    private boolean stopped; // Whether the timer is stopped/paused
    private long stopTime; // Time when timer was stopped (to adjust creationTime on resume)
    private boolean delayCompleted; // Whether the initial delay has completed
    private boolean fadeInCompleted; // Whether the initial fade in has completed
    private boolean fadingOut; // Whether the timer is currently fading out
    private long fadeOutStartTime; // When the fade out started
    private int fadeOutTicks; // How many ticks to fade out over
    private int lastDelaySoundVisibleCount = 0; // Last revealed visible count for delay-sound tags
    
    // Source identification
    private boolean fromServer = false; // True if created by the server
    
    // Countup mode
    private boolean countUp = false; // True for count up mode, false for countdown (default)
    
    // Sound playback
    private String tickSound = "none"; // Sound ID for timer ticks, or "none"
    private float soundVolume = 1.0f; // Volume for the timer sound (0.0-1.0)
    private int lastPlayedSecond = -1; // Last second when sound was played
    
    // Decimal precision
    private boolean showDecimals = false; // Show centisecond precision in count up mode
    
    // Alignment for dynamic positioning; NONE = no constraint
    private String alignX = "NONE";
    private String alignY = "NONE";
    
    // Animation preset
    private AnimationPreset animationPreset = AnimationPreset.NONE;
    private long presetStartTime = 0; // When the animation preset started
    
    // Move animation properties
    private float targetPosX;
    private float targetPosY;
    private float targetScale;
    private float targetRotation; // Target rotation for move animation
    private float startPosX; // Starting position for interpolation
    private float startPosY;
    private float startScale;
    private float startRotation; // Starting rotation for interpolation
    private String moveType; // LINEAR, STEP, SMOOTH, BOUNCE
    private long moveStartTime;
    private long moveDuration; // Duration of the movement animation in ms (0 = type default)
    private boolean isMoving;
    private String targetAlignX = "NONE"; // Target alignX for move animation
    private String targetAlignY = "NONE"; // Target alignY for move animation
    private String startAlignX = "NONE"; // Starting alignX for interpolation position calculation
    private String startAlignY = "NONE"; // Starting alignY for interpolation position calculation
    
    // Eased progress (0..1) of the current move animation, captured every tick in updateMove().
    private float moveEasedProgress = 0.0f;
    
    // Interruption state — a move started while another is in flight stores the previous
    // move's start/target anchors and positions here, captured at the instant of interruption
    // (before the new move overwrites them).
    private boolean moveInterrupted = false;
    private String  interruptedStartAlignX = "NONE";
    private String  interruptedStartAlignY = "NONE";
    private float   interruptedStartPosX;
    private float   interruptedStartPosY;
    private String  interruptedTargetAlignX = "NONE";
    private String  interruptedTargetAlignY = "NONE";
    private float   interruptedTargetPosX;
    private float   interruptedTargetPosY;
    /** Eased progress of the move that was interrupted, at the moment of interruption. */
    private float   interruptedProgress;
    
    // Original configuration (for RESETMOVE)
    private float originalPosX;
    private float originalPosY;
    private float originalScale;
    private float originalRotation;
    private String originalAlignX = "NONE"; // Original alignment for RESETMOVE restoration
    private String originalAlignY = "NONE";
    
    // Per-timer text color override. null means no override.
    // Transitions run from the current color to the target color over time in
    // updateColorTransition(). Resetting returns to the timer's original override.
    private Integer textColorOverride = null;
    private Integer originalTextColorOverride = null;
    private Integer colorTransitionStart = null;
    private Integer colorTransitionTarget = null;
    private long colorTransitionStartTime = 0;
    private long colorTransitionDuration = 0;
    private boolean colorTransitionActive = false;
    private boolean restoringOriginalTextColor = false;
    private float originalTextColorRestoreProgress = 1.0f;

    public TimerDisplay(String id, float posX, float posY, float scale, 
                       boolean fadeIn, boolean enableBackground, int backgroundColor,
                       float backgroundOpacity, String backgroundStyle,
                       int hours, int minutes, int seconds) {
        this(id, posX, posY, scale, fadeIn, enableBackground, backgroundColor,
             backgroundOpacity, backgroundStyle, hours, minutes, seconds, 
             "", 0, AnimationType.NONE, AnimationType.NONE, 0f, 1.0f, 1.0f);
    }
    
    public TimerDisplay(String id, float posX, float posY, float scale,
                       boolean fadeIn, boolean enableBackground, int backgroundColor,
                       float backgroundOpacity, String backgroundStyle,
                       int hours, int minutes, int seconds, String customText) {
        this(id, posX, posY, scale, fadeIn, enableBackground, backgroundColor,
             backgroundOpacity, backgroundStyle, hours, minutes, seconds,
             customText, 0, AnimationType.NONE, AnimationType.NONE, 0f, 1.0f, 1.0f);
    }
    
    public TimerDisplay(String id, float posX, float posY, float scale,
                       boolean fadeIn, boolean enableBackground, int backgroundColor,
                       float backgroundOpacity, String backgroundStyle,
                       int hours, int minutes, int seconds, String customText, 
                       int delay) {
        this(id, posX, posY, scale, fadeIn, enableBackground, backgroundColor,
             backgroundOpacity, backgroundStyle, hours, minutes, seconds,
             customText, delay, AnimationType.NONE, AnimationType.NONE, 0f, 1.0f, 1.0f);
    }
    
    public TimerDisplay(String id, float posX, float posY, float scale,
                       boolean fadeIn, boolean enableBackground, int backgroundColor,
                       float backgroundOpacity, String backgroundStyle,
                       int hours, int minutes, int seconds, String customText, 
                       int delay, AnimationType animationIn, AnimationType animationOut) {
        this(id, posX, posY, scale, fadeIn, enableBackground, backgroundColor,
             backgroundOpacity, backgroundStyle, hours, minutes, seconds,
             customText, delay, animationIn, animationOut, 0f, 1.0f, 1.0f);
    }
    
    public TimerDisplay(String id, float posX, float posY, float scale,
                       boolean fadeIn, boolean enableBackground, int backgroundColor,
                       float backgroundOpacity, String backgroundStyle,
                       int hours, int minutes, int seconds, String customText, 
                       int delay, AnimationType animationIn, AnimationType animationOut,
                       float rotation) {
        this(id, posX, posY, scale, fadeIn, enableBackground, backgroundColor,
             backgroundOpacity, backgroundStyle, hours, minutes, seconds,
             customText, delay, animationIn, animationOut, rotation, 1.0f, 1.0f);
    }

    /**
     * All shorter overloads delegate here. Positions are clamped to 0-100 and opacities to 0-1;
     * scale, rotation and the h/m/s parts are stored as given. The original placement captured at
     * the end is what RESETMOVE returns to. The original alignment stays NONE until
     * setAlignX/setAlignY first gets a value.
     */
    public TimerDisplay(String id, float posX, float posY, float scale,
                       boolean fadeIn, boolean enableBackground, int backgroundColor,
                       float backgroundOpacity, String backgroundStyle,
                       int hours, int minutes, int seconds, String customText, 
                       int delay, AnimationType animationIn, AnimationType animationOut,
                       float rotation, float opacity, float backgroundScale) {
        this.id = id;
        this.posX = Math.max(0, Math.min(100, posX));
        this.posY = Math.max(0, Math.min(100, posY));
        this.scale = scale;
        this.rotation = rotation;
        this.fadeIn = fadeIn;
        this.enableBackground = enableBackground;
        this.backgroundColor = backgroundColor;
        this.backgroundOpacity = Math.max(0, Math.min(1, backgroundOpacity));
        this.backgroundStyle = backgroundStyle != null ? backgroundStyle.toUpperCase() : "SQUARE";
        this.hoursPart = hours;
        this.minutesPart = minutes;
        this.secondsPart = seconds;
        this.customText = customText != null ? customText : "";
        this.delay = Math.max(0, Math.min(4, delay)); // Clamp between 0 and 4
        this.animationIn = animationIn != null ? animationIn : AnimationType.NONE;
        this.animationOut = animationOut != null ? animationOut : AnimationType.NONE;
        this.opacity = Math.max(0, Math.min(1, opacity));
        this.backgroundScale = Math.max(0, backgroundScale);
        this.creationTime = System.currentTimeMillis();
        // The h/m/s sum is int arithmetic before the widening multiply by 1000L. For 1h 2m 3s that
        // is 3723 * 1000 = 3,723,000 ms. Minutes or seconds above 59 are simply added in, so 0h
        // 90m 0s equals 1h 30m.
        this.totalTimeMs = (hours * 3600 + minutes * 60 + seconds) * 1000L;
        this.remainingTimeMs = this.totalTimeMs;
        this.stopped = false;
        this.delayCompleted = false;
        this.fadeInCompleted = false;
        this.fadingOut = false;
        this.fadeOutTicks = 0;
        this.isMoving = false;
        this.moveDuration = 0;
        this.originalPosX = this.posX;
        this.originalPosY = this.posY;
        this.originalScale = scale;
        this.originalRotation = rotation;
    }

    public String getId() {
        return id;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public float getScale() {
        return scale;
    }
    
    public float getRotation() {
        return rotation;
    }

    public long getCreationTime() {
        return creationTime;
    }
    
    public boolean shouldFadeIn() {
        return fadeIn;
    }
    
    public boolean isBackgroundEnabled() {
        return enableBackground;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    public float getBackgroundOpacity() {
        return backgroundOpacity;
    }
    
    public String getBackgroundStyle() {
        return backgroundStyle;
    }
    
    public float getOpacity() {
        return opacity;
    }
    
    public void setOpacity(float opacity) {
        this.opacity = Math.max(0, Math.min(1, opacity));
    }
    
    public float getBackgroundScale() {
        return backgroundScale;
    }
    
    public void setBackgroundScale(float backgroundScale) {
        this.backgroundScale = Math.max(0, backgroundScale);
    }
    
    public String getBackgroundTexture() {
        return backgroundTexture;
    }
    
    public void setBackgroundTexture(String backgroundTexture) {
        this.backgroundTexture = backgroundTexture;
    }
    
    public String getCustomText() {
        return customText;
    }
    
    public int getDelay() {
        return delay;
    }
    
    public AnimationType getAnimationIn() {
        return animationIn;
    }
    
    public AnimationType getAnimationOut() {
        return animationOut;
    }
    
    public boolean isFromServer() {
        return fromServer;
    }
    
    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }
    
    /**
     * Shifts creationTime by the specified offset (in milliseconds).
     */
    public void shiftCreationTime(long offsetMs) {
        // Moves every elapsed-based timer, fade and animation together; a positive offset makes
        // the timer appear younger.
        this.creationTime += offsetMs;
    }
    
    public boolean isCountUp() {
        return countUp;
    }
    
    public void setCountUp(boolean countUp) {
        this.countUp = countUp;
    }
    
    public String getTickSound() {
        return tickSound;
    }
    
    /**
     * Accepts "sound" or "sound;vol:value"; null or empty means no sound. Volumes above 1 are read
     * as percent: "50" gives 0.5, and "150" gives 1.5, clamped to 1.0. "1" stays 1.0, not 1%. An
     * unparsable volume falls back to 1.0.
     */
    public void setTickSound(String tickSound) {
        if (tickSound == null || tickSound.isEmpty()) {
            this.tickSound = "none";
            this.soundVolume = 1.0f;
        } else {
            // Check if sound includes volume parameter (format: "sound;vol:value" or just "sound")
            String[] parts = tickSound.split(";vol:");
            // Only the text before the first ";vol:" is the sound ID. Anything after a second
            // ";vol:" is ignored.
            this.tickSound = parts[0].trim();
            
            // Parse volume if provided
            this.soundVolume = 1.0f; // Default volume
            if (parts.length > 1) {
                try {
                    float vol = Float.parseFloat(parts[1].trim());
                    // Handle both percentage (0-100) and decimal (0.0-1.0) formats
                    // If value is > 1.0, assume it's a percentage and convert
                    if (vol > 1.0f) {
                        vol = vol / 100.0f;
                    }
                    // Clamp to valid range
                    this.soundVolume = Math.max(0.0f, Math.min(1.0f, vol));
                } catch (NumberFormatException e) {
                    // Invalid volume format, use default
                    this.soundVolume = 1.0f;
                }
            }
        }
    }
    
    public float getSoundVolume() {
        return soundVolume;
    }
    
    public boolean isShowDecimals() {
        return showDecimals;
    }
    
    public void setShowDecimals(boolean showDecimals) {
        this.showDecimals = showDecimals;
    }
    
    /**
     * Updates and plays timer sound based on current second.
     * Should be called every tick.
     */
    public void updateSound() {
        // Don't play sound if disabled, fading out or stopped
        if ("none".equalsIgnoreCase(tickSound) || tickSound.isEmpty() || fadingOut || stopped) {
            return;
        }
        
        // Check if we've moved to a new second
        int currentSecond;
        // lastPlayedSecond starts at -1, so the first tick after start plays at once. A countdown
        // keys on whole remaining seconds: 2500 ms left is second 2. The sound fires each time
        // that number drops and stops once nothing remains.
        if (countUp) {
            long elapsedMs = System.currentTimeMillis() - creationTime;
            currentSecond = (int)(elapsedMs / 1000);
        } else {
            long elapsedMs = System.currentTimeMillis() - creationTime;
            long currentRemainingMs = Math.max(0, totalTimeMs - elapsedMs);
            currentSecond = (int)(currentRemainingMs / 1000);
            
            // Don't play sound when finished
            if (currentRemainingMs <= 0) {
                return;
            }
        }
        
        // Play sound if we've moved to a new second
        if (currentSecond != lastPlayedSecond) {
            // After a resume, the current second still equals lastPlayedSecond, so no extra tick
            // plays at that moment.
            lastPlayedSecond = currentSecond;
            playTickSound();
        }
    }
    
    /**
     * Plays the configured tick sound from the client.
     */
    private void playTickSound() {
        // Any failure, including a malformed ID or no player, skips this tick. lastPlayedSecond
        // has already advanced, so it is not retried within the same second.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.player == null) {
                return;
            }
            
            // Parse sound identifier
            String soundPath = tickSound;
            Identifier soundId;
            
            // Use the "minecraft" namespace if none is specified
            if (soundPath.contains(":")) {
                // Splits on the first colon only, so "ns:path:x" uses namespace "ns" and path
                // "path:x". Without a colon the "minecraft" namespace is used.
                String[] split = soundPath.split(":", 2);
                soundId = ScreenTextCompat.id(split[0], split[1]);
            } else {
                soundId = ScreenTextCompat.id("minecraft", soundPath);
            }
            
            // Create sound event
            SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
            
            // Play sound at the player
            client.player.playSound(event, soundVolume, 1.0f);
            
        } catch (Exception e) {
            // Silently ignore sound playback errors
            // Sound is optional and shouldn't crash the mod
        }
    }
    
    public String getAlignX() {
        return alignX;
    }
    
    public String getAlignY() {
        return alignY;
    }
    
    /**
     * Null becomes NONE. The first non-NONE value is latched as the original alignment for
     * RESETMOVE, and later calls never replace it.
     */
    public void setAlignX(String alignX) {
        this.alignX = alignX != null ? alignX : "NONE";
        // Update original on first alignment
        if ("NONE".equals(originalAlignX) && !"NONE".equals(this.alignX)) {
            this.originalAlignX = this.alignX;
        }
    }
    
    public void setAlignY(String alignY) {
        this.alignY = alignY != null ? alignY : "NONE";
        // Update original on first alignment
        if ("NONE".equals(originalAlignY) && !"NONE".equals(this.alignY)) {
            this.originalAlignY = this.alignY;
        }
    }
    
    public float getOriginalPosX() {
        return originalPosX;
    }
    
    public float getOriginalPosY() {
        return originalPosY;
    }
    
    public float getOriginalScale() {
        return originalScale;
    }
    
    public float getOriginalRotation() {
        return originalRotation;
    }
    
    public String getOriginalAlignX() {
        return originalAlignX;
    }
    
    public String getOriginalAlignY() {
        return originalAlignY;
    }

    public Integer getTextColorOverride() {
        updateColorTransition();
        return textColorOverride;
    }
    
    public boolean isRestoringOriginalTextColor() {
        updateColorTransition();
        return restoringOriginalTextColor;
    }
    
    public float getOriginalTextColorRestoreProgress() {
        updateColorTransition();
        return originalTextColorRestoreProgress;
    }
    
    /**
     * Reading through getTextColorOverride() first advances any running transition. A new
     * transition therefore starts from the color shown now, not from the old start point.
     */
    public void startTextColorTransition(Integer targetColor, long durationMs) {
        Integer current = getTextColorOverride();
        // A zero or negative duration applies the target at once and cancels any running
        // transition.
        if (durationMs <= 0) {
            textColorOverride = targetColor;
            colorTransitionActive = false;
            restoringOriginalTextColor = false;
            originalTextColorRestoreProgress = 1.0f;
            return;
        }
        // When no override is set yet, interpolation starts from white (0xFFFFFF).
        colorTransitionStart = current != null ? current : 0xFFFFFF;
        colorTransitionTarget = targetColor;
        colorTransitionStartTime = System.currentTimeMillis();
        colorTransitionDuration = durationMs;
        colorTransitionActive = true;
        // A null target means no override. Such a transition holds the start color and raises
        // originalTextColorRestoreProgress from 0 to 1 instead, so the renderer can blend toward
        // its default. The override becomes null only when the transition ends.
        restoringOriginalTextColor = targetColor == null;
        originalTextColorRestoreProgress = restoringOriginalTextColor ? 0.0f : 1.0f;
    }
    
    public void resetTextColorToOriginal(long durationMs) {
        startTextColorTransition(originalTextColorOverride, durationMs);
    }
    
    /**
     * Advanced lazily by the getters rather than per tick, so progress depends only on wall time
     * since the start.
     */
    private void updateColorTransition() {
        if (!colorTransitionActive) return;
        long elapsed = System.currentTimeMillis() - colorTransitionStartTime;
        float progress = colorTransitionDuration <= 0 ? 1.0f :
                Math.min((float) elapsed / colorTransitionDuration, 1.0f);
        // easeOutCubic: at half the duration the color is 87.5% of the way there (1 - 0.5^3).
        float eased = 1.0f - (float) Math.pow(1.0f - progress, 3.0); // easeOutCubic
        if (restoringOriginalTextColor) {
            originalTextColorRestoreProgress = eased;
        }
        if (restoringOriginalTextColor && colorTransitionTarget == null) {
            textColorOverride = colorTransitionStart;
        } else {
            int target = colorTransitionTarget != null ? colorTransitionTarget : 0xFFFFFF;
            textColorOverride = lerpColor(colorTransitionStart != null ? colorTransitionStart : 0xFFFFFF, target, eased);
        }
        // Snaps to the exact target, which may be null, so rounding in lerpColor never leaves a
        // near-miss color.
        if (progress >= 1.0f) {
            textColorOverride = colorTransitionTarget;
            colorTransitionActive = false;
            restoringOriginalTextColor = false;
            originalTextColorRestoreProgress = 1.0f;
        }
    }
    
    /**
     * Interpolates the three 8-bit RGB channels separately and returns a 24-bit value; any alpha
     * byte in the inputs is dropped. Example: 0xFF0000 to 0x0000FF at t = 0.5 gives red 255 +
     * round(-127.5) = 128 and blue 128, i.e. 0x800080.
     */
    private static int lerpColor(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int rr = ar + Math.round((br - ar) * t);
        int rg = ag + Math.round((bg - ag) * t);
        int rb = ab + Math.round((bb - ab) * t);
        return (rr << 16) | (rg << 8) | rb;
    }
    
    /**
     * Resets timer back to its original position, scale, rotation, alignment
     * and text color, animated with the given move type.
     * 
     * @param moveType The interpolation type (LINEAR, BOUNCE, SMOOTH, STEP)
     * @param durationMs Duration of the move and color transition in milliseconds
     */
    public void resetToOriginal(String moveType, long durationMs) {
        // For the reset, use original stored centers and original anchors
        startMoveWithAnchors(
            originalPosX,
            originalPosY,
            originalScale,
            originalRotation,
            moveType,
            durationMs,
            originalAlignX,
            originalAlignY
        );
        // The color reset uses the same duration, so both finish together.
        resetTextColorToOriginal(durationMs);
    }
    
    public AnimationPreset getAnimationPreset() {
        return animationPreset;
    }
    
    public long getPresetStartTime() {
        return presetStartTime;
    }
    
    public void setAnimationPreset(AnimationPreset preset) {
        this.animationPreset = preset != null ? preset : AnimationPreset.NONE;
        // Restarts the preset clock even when the same preset is set again.
        this.presetStartTime = System.currentTimeMillis();
    }
    
    /**
     * Copies live state from previous onto this freshly built instance, so a re-sent definition
     * does not restart it. Timing is kept only when the total duration and the count direction
     * match. Placement, and any move in flight, is kept only when this timer's configured
     * placement equals the previous timer's original one. Text color state is always copied.
     */
    public void preserveTimingFrom(TimerDisplay previous) {
        boolean preserveCurrentPlacement = hasSamePlacementAsOriginal(previous);
        boolean sameDuration = this.totalTimeMs == previous.totalTimeMs && this.countUp == previous.countUp;
        
        // These are checked on previous before any of its fields are copied. Either the latched
        // flag or a live time check counts. A delay or fade-in whose time has run out, but whose
        // flag getDisplayText/getAlpha has not yet latched, is therefore not replayed.
        if (previous.delayCompleted || previous.isDelayComplete()) {
            this.delayCompleted = true;
        }
        if (previous.fadeInCompleted || previous.isFadeInComplete()) {
            this.fadeInCompleted = true;
        }
        
        this.animationPreset = previous.animationPreset;
        this.presetStartTime = previous.presetStartTime;
        this.lastPlayedSecond = previous.lastPlayedSecond;
        this.lastDelaySoundVisibleCount = previous.lastDelaySoundVisibleCount;
        
        // With a different duration or direction the previous clock does not apply, so this timer
        // keeps its own creation time.
        if (sameDuration) {
            this.creationTime = previous.creationTime;
            this.stopped = previous.stopped;
            this.stopTime = previous.stopTime;
            this.remainingTimeMs = previous.remainingTimeMs;
        }
        
        if (preserveCurrentPlacement) {
            this.posX = previous.posX;
            this.posY = previous.posY;
            this.scale = previous.scale;
            this.rotation = previous.rotation;
            this.alignX = previous.alignX;
            this.alignY = previous.alignY;
            this.originalPosX = previous.originalPosX;
            this.originalPosY = previous.originalPosY;
            this.originalScale = previous.originalScale;
            this.originalRotation = previous.originalRotation;
            this.originalAlignX = previous.originalAlignX;
            this.originalAlignY = previous.originalAlignY;
        }
        this.textColorOverride = previous.textColorOverride;
        this.originalTextColorOverride = previous.originalTextColorOverride;
        this.colorTransitionStart = previous.colorTransitionStart;
        this.colorTransitionTarget = previous.colorTransitionTarget;
        this.colorTransitionStartTime = previous.colorTransitionStartTime;
        this.colorTransitionDuration = previous.colorTransitionDuration;
        this.colorTransitionActive = previous.colorTransitionActive;
        this.restoringOriginalTextColor = previous.restoringOriginalTextColor;
        this.originalTextColorRestoreProgress = previous.originalTextColorRestoreProgress;
        
        // Move state only makes sense relative to the kept placement, so it is copied only
        // together with it.
        if (preserveCurrentPlacement && previous.isMoving) {
            this.isMoving = true;
            this.moveType = previous.moveType;
            this.moveStartTime = previous.moveStartTime;
            this.moveDuration = previous.moveDuration;
            this.targetPosX = previous.targetPosX;
            this.targetPosY = previous.targetPosY;
            this.targetScale = previous.targetScale;
            this.targetRotation = previous.targetRotation;
            this.startPosX = previous.startPosX;
            this.startPosY = previous.startPosY;
            this.startScale = previous.startScale;
            this.startRotation = previous.startRotation;
            this.startAlignX = previous.startAlignX;
            this.startAlignY = previous.startAlignY;
            this.targetAlignX = previous.targetAlignX;
            this.targetAlignY = previous.targetAlignY;
            this.moveEasedProgress = previous.moveEasedProgress;
            this.moveInterrupted = previous.moveInterrupted;
            this.interruptedStartAlignX = previous.interruptedStartAlignX;
            this.interruptedStartAlignY = previous.interruptedStartAlignY;
            this.interruptedStartPosX = previous.interruptedStartPosX;
            this.interruptedStartPosY = previous.interruptedStartPosY;
            this.interruptedTargetAlignX = previous.interruptedTargetAlignX;
            this.interruptedTargetAlignY = previous.interruptedTargetAlignY;
            this.interruptedTargetPosX = previous.interruptedTargetPosX;
            this.interruptedTargetPosY = previous.interruptedTargetPosY;
            this.interruptedProgress = previous.interruptedProgress;
        }
    }
    
    /**
     * Uses exact Float.compare matching, so 0.0 and -0.0 differ and any rounding difference counts
     * as a change. It reads this instance's alignX/alignY, so alignment must be set before
     * preserveTimingFrom for the comparison to include it.
     */
    private boolean hasSamePlacementAsOriginal(TimerDisplay previous) {
        return Float.compare(posX, previous.originalPosX) == 0
            && Float.compare(posY, previous.originalPosY) == 0
            && Float.compare(scale, previous.originalScale) == 0
            && Float.compare(rotation, previous.originalRotation) == 0
            && alignX.equals(previous.originalAlignX)
            && alignY.equals(previous.originalAlignY);
    }
    
    private boolean isDelayComplete() {
        if (!DelayTextProcessor.hasDelayTags(customText)) {
            return true;
        }
        // Evaluated from the current time rather than the delayCompleted flag, so
        // preserveTimingFrom can tell a delay has finished even if it was never latched.
        return DelayTextProcessor.process(customText, creationTime, lastDelaySoundVisibleCount).complete;
    }
    
    private boolean isFadeInComplete() {
        if (!fadeIn) {
            return true;
        }
        long elapsed = System.currentTimeMillis() - creationTime;
        // 500 ms matches the fade-in length in getAlpha.
        return elapsed >= 500L;
    }
    
    /**
     * Stops the timer at the current remaining time.
     */
    public void stopTimer() {
        // Repeated stops keep the first stopTime.
        if (!stopped) {
            stopped = true;
            stopTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Resumes a stopped timer.
     * Adjusts creationTime to account for stopped period.
     */
    public void resumeTimer() {
        if (stopped) {
            stopped = false;
            // Adjust creation time to account for the time we were stopped
            long pausedDuration = System.currentTimeMillis() - stopTime;
            // Example: stopped at 10 s and resumed at 15 s moves creationTime 5000 ms later, so
            // elapsed time excludes the pause.
            creationTime += pausedDuration;
        }
    }
    
    public boolean isStopped() {
        return stopped;
    }
    
    public boolean isFadingOut() {
        return fadingOut;
    }
    
    /**
     * Starts a fade-out animation for this timer over 10 ticks.
     */
    public void startFadeOut() {
        startFadeOut(10);
    }
    
    /**
     * Starts a fade-out animation for this timer.
     * 
     * @param fadeOutTicks Number of ticks to fade out over (at least 1; 0 uses 16 when an out animation is set)
     */
    public void startFadeOut(int fadeOutTicks) {
        // Only the first call takes effect; later calls cannot shorten or extend a running fade.
        if (!fadingOut) {
            fadingOut = true;
            fadeOutStartTime = System.currentTimeMillis();
            // If fadeOutTicks is 0 and animationOut is set, use default of 16 ticks for animation
            if (fadeOutTicks == 0 && animationOut != org.evsario.screentext.client.animation.AnimationType.NONE) {
                // With an out animation, removal and alpha follow the fixed 800 ms animation, so
                // this tick count is not used for timing.
                this.fadeOutTicks = 16; // Default animation duration
            } else {
                // At least 1 tick keeps the fade length above zero in shouldRemove and getAlpha.
                // 10 ticks is 500 ms.
                this.fadeOutTicks = Math.max(1, fadeOutTicks);
            }
        }
    }
    
    /**
     * Checks if the fade-out animation has completed and the timer should be removed.
     */
    public boolean shouldRemove() {
        // A finished non-looping GIF in the custom text removes the timer at once, with no fade.
        if (!fadingOut && InlineItemRenderer.hasFinishedNonLoopingGif(customText, creationTime)) {
            return true;
        }
        if (!fadingOut) return false;
        
        // If animationOut is set, check animation progress
        if (animationOut != org.evsario.screentext.client.animation.AnimationType.NONE) {
            // This is 800 ms after startFadeOut, whatever tick count was passed.
            return getAnimationOutProgress() >= 1.0f;
        }
        
        // Otherwise use fallback fade out
        long fadeElapsed = System.currentTimeMillis() - fadeOutStartTime;
        float fadeMs = fadeOutTicks * 50.0f; // 50ms per tick (20 ticks per second)
        return fadeElapsed >= fadeMs;
    }

    /**
     * Gets the current timer text (formatted as countdown or countup).
     */
    public String getTimeString() {
        // Count-up is not capped at the total time and never reads remainingTimeMs.
        if (countUp) {
            // Count up mode: count from 0 to total time
            long elapsedMs;
            if (stopped) {
                // When stopped, show frozen elapsed time
                elapsedMs = stopTime - creationTime;
            } else {
                // When running, show elapsed time
                elapsedMs = System.currentTimeMillis() - creationTime;
            }
            
            if (showDecimals) {
                // Format with centiseconds: MM:SS.CC or HH:MM:SS.CC
                int totalSecondsElapsed = (int) (elapsedMs / 1000);
                // Example: 65,432 ms elapsed gives 65 s and 43 cs, shown as "01:05.43".
                // Centiseconds are truncated, not rounded.
                int millis = (int) (elapsedMs % 1000);
                int centis = millis / 10;
                int hours = totalSecondsElapsed / 3600;
                int minutes = (totalSecondsElapsed % 3600) / 60;
                int seconds = totalSecondsElapsed % 60;
                
                if (hours > 0) {
                    return String.format("%02d:%02d:%02d.%02d", hours, minutes, seconds, centis);
                } else {
                    return String.format("%02d:%02d.%02d", minutes, seconds, centis);
                }
            } else {
                // Format without centiseconds: MM:SS or HH:MM:SS
                int totalSecondsElapsed = (int) (elapsedMs / 1000);
                int hours = totalSecondsElapsed / 3600;
                int minutes = (totalSecondsElapsed % 3600) / 60;
                int seconds = totalSecondsElapsed % 60;
                
                if (hours > 0) {
                    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
                } else {
                    return String.format("%02d:%02d", minutes, seconds);
                }
            }
        } else {
            // Count down mode: count from total time to 0
            // When stopped, use remainingTimeMs instead of calculating from current time
            long elapsedMs = System.currentTimeMillis() - creationTime;
            // Remaining time is truncated to whole seconds, so 2,999 ms shows "02" and anything
            // under 1000 ms shows "00".
            long currentRemainingMs = Math.max(0, totalTimeMs - elapsedMs);
            
            // Use stored remaining time if stopped
            if (stopped) {
                // remainingTimeMs is refreshed only here while running. A stopped countdown
                // therefore shows the value from the last call before stopTimer, and getProgress
                // and getCurrentTotalSeconds use that same value.
                currentRemainingMs = remainingTimeMs;
            } else {
                // Update stored remaining time while running
                remainingTimeMs = currentRemainingMs;
            }
            
            int totalSecondsRemaining = (int) (currentRemainingMs / 1000);
            
            int hours = totalSecondsRemaining / 3600;
            int minutes = (totalSecondsRemaining % 3600) / 60;
            int seconds = totalSecondsRemaining % 60;

            // Leading zero fields are dropped: 3723 s shows "01:02:03", 65 s shows "01:05", and 5
            // s shows "05".
            if (hours > 0) {
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else if (minutes > 0) {
                return String.format("%02d:%02d", minutes, seconds);
            } else {
                return String.format("%02d", seconds);
            }
        }
    }
    
    /**
     * Gets the complete display text (custom text + timer).
     * If custom text contains %TIMER%, it replaces that placeholder with the timer.
     * Otherwise, appends the timer at the end.
     * Delay tags in the custom text reveal it progressively until complete.
     */
    public String getDisplayText() {
        String timerStr = getTimeString();
        
        if (customText.isEmpty()) {
            return timerStr;
        }
        
        String displayCustomText = customText;
        // Once the delay reveal completes it is latched and not processed again.
        // lastDelaySoundVisibleCount only grows, so delay-sound tags already revealed are not
        // counted again.
        if (DelayTextProcessor.hasDelayTags(customText) && !delayCompleted) {
            DelayTextProcessor.Result result = DelayTextProcessor.process(customText, creationTime, lastDelaySoundVisibleCount);
            lastDelaySoundVisibleCount = Math.max(lastDelaySoundVisibleCount, result.visibleCount);
            if (result.complete) {
                delayCompleted = true;
            }
            displayCustomText = result.text;
        }
        
        if (displayCustomText.contains("%TIMER%")) {
            // Every %TIMER% occurrence is replaced.
            return displayCustomText.replace("%TIMER%", timerStr);
        } else {
            return displayCustomText + timerStr;
        }
    }
    
    /**
     * Gets the display text split into lines using /n or \n as separators;
     * | is replaced by a space.
     * Each line can then be rendered separately.
     */
    public String[] getTextLines() {
        // "/n" is converted before the literal backslash-n. The split uses limit -1, which keeps
        // trailing empty lines, so "a/n" gives ["a", ""].
        // Replace /n with actual newline
        String processedText = getDisplayText().replace("/n", "\n").replace("\\n", "\n");
        
        // Replace | with space (NOT newline)
        processedText = processedText.replace("|", " ");
        
        // Split by actual newlines only
        return processedText.split("\n", -1);
    }

    /**
     * Gets the current total time in seconds (remaining for countdown, elapsed for countup).
     */
    public int getCurrentTotalSeconds() {
        long ms;
        if (countUp) {
            // Count up mode: elapsed time
            if (stopped) {
                ms = stopTime - creationTime;
            } else {
                ms = System.currentTimeMillis() - creationTime;
            }
        } else {
            // Count down mode: remaining time
            long elapsedMs = System.currentTimeMillis() - creationTime;
            ms = stopped ? remainingTimeMs : Math.max(0, totalTimeMs - elapsedMs);
        }
        return (int) (ms / 1000);
    }

    /**
     * Gets the hours part of the current time.
     */
    public int getCurrentHours() {
        return getCurrentTotalSeconds() / 3600;
    }

    /**
     * Gets the minutes part of the current time.
     */
    public int getCurrentMinutes() {
        return (getCurrentTotalSeconds() % 3600) / 60;
    }

    /**
     * Gets the seconds part of the current time.
     */
    public int getCurrentSeconds() {
        return getCurrentTotalSeconds() % 60;
    }

    /**
     * Gets the timer progress (0.0 for full timer, 1.0 for finished).
     */
    public float getProgress() {
        if (countUp) {
            // Count up mode: No progress bar, always return 0
            return 0.0f;
        }
        // A zero-length countdown always reports 0. Example: 60,000 ms total with 15,000 ms
        // elapsed gives 0.25.
        if (totalTimeMs > 0) {
            long elapsedMs;
            if (stopped) {
                // Use remaining time when stopped
                elapsedMs = totalTimeMs - remainingTimeMs;
            } else {
                elapsedMs = System.currentTimeMillis() - creationTime;
            }
            return Math.max(0, Math.min(1, (float) elapsedMs / totalTimeMs));
        }
        return 0.0f;
    }
    
    /**
     * Checks if the timer has finished.
     */
    public boolean isFinished() {
        if (countUp) {
            // Count up mode: Never finished (runs indefinitely)
            return false;
        }
        // A stopped countdown is never finished, even with nothing remaining.
        if (stopped) {
            // Stopped timers are not finished
            return false;
        }
        long elapsedMs = System.currentTimeMillis() - creationTime;
        // A zero-length countdown is finished from the moment it is created.
        return elapsedMs >= totalTimeMs;
    }

    /**
     * Gets the alpha value based on the fade in and fade out animations.
     */
    public float getAlpha() {
        // If fading out, handle fade out animation
        if (fadingOut) {
            // If animationOut is set, use animation progress
            if (animationOut != org.evsario.screentext.client.animation.AnimationType.NONE) {
                // This progress is already eased (cubic). The last 20% of eased progress is the
                // last ~57 ms of the 800 ms animation: the cube root of 0.8 is about 0.928, and
                // 0.928 * 800 = 742 ms. Example: eased 0.9 gives alpha 0.5.
                float animProgress = getAnimationOutProgress();
                // Fade out in the last 20% of the animation
                if (animProgress >= 0.8f) {
                    float fadeProgress = (animProgress - 0.8f) / 0.2f;
                    return 1.0f - fadeProgress;
                }
                return 1.0f;
            }
            
            // Otherwise use fallback fade out (linear fade with no animation)
            long fadeElapsed = System.currentTimeMillis() - fadeOutStartTime;
            float fadeMs = fadeOutTicks * 50.0f; // 50ms per tick
            // The fade is linear. 10 ticks is 500 ms, so alpha is 0.5 after 250 ms.
            float fadeProgress = Math.min((float) fadeElapsed / fadeMs, 1.0f);
            return 1.0f - fadeProgress;
        }
        
        // Custom opacity for fadeIn animation
        if (fadeIn && !fadeInCompleted) {
            // Measured from creationTime, so the 500 ms matches isFadeInComplete.
            long elapsedMs = System.currentTimeMillis() - creationTime;
            float fadeProgress = Math.min((float) elapsedMs / 500.0f, 1.0f); // 500ms fade in
            
            if (fadeProgress >= 1.0f) {
                // Latched so the fade-in never replays, even after a resume moves creationTime
                // forward.
                fadeInCompleted = true;
            }
            
            return fadeProgress;
        }
        
        // No animation
        return 1.0f;
    }
    
    /**
     * Gets the appearing animation progress (0.0 to 1.0) with easeOutCubic easing.
     * 0.0 = just started appearing, 1.0 = fully appeared
     */
    public float getAnimationInProgress() {
        if (animationIn == org.evsario.screentext.client.animation.AnimationType.NONE) {
            return 1.0f;
        }
        
        long elapsed = System.currentTimeMillis() - creationTime;
        
        // Use in animation duration of 800ms
        final float inDuration = 800.0f;
        // Example: 400 ms in gives raw 0.5, eased 0.875. Measured from creationTime, so it shifts
        // with resumes.
        float rawProgress = Math.min((float) elapsed / inDuration, 1.0f);
        
        // easeOutCubic: 1 - (1-x)^3
        return easeOutCubic(rawProgress);
    }
    
    /**
     * Gets the disappearing animation progress (0.0 to 1.0) with easeInCubic easing.
     * 0.0 = just started disappearing, 1.0 = fully disappeared
     */
    public float getAnimationOutProgress() {
        if (animationOut == org.evsario.screentext.client.animation.AnimationType.NONE) {
            return 0.0f;
        }
        
        if (fadingOut) {
            // Progress measured from the start of the fade out
            long fadeElapsed = System.currentTimeMillis() - fadeOutStartTime;
            
            // Use out animation duration of 800ms
            final float outDuration = 800.0f;
            float rawProgress = Math.min((float) fadeElapsed / outDuration, 1.0f);
            
            // easeInCubic: x^3
            return easeInCubic(rawProgress);
        }
        
        // If not fading out, animate out once the timer has finished
        if (isFinished()) {
            // Progress measured from the moment the timer finished
            // When a countdown has finished without a fade-out, the out animation runs from the
            // nominal finish time. shouldRemove does not use this; it reacts only to an explicit
            // fade-out.
            long finishTime = creationTime + totalTimeMs;
            long elapsed = System.currentTimeMillis() - finishTime;
            
            final float outDuration = 800.0f;
            float rawProgress = Math.min((float) elapsed / outDuration, 1.0f);
            
            return easeInCubic(rawProgress);
        }
        
        return 0.0f;
    }
    
    // Easing functions for the appear and disappear animations.

    /**
     * Ease-out cubic: starts fast and decelerates towards the end.
     * @param x Raw progress from 0 to 1.
     * @return The eased progress.
     */
    private static float easeOutCubic(float x) {
        float t = 1.0f - x;
        return 1.0f - t * t * t;
    }

    /**
     * Ease-in cubic: starts slow and accelerates towards the end.
     * @param x Raw progress from 0 to 1.
     * @return The eased progress.
     */    
    private static float easeInCubic(float x) {
        return x * x * x;
    }

    /**
     * Starts a move animation to the target position, scale, and rotation.
     * Uses a default duration of 1200ms. For custom duration, use startMove(float, float, float, float, String, long).
     * 
     * @param newPosX Target X position
     * @param newPosY Target Y position
     * @param newScale Target scale
     * @param newRotation Target rotation
     * @param moveType Type of movement (LINEAR, STEP, SMOOTH, BOUNCE)
     */
    public void startMove(float newPosX, float newPosY, float newScale, float newRotation, String moveType) {
        startMove(newPosX, newPosY, newScale, newRotation, moveType, 1200L); // Default duration
    }

    /**
     * Starts a move animation to the target position, scale, and rotation.
     * 
     * @param newPosX Target X position
     * @param newPosY Target Y position
     * @param newScale Target scale
     * @param newRotation Target rotation
     * @param moveType Type of movement (LINEAR, STEP, SMOOTH, BOUNCE)
     * @param durationMs Duration of the movement animation in milliseconds
     */
    public void startMove(float newPosX, float newPosY, float newScale, float newRotation, String moveType, long durationMs) {
        // If interrupting an in-flight move, capture the state of that move
        // before it is overwritten below.
        if (isMoving) {
            moveInterrupted = true;
            interruptedStartAlignX = startAlignX;
            interruptedStartAlignY = startAlignY;
            interruptedStartPosX   = startPosX;
            interruptedStartPosY   = startPosY;
            interruptedTargetAlignX = targetAlignX;
            interruptedTargetAlignY = targetAlignY;
            interruptedTargetPosX   = targetPosX;
            interruptedTargetPosY   = targetPosY;
            interruptedProgress     = moveEasedProgress;
        } else {
            moveInterrupted = false;
        }
        
        // Set target properties
        targetPosX = Math.max(0, Math.min(100, newPosX));
        targetPosY = Math.max(0, Math.min(100, newPosY));
        targetScale = newScale;
        targetRotation = newRotation;
        
        // Store starting position for interpolation
        startPosX = posX;
        startPosY = posY;
        startScale = scale;
        startRotation = rotation;
        
        // Capture current alignment state before any new alignment is applied
        startAlignX = alignX;
        startAlignY = alignY;
        moveEasedProgress = 0f;
        
        // Set up animation based on move type
        this.moveType = moveType.toUpperCase();
        this.moveStartTime = System.currentTimeMillis();
        // Zero or negative selects the per-type default in updateMove.
        this.moveDuration = durationMs; // Store custom duration
        
        // Default alignment: no constraint (auto-alignment)
        this.targetAlignX = "NONE";
        this.targetAlignY = "NONE";
        
        // For STEP mode, apply immediately without interpolation
        if ("STEP".equalsIgnoreCase(moveType)) {
            this.posX = targetPosX;
            this.posY = targetPosY;
            this.scale = targetScale;
            // Java % keeps the sign, so -450 becomes -90 and 720 becomes 0.
            this.rotation = targetRotation % 360;
            // STEP finishes at once, so updateMove never applies target alignment for it;
            // startMoveWithAnchors does that itself.
            this.isMoving = false; // No continuous animation needed
        } else {
            this.isMoving = true;
        }
    }
    
    /**
     * Starts a move animation to the target position, scale, and rotation with specified alignment.
     * 
     * @param newPosX Target X position
     * @param newPosY Target Y position
     * @param newScale Target scale
     * @param newRotation Target rotation
     * @param moveType Type of movement (LINEAR, STEP, SMOOTH, BOUNCE)
     * @param durationMs Duration of the movement animation in milliseconds
     * @param newAlignX Target X alignment
     * @param newAlignY Target Y alignment
     */
    public void startMoveWithAnchors(float newPosX, float newPosY, float newScale, float newRotation, String moveType, long durationMs, String newAlignX, String newAlignY) {
        startMove(newPosX, newPosY, newScale, newRotation, moveType, durationMs);
        // This must follow startMove, which resets both targets to NONE.
        this.targetAlignX = newAlignX;
        this.targetAlignY = newAlignY;
        // For STEP mode, apply alignment immediately
        if ("STEP".equalsIgnoreCase(moveType)) {
            this.alignX = newAlignX;
            this.alignY = newAlignY;
        }
    }
    /**
     * A four-segment bounce-out curve. It reaches exactly 1 at t = 1: 7.5625 * (1 - 2.625/2.75)^2
     * + 0.984375 = 1.0. Between bounces it dips back to 0.75, 0.9375 and 0.984375.
     */
    private static float bounceEase(float t) {
        if (t < 1.0f / 2.75f) {
            return 7.5625f * t * t;
        } else if (t < 2.0f / 2.75f) {
            float t2 = t - 1.5f / 2.75f;
            return 7.5625f * t2 * t2 + 0.75f;
        } else if (t < 2.5f / 2.75f) {
            float t2 = t - 2.25f / 2.75f;
            return 7.5625f * t2 * t2 + 0.9375f;
        } else {
            float t2 = t - 2.625f / 2.75f;
            return 7.5625f * t2 * t2 + 0.984375f;
        }
    }

    /**
     * Updates the move animation if one is in progress.
     * Call this every frame/tick.
     */
    public void updateMove() {
        if (!isMoving) {
            return;
        }
        
        long elapsed = System.currentTimeMillis() - moveStartTime;
        
        // Use custom duration if provided, otherwise use defaults
        float duration;
        // A custom duration wins. Without one, LINEAR takes 1200 ms and every other type 600 ms.
        if (moveDuration > 0) {
            duration = moveDuration;
        } else {
            // Default durations based on type
            if ("LINEAR".equalsIgnoreCase(moveType)) {
                duration = 1200.0f;
            } else {
                duration = 600.0f;
            }
        }
        
        // Example: a 1200 ms LINEAR move 300 ms in gives progress 0.25, moving posX from 20 toward
        // 60 to 30.
        float progress = Math.min((float) elapsed / duration, 1.0f);
        
        // Apply easing based on move type
        float eased;
        if ("LINEAR".equalsIgnoreCase(moveType)) {
            eased = progress;
        } else if ("SMOOTH".equalsIgnoreCase(moveType)) {
            // Smooth ease out cubic
            eased = 1.0f - (float) Math.pow(1.0f - progress, 3.0);
        } else if ("BOUNCE".equalsIgnoreCase(moveType)) {
            eased = bounceEase(progress);
        } else {
            eased = progress;
        }
        
        // Stored so that an interrupting startMove can record how far this move had got.
        moveEasedProgress = eased;
        
        // Interpolate position, scale, and rotation
        posX = startPosX + (targetPosX - startPosX) * eased;
        posY = startPosY + (targetPosY - startPosY) * eased;
        scale = startScale + (targetScale - startScale) * eased;
        // Rotation is interpolated without wrapping, so 350 to 10 sweeps 340 degrees backwards. It
        // is reduced mod 360 only when the move ends.
        rotation = startRotation + (targetRotation - startRotation) * eased;

        if (progress >= 1.0f) {
            isMoving = false;
            moveInterrupted = false;
            // Snaps to the exact target so float rounding in the last frame leaves no drift.
            posX = targetPosX;
            posY = targetPosY;
            scale = targetScale;
            rotation = targetRotation % 360;
            
            // Apply target alignment
            // If both are NONE, the timer follows normal auto-alignment
            // If target is specified, apply it
            if (!"NONE".equals(targetAlignX)) {
                // A target anchor wins. A NONE target after a constrained start releases the
                // constraint. NONE to NONE leaves alignment unchanged.
                this.alignX = targetAlignX;
            } else if (!"NONE".equals(startAlignX)) {
                // If we're moving FROM a constrained alignment TO NONE, release the constraint
                this.alignX = "NONE";
            }
            
            if (!"NONE".equals(targetAlignY)) {
                this.alignY = targetAlignY;
            } else if (!"NONE".equals(startAlignY)) {
                // If we're moving FROM a constrained alignment TO NONE, release the constraint
                this.alignY = "NONE";
            }
        }
    }

    /**
     * Checks if the timer is currently moving.
     */
    public boolean isMoving() {
        return isMoving;
    }
    
    public String getStartAlignX() {
        return startAlignX;
    }
    
    public String getStartAlignY() {
        return startAlignY;
    }
    
    public String getTargetAlignX() {
        return targetAlignX;
    }
    
    public String getTargetAlignY() {
        return targetAlignY;
    }

    /** Element position at move start. */
    public float getStartPosX() { return startPosX; }
    public float getStartPosY() { return startPosY; }

    /** Element position at move target. */
    public float getTargetPosX() { return targetPosX; }
    public float getTargetPosY() { return targetPosY; }

    /** Eased [0..1] progress of the current move animation. Captured each tick by updateMove(). */
    public float getMoveEasedProgress() { return moveEasedProgress; }

    /** True when a move was started while a previous move was still in flight.
     *  updateMove() clears this when the new move finishes. */
    public boolean isMoveInterrupted() { return moveInterrupted; }

    /** Previous move's interpolation-start anchor + position, captured at interruption time. */
    public String getInterruptedStartAlignX() { return interruptedStartAlignX; }
    public String getInterruptedStartAlignY() { return interruptedStartAlignY; }
    public float  getInterruptedStartPosX()   { return interruptedStartPosX;   }
    public float  getInterruptedStartPosY()   { return interruptedStartPosY;   }

    /** Previous move's target anchor + position (where it was headed). */
    public String getInterruptedTargetAlignX() { return interruptedTargetAlignX; }
    public String getInterruptedTargetAlignY() { return interruptedTargetAlignY; }
    public float  getInterruptedTargetPosX()   { return interruptedTargetPosX;   }
    public float  getInterruptedTargetPosY()   { return interruptedTargetPosY;   }

    /** Eased progress of the previous (interrupted) move at the moment of interruption. */
    public float  getInterruptedProgress()     { return interruptedProgress;     }
}
