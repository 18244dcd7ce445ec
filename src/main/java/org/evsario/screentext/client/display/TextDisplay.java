package org.evsario.screentext.client.display;

import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.animation.AnimationType;
import org.evsario.screentext.client.render.InlineItemRenderer;
import org.evsario.screentext.client.text.DelayTextProcessor;

/**
 * Holds one on-screen text: its content, look, fade and animation timing, and an optional move
 * between placements. Timed state is derived from System.currentTimeMillis() whenever it is read,
 * so getters such as getAlpha, getDisplayText and getTextColorOverride can also advance completion
 * flags.
 */
public class TextDisplay {
    private final String id;
    private float posX, posY;  // Position in percentage (0-100)
    private float scale;
    private float rotation;
    private final String text;
    private final int fadeInTicks;  // Fade in duration in ticks (0 = instant)
    private final boolean enableBackground;  // Whether to show background
    private final int backgroundColor;  // Background color (RGB)
    private final float backgroundOpacity;  // Background opacity (0-1)
    private final String backgroundStyle;  // Background style (upper-cased, defaults to SQUARE)
    private float opacity = 1.0f;  // Text opacity (0-1)
    private float backgroundScale = 1.0f;  // Background scaling. Default is 1.0
    private String backgroundTexture;  // Texture ID for background (null = solid color)
    private final int delay;  // Delay processing level (0-4)
    private final AnimationType animationIn;  // Animation for appearing
    private final AnimationType animationOut;  // Animation for disappearing
    private long creationTime;
    private boolean delayCompleted;  // Track if delay processing is complete
    private boolean fadeInCompleted;  // Track if fade-in animation is complete
    private boolean fadingOut;
    private long fadeOutStartTime;   // When fade-out started
    private int fadeOutTicks;        // Fade-out duration in ticks
    private int lastDelaySoundVisibleCount = 0;
    private boolean fromServer = false;  // Whether this was loaded from server

    // Position anchor mode
    private String alignX = "NONE";  // Horizontal anchor (NONE = unanchored)
    private String alignY = "NONE";  // Vertical anchor (NONE = unanchored)
    
    // Animation preset
    private AnimationPreset animationPreset = AnimationPreset.NONE;
    private long presetStartTime = 0;  // When the preset animation started
    
    // Movement transition fields
    private float targetPosX, targetPosY;      // Target position
    private float targetScale;                  // Target scale
    private float targetRotation;               // Target rotation
    private float startPosX, startPosY;         // Starting position for current move
    private float startScale;                   // Starting scale for current move
    private float startRotation;                // Starting rotation for current move
    private String moveType;                    // LINEAR, SMOOTH, BOUNCE, STEP
    private long moveStartTime;                 // When the move started
    private long moveDuration;                  // Duration of move in ms
    private boolean isMoving;                   // Whether movement is in progress
    private String targetAlignX = "NONE";       // Target horizontal anchor when move completes
    private String targetAlignY = "NONE";       // Target vertical anchor when move completes
    private String startAlignX = "NONE";        // Starting horizontal anchor for move
    private String startAlignY = "NONE";        // Starting vertical anchor for move
    
    // Smooth movement: track eased progress for calculating new targets mid-animation
    private float moveEasedProgress = 0f;       // Current eased progress (0-1)
    private boolean moveInterrupted = false;    // Whether current move was interrupted
    // Store interrupted animation data for bounce effect
    private String interruptedStartAlignX = "NONE";
    private String interruptedStartAlignY = "NONE";
    private float interruptedStartPosX, interruptedStartPosY;
    private String interruptedTargetAlignX = "NONE";
    private String interruptedTargetAlignY = "NONE";
    private float interruptedTargetPosX, interruptedTargetPosY;
    private float interruptedProgress;
    
    // Original values to reset back to (set on construction)
    private float originalPosX, originalPosY;
    private float originalScale;
    private float originalRotation;
    private String originalAlignX = "NONE";
    private String originalAlignY = "NONE";
    private Integer textColorOverride = null;
    private Integer originalTextColorOverride = null;
    private Integer colorTransitionStart = null;
    private Integer colorTransitionTarget = null;
    private long colorTransitionStartTime = 0L;
    private long colorTransitionDuration = 0L;
    private boolean colorTransitionActive = false;
    private boolean restoringOriginalTextColor = false;
    private float originalTextColorRestoreProgress = 1f;

    /**
     * Create a new text display with an optional default fade-in (10 ticks)
     */
    public TextDisplay(String id, float posX, float posY, float scale, String text, boolean fadeIn,
                      boolean enableBackground, int backgroundColor, float backgroundOpacity, String backgroundStyle) {
        // A true fadeIn means 10 ticks, which is 500 ms at 50 ms per tick. Delay, animations,
        // rotation, opacity and background scale all take their neutral defaults.
        this(id, posX, posY, scale, text, fadeIn ? 10 : 0, enableBackground, backgroundColor, backgroundOpacity, backgroundStyle, 0,
             AnimationType.NONE, AnimationType.NONE, 0f, 1f, 1f);
    }
    
    /**
     * Create a new text display with configurable fade-in timing
     * @param fadeInTicks Number of ticks for fade-in (0 = instant)
     */
    public TextDisplay(String id, float posX, float posY, float scale, String text, int fadeInTicks,
                      boolean enableBackground, int backgroundColor, float backgroundOpacity, String backgroundStyle) {
        this(id, posX, posY, scale, text, fadeInTicks, enableBackground, backgroundColor, backgroundOpacity, backgroundStyle, 0,
             AnimationType.NONE, AnimationType.NONE, 0f, 1f, 1f);
    }
    
    /**
     * Create a new text display with configurable fade-in timing and delay level
     * @param fadeInTicks Number of ticks for fade-in (0 = instant)
     * @param delay Processing delay level (0-4)
     */
    public TextDisplay(String id, float posX, float posY, float scale, String text, int fadeInTicks,
                      boolean enableBackground, int backgroundColor, float backgroundOpacity, String backgroundStyle, int delay) {
        this(id, posX, posY, scale, text, fadeInTicks, enableBackground, backgroundColor, backgroundOpacity, backgroundStyle, delay,
             AnimationType.NONE, AnimationType.NONE, 0f, 1f, 1f);
    }
    
    /**
     * Create a new text display with configurable fade-in timing, delay level, and animations
     * @param animationIn Animation type for appearing
     * @param animationOut Animation type for disappearing
     */
    public TextDisplay(String id, float posX, float posY, float scale, String text, int fadeInTicks,
                      boolean enableBackground, int backgroundColor, float backgroundOpacity, String backgroundStyle, int delay,
                      AnimationType animationIn, AnimationType animationOut) {
        this(id, posX, posY, scale, text, fadeInTicks, enableBackground, backgroundColor, backgroundOpacity, backgroundStyle, delay,
             animationIn, animationOut, 0f, 1f, 1f);
    }
    
    /**
     * Create a new text display with configurable fade-in timing, delay level, animations, and rotation
     * @param rotation Rotation angle in degrees
     */
    public TextDisplay(String id, float posX, float posY, float scale, String text, int fadeInTicks,
                      boolean enableBackground, int backgroundColor, float backgroundOpacity, String backgroundStyle, int delay,
                      AnimationType animationIn, AnimationType animationOut, float rotation) {
        this(id, posX, posY, scale, text, fadeInTicks, enableBackground, backgroundColor, backgroundOpacity, backgroundStyle, delay,
             animationIn, animationOut, rotation, 1f, 1f);
    }
    
    /**
     * Create a new text display with all options
     * @param rotation Rotation angle in degrees
     * @param opacity Text opacity (0-1)
     * @param backgroundScale Background size scale (default 1.0)
     */
    public TextDisplay(String id, float posX, float posY, float scale, String text, int fadeInTicks,
                      boolean enableBackground, int backgroundColor, float backgroundOpacity, String backgroundStyle, int delay,
                      AnimationType animationIn, AnimationType animationOut, float rotation, float opacity, float backgroundScale) {
        // Position is clamped to 0-100, background opacity and opacity to 0-1, and delay to 0-4.
        // Negative fade-in ticks and background scale are raised to 0. Scale and rotation are
        // stored as given.
        this.id = id;
        // Clamp positions to 0-100 range (percentage of screen)
        this.posX = Math.max(0, Math.min(100, posX));
        this.posY = Math.max(0, Math.min(100, posY));
        this.scale = scale;
        this.rotation = rotation;
        this.text = text;
        this.fadeInTicks = Math.max(0, fadeInTicks);
        this.enableBackground = enableBackground;
        this.backgroundColor = backgroundColor;
        this.backgroundOpacity = Math.max(0, Math.min(1, backgroundOpacity));
        // A null style becomes "SQUARE". Any other style is only upper-cased, not checked.
        this.backgroundStyle = backgroundStyle != null ? backgroundStyle.toUpperCase() : "SQUARE";
        this.delay = Math.max(0, Math.min(4, delay));
        this.animationIn = animationIn != null ? animationIn : AnimationType.NONE;
        this.animationOut = animationOut != null ? animationOut : AnimationType.NONE;
        this.opacity = Math.max(0, Math.min(1, opacity));
        this.backgroundScale = Math.max(0, backgroundScale);
        this.creationTime = System.currentTimeMillis();
        this.delayCompleted = false;
        // Mark fade-in as complete if instant (fadeInTicks == 0)
        this.fadeInCompleted = (fadeInTicks == 0);
        this.fadingOut = false;
        this.fadeOutTicks = 0;
        this.isMoving = false;
        this.moveDuration = 0;
        
        // Store original values for reset functionality
        this.originalPosX = this.posX;
        this.originalPosY = this.posY;
        this.originalScale = scale;
        this.originalRotation = rotation;
    }

    public String getId() { return id; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getScale() { return scale; }
    public float getRotation() { return rotation; }
    public String getText() { return text; }
    public long getCreationTime() { return creationTime; }
    public boolean shouldFadeIn() { return fadeInTicks > 0; }
    public boolean isFadingOut() { return fadingOut; }
    public boolean isBackgroundEnabled() { return enableBackground; }
    public int getBackgroundColor() { return backgroundColor; }
    public float getBackgroundOpacity() { return backgroundOpacity; }
    public String getBackgroundStyle() { return backgroundStyle; }
    public float getOpacity() { return opacity; }
    public void setOpacity(float opacity) { this.opacity = Math.max(0, Math.min(1, opacity)); }
    public float getBackgroundScale() { return backgroundScale; }
    public void setBackgroundScale(float backgroundScale) { this.backgroundScale = Math.max(0, backgroundScale); }
    public String getBackgroundTexture() { return backgroundTexture; }
    public void setBackgroundTexture(String texture) { this.backgroundTexture = texture; }
    
    public int getDelay() { return delay; }
    public AnimationType getAnimationIn() { return animationIn; }
    public AnimationType getAnimationOut() { return animationOut; }
    public int getFadeInTicks() { return fadeInTicks; }
    
    /**
     * Returns true if this text display was loaded from a server file
     */
    public boolean isFromServer() {
        return fromServer;
    }
    
    /**
     * Mark this text display as loaded from a server file
     */
    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }
    
    /**
     * Get the horizontal anchor mode (NONE when unanchored)
     */
    public String getAlignX() {
        return alignX;
    }
    
    /**
     * Get the vertical anchor mode (NONE when unanchored)
     */
    public String getAlignY() {
        return alignY;
    }
    
    /**
     * Set the horizontal anchor mode (null = NONE)
     * Stores original anchor for reset functionality
     */
    public void setAlignX(String alignX) {
        this.alignX = (alignX != null) ? alignX : "NONE";
        // Store as original if this is the first non-NONE anchor being set
        if ("NONE".equals(originalAlignX) && !"NONE".equals(this.alignX)) {
            this.originalAlignX = this.alignX;
        }
    }
    
    /**
     * Set the vertical anchor mode (null = NONE)
     * Stores original anchor for reset functionality
     */
    public void setAlignY(String alignY) {
        this.alignY = (alignY != null) ? alignY : "NONE";
        // Store as original if this is the first non-NONE anchor being set
        if ("NONE".equals(originalAlignY) && !"NONE".equals(this.alignY)) {
            this.originalAlignY = this.alignY;
        }
    }
    
    // === Original value getters for reset functionality ===
    
    public float getOriginalPosX() { return originalPosX; }
    public float getOriginalPosY() { return originalPosY; }
    public float getOriginalScale() { return originalScale; }
    public float getOriginalRotation() { return originalRotation; }
    public String getOriginalAlignX() { return originalAlignX; }
    public String getOriginalAlignY() { return originalAlignY; }
    /**
     * No timer drives the color transition. Each read advances it first, so callers always see the
     * color for the current time.
     */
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

    public void startTextColorTransition(Integer targetColor, long durationMs) {
        // Reading through the getter advances any running transition first. A new transition
        // therefore starts from the color currently shown, not from the old target.
        Integer current = getTextColorOverride();
        // A zero or negative duration applies the target at once and cancels any running
        // transition, including a restore.
        if (durationMs <= 0L) {
            textColorOverride = targetColor;
            colorTransitionActive = false;
            restoringOriginalTextColor = false;
            originalTextColorRestoreProgress = 1f;
            return;
        }

        // With no override yet, the blend starts from white.
        colorTransitionStart = current != null ? current : 0xFFFFFF;
        colorTransitionTarget = targetColor;
        colorTransitionStartTime = System.currentTimeMillis();
        colorTransitionDuration = durationMs;
        colorTransitionActive = true;
        // A null target means going back to no override. Restore progress runs from 0 to 1 so a
        // renderer can blend toward the base color itself.
        restoringOriginalTextColor = targetColor == null;
        originalTextColorRestoreProgress = restoringOriginalTextColor ? 0f : 1f;
    }

    public void resetTextColorToOriginal(long durationMs) {
        startTextColorTransition(originalTextColorOverride, durationMs);
    }

    private void updateColorTransition() {
        if (!colorTransitionActive) {
            return;
        }

        long elapsed = System.currentTimeMillis() - colorTransitionStartTime;
        float progress = colorTransitionDuration <= 0L ? 1f : Math.min(elapsed / (float) colorTransitionDuration, 1f);
        // Ease-out cubic; for example, progress 0.5 gives 1 - 0.5^3 = 0.875.
        float eased = 1f - (float) Math.pow(1f - progress, 3);

        if (restoringOriginalTextColor) {
            originalTextColorRestoreProgress = eased;
        }

        // While restoring to null there is no color to blend toward. The override therefore stays
        // at the start color and only the restore progress moves.
        if (restoringOriginalTextColor && colorTransitionTarget == null) {
            textColorOverride = colorTransitionStart;
        } else {
            int target = colorTransitionTarget != null ? colorTransitionTarget : 0xFFFFFF;
            textColorOverride = lerpColor(colorTransitionStart != null ? colorTransitionStart : 0xFFFFFF, target, eased);
        }

        // On completion the exact target is stored, which may be null. The restore fields then
        // return to their idle values of false and 1.
        if (progress >= 1f) {
            textColorOverride = colorTransitionTarget;
            colorTransitionActive = false;
            restoringOriginalTextColor = false;
            originalTextColorRestoreProgress = 1f;
        }
    }

    /**
     * Blends each 8-bit RGB channel separately. Only the low 24 bits are read and returned, so any
     * alpha byte in the inputs is dropped.
     */
    private static int lerpColor(int from, int to, float t) {
        int fr = (from >> 16) & 0xFF;
        int fg = (from >> 8) & 0xFF;
        int fb = from & 0xFF;
        int tr = (to >> 16) & 0xFF;
        int tg = (to >> 8) & 0xFF;
        int tb = to & 0xFF;

        // For example, 0xFFFFFF to 0x000000 at t = 0.5 gives 255 + round(-127.5) = 128 per
        // channel, which is 0x808080.
        int r = fr + Math.round((tr - fr) * t);
        int g = fg + Math.round((tg - fg) * t);
        int b = fb + Math.round((tb - fb) * t);

        return (r << 16) | (g << 8) | b;
    }

    /**
     * Reset position, scale, rotation, anchors and text color to their original values with a smooth animation.
     * If a move is in progress, it is recorded as interrupted.
     * @param moveType Animation type (LINEAR, SMOOTH, BOUNCE)
     * @param durationMs Animation duration in milliseconds
     */
    public void resetToOriginal(String moveType, long durationMs) {
        // Returns the position, scale, rotation and anchors through a normal move, so an ongoing
        // move is recorded as interrupted. The color restore runs over the same duration.
        startMoveWithAnchors(originalPosX, originalPosY, originalScale, originalRotation, 
                            moveType, durationMs, originalAlignX, originalAlignY);
        resetTextColorToOriginal(durationMs);
    }
    
    /**
     * Get the animation preset
     */
    public AnimationPreset getAnimationPreset() {
        return animationPreset;
    }
    
    /**
     * Get when the preset animation started
     */
    public long getPresetStartTime() {
        return presetStartTime;
    }
    
    /**
     * Set the animation preset (null = NONE) and restart its timing
     */
    public void setAnimationPreset(AnimationPreset preset) {
        this.animationPreset = (preset != null) ? preset : AnimationPreset.NONE;
        this.presetStartTime = System.currentTimeMillis();
    }

    /**
     * Preserve animation state from an existing display when the same text is re-sent.
     * This prevents animations from restarting.
     */
    public void preserveTimingFrom(TextDisplay other) {
        // This must be computed before any field is copied, because it compares this display's own
        // placement, which the block below may overwrite.
        boolean preserveCurrentPlacement = hasSamePlacementAsOriginal(other);
        // Preserve delay completion state
        if (other.delayCompleted || other.isDelayComplete()) {
            this.delayCompleted = true;
        }
        // Preserve fade-in completion state
        if (other.fadeInCompleted || other.isFadeInComplete()) {
            this.fadeInCompleted = true;
        }
        // Preserve delay sound count
        this.lastDelaySoundVisibleCount = other.lastDelaySoundVisibleCount;
        // Preserve creation time for animations
        this.creationTime = other.creationTime;
        // Preserve animation preset
        this.animationPreset = other.animationPreset;
        // The creation time copied just above keeps fade-in, the delay reveal and the in-animation
        // from restarting. The preset start time keeps a preset's phase.
        this.presetStartTime = other.presetStartTime;
        // Placement is kept only when this display was built with exactly the placement the other
        // one started from. That means the same command was re-sent, so any moves made since then
        // survive.
        if (preserveCurrentPlacement) {
            // Keep current placement exactly when reapplying the same commands
            this.posX = other.posX;
            this.posY = other.posY;
            this.scale = other.scale;
            this.rotation = other.rotation;
            this.alignX = other.alignX;
            this.alignY = other.alignY;
            this.originalPosX = other.originalPosX;
            this.originalPosY = other.originalPosY;
            this.originalScale = other.originalScale;
            this.originalRotation = other.originalRotation;
            this.originalAlignX = other.originalAlignX;
            this.originalAlignY = other.originalAlignY;
        }
        // Color state is always carried over, whether or not placement was preserved.
        this.textColorOverride = other.textColorOverride;
        this.originalTextColorOverride = other.originalTextColorOverride;
        this.colorTransitionStart = other.colorTransitionStart;
        this.colorTransitionTarget = other.colorTransitionTarget;
        this.colorTransitionStartTime = other.colorTransitionStartTime;
        this.colorTransitionDuration = other.colorTransitionDuration;
        this.colorTransitionActive = other.colorTransitionActive;
        this.restoringOriginalTextColor = other.restoringOriginalTextColor;
        this.originalTextColorRestoreProgress = other.originalTextColorRestoreProgress;
        // Preserve movement animation state if re-applying the same command at the same current placement
        if (preserveCurrentPlacement && other.isMoving) {
            // A running move is carried over only together with the placement it started from.
            // Otherwise the new placement would jump back into the old move.
            this.isMoving = true;
            this.moveType = other.moveType;
            this.moveStartTime = other.moveStartTime;
            this.moveDuration = other.moveDuration;
            this.targetPosX = other.targetPosX;
            this.targetPosY = other.targetPosY;
            this.targetScale = other.targetScale;
            this.targetRotation = other.targetRotation;
            this.startPosX = other.startPosX;
            this.startPosY = other.startPosY;
            this.startScale = other.startScale;
            this.startRotation = other.startRotation;
            this.startAlignX = other.startAlignX;
            this.startAlignY = other.startAlignY;
            this.targetAlignX = other.targetAlignX;
            this.targetAlignY = other.targetAlignY;
            this.moveEasedProgress = other.moveEasedProgress;
            this.moveInterrupted = other.moveInterrupted;
            this.interruptedStartAlignX = other.interruptedStartAlignX;
            this.interruptedStartAlignY = other.interruptedStartAlignY;
            this.interruptedStartPosX = other.interruptedStartPosX;
            this.interruptedStartPosY = other.interruptedStartPosY;
            this.interruptedTargetAlignX = other.interruptedTargetAlignX;
            this.interruptedTargetAlignY = other.interruptedTargetAlignY;
            this.interruptedTargetPosX = other.interruptedTargetPosX;
            this.interruptedTargetPosY = other.interruptedTargetPosY;
            this.interruptedProgress = other.interruptedProgress;
        }
    }

    /**
     * Compares this display's current values with the other display's original values, not its
     * current ones. Floats are compared exactly with Float.compare.
     */
    private boolean hasSamePlacementAsOriginal(TextDisplay other) {
        return Float.compare(this.posX, other.originalPosX) == 0
            && Float.compare(this.posY, other.originalPosY) == 0
            && Float.compare(this.scale, other.originalScale) == 0
            && Float.compare(this.rotation, other.originalRotation) == 0
            && this.alignX.equals(other.originalAlignX)
            && this.alignY.equals(other.originalAlignY);
    }
    
    /**
     * Check if delay processing has completed
     */
    private boolean isDelayComplete() {
        // Text without delay tags counts as complete at once.
        if (!DelayTextProcessor.hasDelayTags(text)) {
            return true;
        }
        return DelayTextProcessor.process(text, creationTime, lastDelaySoundVisibleCount).complete;
    }
    
    /**
     * Check if fade-in animation has completed
     */
    private boolean isFadeInComplete() {
        if (fadeInTicks == 0) {
            return true;
        }
        long elapsed = System.currentTimeMillis() - creationTime;
        // For example, 10 ticks give 500 ms. Zero ticks has returned already.
        float fadeMs = fadeInTicks * 50f;
        return elapsed >= fadeMs;
    }

    public String getDisplayText() {
        // Once complete, the delay processor is never called again for this display.
        if (DelayTextProcessor.hasDelayTags(text) && !delayCompleted) {
            DelayTextProcessor.Result result = DelayTextProcessor.process(text, creationTime, lastDelaySoundVisibleCount);
            // The visible count only grows, so a later call cannot report fewer characters than an
            // earlier one. It is also handed back to the processor on the next call.
            this.lastDelaySoundVisibleCount = Math.max(this.lastDelaySoundVisibleCount, result.visibleCount);
            if (result.complete) {
                this.delayCompleted = true;
                return text;
            }
            return result.text;
        }
        return text;
    }

    public String[] getTextLines() {
        // Handle delay processing first
        String displayText = getDisplayText();
        
        // Check for both literal text and actual newline characters
        String processedText = displayText
            .replace("/n", "\n")  // Handle /n in text
            .replace("\\n", "\n");  // Handle \n in text
        
        // Replace | with space (line wrapping handled by caller)
        processedText = processedText.replace("|", " ");
        
        // Delay processing runs first on the raw text. Both "/n" and a literal backslash-n become
        // line breaks, and "|" becomes a space. The -1 limit keeps trailing empty lines, so "a/n"
        // gives ["a", ""] and empty text gives [""].
        return processedText.split("\n", -1);
    }

    public void startFadeOut() {
        startFadeOut(10); // Default 10 ticks
    }
    
    public void startFadeOut(int fadeOutTicks) {
        this.fadingOut = true;
        this.fadeOutStartTime = System.currentTimeMillis();
        // If an out-animation is set but no fade time specified, use the animation's duration
        if (fadeOutTicks == 0 && animationOut != AnimationType.NONE) {
            // 16 ticks is 800 ms, the same as the fixed out-animation length.
            this.fadeOutTicks = 16; // 16 ticks for progressive animations
        } else {
            this.fadeOutTicks = fadeOutTicks;
        }
    }

    /**
     * Fade-out takes priority over fade-in once it has started.
     */
    public float getAlpha() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - creationTime;
        
        if (fadingOut) {
            // Calculate fade-out alpha
            long fadeElapsed = currentTime - fadeOutStartTime;
            // For example, 10 ticks give 500 ms, so alpha is 0.5 after 250 ms.
            float fadeMs = fadeOutTicks * 50f; // ticks to ms
            
            // If fadeOutTicks > 0 but animation is NONE, use alpha-based fade for the specified duration
            if (fadeOutTicks > 0 && animationOut == AnimationType.NONE) {
                // Without an out-animation, alpha falls linearly to 0 over the fade-out time.
                float fadeProgress = Math.min(fadeElapsed / fadeMs, 1f);
                return 1f - fadeProgress;
            }
            
            // If animation is set, use animation-based timing
            if (animationOut != AnimationType.NONE) {
                // Calculate animation progress
                float animProgress = getAnimationOutProgress();
                // Keep visible until 80% progress, then fade out
                if (animProgress >= 0.8f) { // Start fading at 80%
                    // With an out-animation, the fixed 800 ms animation sets the timing and
                    // fadeOutTicks is not used. For example, progress 0.9 gives alpha 0.5. Because
                    // progress is eased-in, 0.8 is reached after about 743 ms.
                    return 1f - ((animProgress - 0.8f) / 0.2f);
                }
                return 1f;
            } else {
                // fadeOutTicks == 0 and no animation: instant removal
                return 0f;
            }
        }

        // Handle fade-in (only if not instant)
        if (fadeInTicks > 0 && !fadeInCompleted) {
            // This branch is only used while fade-in is unfinished, so a display created instantly
            // or with preserved timing shows at full alpha.
            float fadeMs = fadeInTicks * 50f; // Convert ticks to milliseconds (1 tick = 50ms)
            float fadeProgress = Math.min(elapsed / fadeMs, 1f);
            // Mark fade-in as complete when done
            if (fadeProgress >= 1f) {
                // Reading alpha is what sets this flag, and the flag is then kept by
                // preserveTimingFrom.
                fadeInCompleted = true;
            }
            return fadeProgress;
        } else {
            return 1f;
        }
    }
    
    /**
     * Get the appearance animation progress (0-1)
     * @return 0 when start, 1 when done
     */
    public float getAnimationInProgress() {
        if (animationIn == AnimationType.NONE) {
            return 1f; // No animation, already at final state
        }
        
        long elapsed = System.currentTimeMillis() - creationTime;
        
        // Animation duration: 800ms (16 ticks)
        float animDuration = 800f;
        // Runs from creation time, so preserved timing also keeps this animation from replaying.
        float rawProgress = Math.min(elapsed / animDuration, 1f);
        
        // Apply ease-out easing
        return easeOutCubic(rawProgress);
    }
    
    /**
     * Get the disappear animation progress (0-1)
     * @return 0 when start, 1 when done
     */
    public float getAnimationOutProgress() {
        // Stays 0 until fade-out begins, so getAlpha and shouldRemove see no progress before then.
        if (animationOut == AnimationType.NONE || !fadingOut) {
            return 0f; // No animation or not fading out
        }
        
        long fadeElapsed = System.currentTimeMillis() - fadeOutStartTime;
        
        // Animation duration: 800ms (16 ticks)
        float animDuration = 800f;
        // Ease-in cubic; for example, halfway through the 800 ms gives 0.125.
        float rawProgress = Math.min(fadeElapsed / animDuration, 1f);
        
        // Apply ease-in easing
        return easeInCubic(rawProgress);
    }
    
    /**
     * Ease-out cubic function for smoother animations
     */
    private static float easeOutCubic(float x) {
        float t = 1f - x;
        return 1f - t * t * t;
    }
    
    /**
     * Ease-in cubic function for smooth exit animations
     */
    private static float easeInCubic(float x) {
        return x * x * x;
    }

    public boolean shouldRemove() {
        // A finished non-looping GIF in the text removes the display even without a fade-out.
        if (!fadingOut && InlineItemRenderer.hasFinishedNonLoopingGif(text, creationTime)) {
            return true;
        }
        if (!fadingOut) return false;
        
        // Only respect animation timing if an animation is set
        if (animationOut != AnimationType.NONE) {
            return getAnimationOutProgress() >= 1f;
        }
        
        // For other fade types (time-based alpha), check alpha
        return getAlpha() <= 0f;
    }

    /**
     * Start smooth movement to a new position with default 1200ms duration.
     * @param newPosX Target X position in percentage (0-100)
     * @param newPosY Target Y position in percentage (0-100)
     * @param newScale Target scale multiplier
     * @param newRotation Target rotation in degrees
     * @param moveType Animation type: LINEAR, SMOOTH, BOUNCE, or STEP (instant)
     */
    public void startMove(float newPosX, float newPosY, float newScale, float newRotation, String moveType) {
        // Passes 1200 ms explicitly, so the per-type defaults in updateMove are not used here.
        startMove(newPosX, newPosY, newScale, newRotation, moveType, 1200L); // default 1200ms
    }
    
    /**
     * Start smooth movement to a new position with custom duration.
     * If a move is already in progress, its state is recorded as interrupted.
     * @param newPosX Target X position in percentage (0-100)
     * @param newPosY Target Y position in percentage (0-100)
     * @param newScale Target scale multiplier
     * @param newRotation Target rotation in degrees
     * @param moveType Animation type: LINEAR, SMOOTH, BOUNCE, or STEP (instant)
     * @param durationMs Custom duration in milliseconds (0 = use default)
     */
    public void startMove(float newPosX, float newPosY, float newScale, float newRotation, String moveType, long durationMs) {
        // If already moving, store current animation state for bounce effect
        if (isMoving) {
            // The old move's start, target and eased progress must be captured before they are
            // overwritten below.
            this.moveInterrupted = true;
            // Store the interrupted animation parameters for bounce calculation
            this.interruptedStartAlignX = this.startAlignX;
            this.interruptedStartAlignY = this.startAlignY;
            this.interruptedStartPosX = this.startPosX;
            this.interruptedStartPosY = this.startPosY;
            this.interruptedTargetAlignX = this.targetAlignX;
            this.interruptedTargetAlignY = this.targetAlignY;
            this.interruptedTargetPosX = this.targetPosX;
            this.interruptedTargetPosY = this.targetPosY;
            this.interruptedProgress = this.moveEasedProgress;
        } else {
            this.moveInterrupted = false;
        }
        
        // Set target position directly
        this.targetPosX = Math.max(0, Math.min(100, newPosX));
        this.targetPosY = Math.max(0, Math.min(100, newPosY));
        this.targetScale = newScale;
        this.targetRotation = newRotation;
        
        // Store start values - current position becomes start position
        this.startPosX = this.posX;
        // The start is the current placement, which updateMove has interpolated, so an interrupted
        // move continues from where it was last drawn.
        this.startPosY = this.posY;
        this.startScale = this.scale;
        this.startRotation = this.rotation;
        this.startAlignX = this.alignX;
        this.startAlignY = this.alignY;
        
        this.moveEasedProgress = 0f;  // Reset progress for new animation
        // The type is stored upper-cased, and every later comparison ignores case as well.
        this.moveType = moveType.toUpperCase();
        this.moveStartTime = System.currentTimeMillis();
        this.moveDuration = durationMs;
        
        // Default: clear any end anchor (will be set by startMoveWithAnchors if needed)
        this.targetAlignX = "NONE";
        // Reset here so a plain startMove never reuses anchors from an earlier move.
        this.targetAlignY = "NONE";
        
        // If STEP, apply immediately (no interpolation)
        if ("STEP".equalsIgnoreCase(moveType)) {
            this.posX = targetPosX;
            this.posY = targetPosY;
            this.scale = targetScale;
            // Rotation is wrapped with % only when a move ends. The result keeps the sign of the
            // input, so -30 stays -30.
            this.rotation = targetRotation % 360;
            this.isMoving = false;
        } else {
            this.isMoving = true;
        }
    }
    
    /**
     * Start smooth movement with anchor transitions.
     * Target anchors are applied when the move ends (immediately for STEP).
     */
    public void startMoveWithAnchors(float newPosX, float newPosY, float newScale, float newRotation, 
                                     String moveType, long durationMs, String newAlignX, String newAlignY) {
        // Set up the position movement
        startMove(newPosX, newPosY, newScale, newRotation, moveType, durationMs);
        
        // Set target anchors (will be applied at move end)
        this.targetAlignX = newAlignX;
        // This must follow startMove, which resets the target anchors to NONE.
        this.targetAlignY = newAlignY;
        
        // For STEP, apply anchors immediately
        if ("STEP".equalsIgnoreCase(moveType)) {
            // STEP ends inside startMove with isMoving false, so updateMove never applies its
            // anchors. They are therefore set here.
            this.alignX = newAlignX;
            this.alignY = newAlignY;
        }
    }
    
    /**
     * Penner's bounce easing function
     */
    private static float bounceEase(float t) {
        // Gives 0 at t = 0 and exactly 1 at t = 1, with three smaller rebounds on the way.
        if (t < 1 / 2.75f) {
            return 7.5625f * t * t;
        } else if (t < 2 / 2.75f) {
            t -= 1.5f / 2.75f;
            return 7.5625f * t * t + 0.75f;
        } else if (t < 2.5f / 2.75f) {
            t -= 2.25f / 2.75f;
            return 7.5625f * t * t + 0.9375f;
        } else {
            t -= 2.625f / 2.75f;
            // At t = 1: t becomes about 0.04545, and 7.5625 * 0.002066 + 0.984375 = 1.
            return 7.5625f * t * t + 0.984375f;
        }
    }
    
    /**
     * Update movement animation. Call this every frame.
     */
    public void updateMove() {
        // Must be called every frame. Position only changes when this runs.
        if (!isMoving) {
            return;
        }
        
        long elapsed = System.currentTimeMillis() - moveStartTime;
        
        // Use custom duration if set, otherwise use default based on type
        float duration = moveDuration > 0 ? moveDuration : ("LINEAR".equalsIgnoreCase(moveType) ? 1200f : 600f);
        
        // A duration of 0 or less falls back to 1200 ms for LINEAR and 600 ms for other types. An
        // unknown type moves linearly.
        float progress = Math.min(elapsed / duration, 1f);
        
        // Apply easing based on move type
        float eased;
        if ("LINEAR".equalsIgnoreCase(moveType)) {
            // Linear: constant speed
            eased = progress;
        } else if ("SMOOTH".equalsIgnoreCase(moveType)) {
            // Smooth: ease-out cubic
            eased = 1f - (float)Math.pow(1f - progress, 3);
        } else if ("BOUNCE".equalsIgnoreCase(moveType)) {
            // Bounce: realistic bounce using Penner's easing formula
            eased = bounceEase(progress);
        } else {
            eased = progress;
        }
        
        // Store eased progress for potential interruption
        this.moveEasedProgress = eased;
        
        // Interpolate position, scale, and rotation using eased progress
        this.posX = startPosX + (targetPosX - startPosX) * eased;
        this.posY = startPosY + (targetPosY - startPosY) * eased;
        this.scale = startScale + (targetScale - startScale) * eased;
        // Rotation is interpolated numerically with no wrap-around. Going from 350 to 10 turns
        // back through 340 degrees.
        this.rotation = startRotation + (targetRotation - startRotation) * eased;
        
        // Anchors stay at their start values during the move. A renderer blends between the start
        // and target anchors using getMoveEasedProgress.
        if (progress >= 1f) {
            this.isMoving = false;
            this.moveInterrupted = false;  // Animation completed normally
            this.posX = targetPosX;
            this.posY = targetPosY;
            this.scale = targetScale;
            // The end snaps to the exact targets, which removes float rounding from the last
            // interpolated frame.
            this.rotation = targetRotation % 360;
            
            // Apply target anchors when move completes
            if (!"NONE".equals(targetAlignX)) {
                // A target anchor replaces the current one. A NONE target clears an anchor the
                // move started with. When both are NONE, the current anchor is left as it is.
                this.alignX = targetAlignX;
            } else if (!"NONE".equals(startAlignX)) {
                // If we had an anchor at start but target is NONE, clear it
                this.alignX = "NONE";
            }
            if (!"NONE".equals(targetAlignY)) {
                this.alignY = targetAlignY;
            } else if (!"NONE".equals(startAlignY)) {
                // If we had an anchor at start but target is NONE, clear it
                this.alignY = "NONE";
            }
        }
    }
    
    /**
     * Check if the display is currently moving
     */
    public boolean isMoving() {
        return isMoving;
    }
    
    /**
     * Get the starting anchor X position (where the animation started from)
     */
    public String getStartAlignX() {
        return startAlignX;
    }
    
    /**
     * Get the starting anchor Y position (where the animation started from)
     */
    public String getStartAlignY() {
        return startAlignY;
    }
    
    /**
     * Get the starting position X (where the animation started from)
     */
    public float getStartPosX() {
        return startPosX;
    }
    
    /**
     * Get the starting position Y (where the animation started from)
     */
    public float getStartPosY() {
        return startPosY;
    }
    
    /**
     * Get the target anchor X position (where the animation is going to)
     */
    public String getTargetAlignX() {
        return targetAlignX;
    }
    
    /**
     * Get the target anchor Y position (where the animation is going to)
     */
    public String getTargetAlignY() {
        return targetAlignY;
    }
    
    /**
     * Get the target position X (where the animation is going to)
     */
    public float getTargetPosX() {
        return targetPosX;
    }
    
    /**
     * Get the target position Y (where the animation is going to)
     */
    public float getTargetPosY() {
        return targetPosY;
    }
    
    /**
     * Get the current eased progress of the animation (0-1)
     */
    public float getMoveEasedProgress() {
        return moveEasedProgress;
    }
    
    /**
     * Check if the current move was interrupted by another animation
     */
    public boolean isMoveInterrupted() {
        return moveInterrupted;
    }
    
    /**
     * Get the interrupted animation's start alignX (for bounce calculation)
     */
    public String getInterruptedStartAlignX() {
        return interruptedStartAlignX;
    }
    
    /**
     * Get the interrupted animation's start alignY (for bounce calculation)
     */
    public String getInterruptedStartAlignY() {
        return interruptedStartAlignY;
    }
    
    /**
     * Get the interrupted animation's start position X (for bounce calculation)
     */
    public float getInterruptedStartPosX() {
        return interruptedStartPosX;
    }
    
    /**
     * Get the interrupted animation's start position Y (for bounce calculation)
     */
    public float getInterruptedStartPosY() {
        return interruptedStartPosY;
    }
    
    /**
     * Get the interrupted animation's target alignX (for bounce calculation)
     */
    public String getInterruptedTargetAlignX() {
        return interruptedTargetAlignX;
    }
    
    /**
     * Get the interrupted animation's target alignY (for bounce calculation)
     */
    public String getInterruptedTargetAlignY() {
        return interruptedTargetAlignY;
    }
    
    /**
     * Get the interrupted animation's target position X (for bounce calculation)
     */
    public float getInterruptedTargetPosX() {
        return interruptedTargetPosX;
    }
    
    /**
     * Get the interrupted animation's target position Y (for bounce calculation)
     */
    public float getInterruptedTargetPosY() {
        return interruptedTargetPosY;
    }
    
    /**
     * Get the interrupted animation's progress when it was interrupted
     */
    public float getInterruptedProgress() {
        return interruptedProgress;
    }
}
