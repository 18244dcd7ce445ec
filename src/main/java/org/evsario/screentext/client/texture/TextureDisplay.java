package org.evsario.screentext.client.texture;

import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.animation.AnimationType;

/**
 * One on-screen image or GIF, placed in a 0-100 percent coordinate space. Ticks are converted at
 * 50 ms each, and all fade, entry/exit and move timing is measured in wall-clock milliseconds from
 * System.currentTimeMillis.
 */
public class TextureDisplay {
    private final String id;
    private float posX, posY, scale, rotation;
    private final String texturePath;
    private final String baseTexturePath; // Keeps original texture path for GIF dimensions
    private final float gifSpeed;
    private final boolean gifLoop;
    private final int fadeInTicks;
    private final AnimationType animationIn;
    private final AnimationType animationOut;
    
    // Opacity for image popups
    private float opacity = 1.0f;
    private final boolean fullscreen;
    
    private long creationTime;
    private boolean fadeInCompleted;
    private boolean fadingOut;
    private long fadeOutStartTime;
    private int fadeOutTicks;
    private boolean finishedNaturally;
    private boolean fromServer = false;
    private String alignX = "NONE"; // LEFT, CENTER, RIGHT, or NONE
    private String alignY = "NONE"; // TOP, MIDDLE, BOTTOM, or NONE
    
    // Animation Preset (persistent animation)
    private AnimationPreset animationPreset = AnimationPreset.NONE;
    private long presetStartTime = 0;
    
    // Animation Engine - smooth movement tracking
    private float targetPosX, targetPosY, targetScale, targetRotation;
    private float startPosX, startPosY, startScale, startRotation;
    private String moveType; // STEP, LINEAR, SMOOTH, BOUNCE
    private long moveStartTime;
    private long moveDuration;
    private boolean isMoving;
    
    // Movement anchor interpolation tracking
    private String targetAlignX = "NONE"; // Target anchor during move
    private String targetAlignY = "NONE"; // Target anchor during move
    private String startAlignX = "NONE"; // Starting anchor at move start
    private String startAlignY = "NONE"; // Starting anchor at move start
    private float moveEasedProgress = 0.0f; // Current eased progress (0-1)
    private boolean moveInterrupted = false; // True if move was interrupted by another move
    
    // Interrupted move data (for smooth chaining)
    private String interruptedStartAlignX = "NONE";
    private String interruptedStartAlignY = "NONE";
    private float interruptedStartPosX;
    private float interruptedStartPosY;
    private String interruptedTargetAlignX = "NONE";
    private String interruptedTargetAlignY = "NONE";
    private float interruptedTargetPosX;
    private float interruptedTargetPosY;
    private float interruptedProgress; // Progress when interrupted (0-1)
    
    // Store original values for reset functionality
    private float originalPosX, originalPosY, originalScale, originalRotation;
    private String originalAlignX = "NONE";
    private String originalAlignY = "NONE";
    
    public TextureDisplay(String id, float posX, float posY, float scale, float rotation, 
                         int fadeInTicks, AnimationType animationIn, AnimationType animationOut, String texturePath) {
        this(id, posX, posY, scale, rotation, fadeInTicks, animationIn, animationOut, texturePath, 1.0f, true, 1.0f, false);
    }
    
    public TextureDisplay(String id, float posX, float posY, float scale, float rotation, 
                         int fadeInTicks, AnimationType animationIn, AnimationType animationOut, String texturePath, 
                         float gifSpeed, boolean gifLoop) {
        this(id, posX, posY, scale, rotation, fadeInTicks, animationIn, animationOut, texturePath, gifSpeed, gifLoop, 1.0f, false);
    }
    
    public TextureDisplay(String id, float posX, float posY, float scale, float rotation, 
                         int fadeInTicks, AnimationType animationIn, AnimationType animationOut, String texturePath, 
                         float gifSpeed, boolean gifLoop, float opacity, boolean fullscreen) {
        this.id = id;
        // Store position directly in perc-dimension (0-100 range)
        this.posX = Math.max(0, Math.min(100, posX));
        this.posY = Math.max(0, Math.min(100, posY));
        this.scale = scale;
        this.rotation = rotation;
        // A null path becomes the empty string, so the path getters never return null.
        this.texturePath = texturePath != null ? texturePath.trim() : "";
        // Always preserve the original texture path for GIF dimension lookup
        this.baseTexturePath = this.texturePath;
        // GIF speed is held to 0-2; 3.5 becomes 2.
        this.gifSpeed = Math.max(0.0f, Math.min(2.0f, gifSpeed));
        this.gifLoop = gifLoop;
        this.opacity = Math.max(0.0f, Math.min(1.0f, opacity));
        this.fullscreen = fullscreen;
        this.fadeInTicks = Math.max(0, fadeInTicks);
        this.animationIn = animationIn != null ? animationIn : AnimationType.NONE;
        this.animationOut = animationOut != null ? animationOut : AnimationType.NONE;
        this.creationTime = System.currentTimeMillis();
        // A zero fade-in counts as already faded in, so getAlpha goes straight to full opacity.
        this.fadeInCompleted = fadeInTicks == 0;
        this.fadingOut = false;
        this.fadeOutTicks = 0;
        this.finishedNaturally = false;
        this.isMoving = false;
        this.moveDuration = 0;
        
        // Store original values for reset functionality
        this.originalPosX = this.posX;
        this.originalPosY = this.posY;
        this.originalScale = scale;
        this.originalRotation = rotation;
    }
    
    // Getters
    public String getId() { return id; }
    public float getPosX() { return posX; } // Returns raw perc value (0-100)
    public float getPosY() { return posY; } // Returns raw perc value (0-100)
    public float getScale() { return scale; }
    public float getRotation() { return rotation; }
    public String getTexturePath() { return texturePath; }
    public String getBaseTexturePath() { return baseTexturePath; }
    public float getGifSpeed() { return gifSpeed; }
    public boolean isGifLoop() { return gifLoop; }
    public float getOpacity() { return opacity; }
    public void setOpacity(float opacity) { this.opacity = Math.max(0.0f, Math.min(1.0f, opacity)); }
    public boolean isFullscreen() { return fullscreen; }
    public long getCreationTime() { return creationTime; }
    public boolean shouldFadeIn() { return fadeInTicks > 0; }
    public boolean isFadingOut() { return fadingOut; }
    public AnimationType getAnimationIn() { return animationIn; }
    public AnimationType getAnimationOut() { return animationOut; }
    public int getFadeInTicks() { return fadeInTicks; }
    public boolean hasFinishedNaturally() { return finishedNaturally; }
    public boolean isFromServer() { return fromServer; }
    public void setFromServer(boolean fromServer) { this.fromServer = fromServer; }
    public String getAlignX() { return alignX; }
    public String getAlignY() { return alignY; }
    /**
     * Null becomes "NONE". The original anchor is latched only once, from the first non-NONE
     * value, and later anchor changes never overwrite it.
     */
    public void setAlignX(String alignX) { 
        this.alignX = alignX != null ? alignX : "NONE"; 
        // Record the first non-NONE anchor as the original anchor
        if ("NONE".equals(this.originalAlignX) && !"NONE".equals(this.alignX)) {
            this.originalAlignX = this.alignX;
        }
    }
    public void setAlignY(String alignY) { 
        this.alignY = alignY != null ? alignY : "NONE"; 
        // Record the first non-NONE anchor as the original anchor
        if ("NONE".equals(this.originalAlignY) && !"NONE".equals(this.alignY)) {
            this.originalAlignY = this.alignY;
        }
    }
    
    /**
     * Get original position for reset functionality.
     */
    public float getOriginalPosX() { return originalPosX; }
    public float getOriginalPosY() { return originalPosY; }
    public float getOriginalScale() { return originalScale; }
    public float getOriginalRotation() { return originalRotation; }
    public String getOriginalAlignX() { return originalAlignX; }
    public String getOriginalAlignY() { return originalAlignY; }
    
    /**
     * Reset creation time to restart animations and timing.
     */
    public void resetTiming() {
        this.creationTime = System.currentTimeMillis();
        this.fadeInCompleted = fadeInTicks == 0;
    }
    
    /**
     * Reset position to original values and animate movement.
     */
    public void resetToOriginal(String moveType, long durationMs) {
        // Use startMoveWithAnchors to properly set original anchors from beginning
        startMoveWithAnchors(
            originalPosX,  // Original X position
            originalPosY,  // Original Y position
            originalScale, // Original scale
            originalRotation, // Original rotation
            moveType,
            durationMs,
            originalAlignX, // Original anchor X (from beginning, not interrupted)
            originalAlignY  // Original anchor Y (from beginning, not interrupted)
        );
    }
    
    /**
     * Get current animation preset.
     */
    public AnimationPreset getAnimationPreset() { return animationPreset; }
    public long getPresetStartTime() { return presetStartTime; }
    
    /**
     * Set animation preset with start time.
     */
    public void setAnimationPreset(AnimationPreset preset) {
        this.animationPreset = preset != null ? preset : AnimationPreset.NONE;
        this.presetStartTime = System.currentTimeMillis();
    }
    
    /**
     * Preserve active timing and movement state from the previous display
     * with the same id.
     */
    public void preserveTimingFrom(TextureDisplay previous) {
        // This must be evaluated before the copies below, which overwrite posX, alignX and the
        // other compared fields.
        boolean preserveCurrentPlacement = hasSamePlacementAsOriginal(previous);

        // This only ever sets the flag, so a finished fade-in is not replayed by the replacement.
        if (previous.fadeInCompleted) {
            this.fadeInCompleted = true;
        }

        // Preserve when this asset first appeared on screen.
        this.creationTime = previous.creationTime;
        this.animationPreset = previous.animationPreset;
        this.presetStartTime = previous.presetStartTime;

        // Keep the current placement when the new placement equals the previous original one.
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

        // Preserve active movement state.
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

    private boolean hasSamePlacementAsOriginal(TextureDisplay previous) {
    // Float.compare is an exact comparison: 0.0 and -0.0 differ, and NaN matches NaN.
    return Float.compare(posX, previous.originalPosX) == 0
        && Float.compare(posY, previous.originalPosY) == 0
        && Float.compare(scale, previous.originalScale) == 0
        && Float.compare(rotation, previous.originalRotation) == 0
        && alignX.equals(previous.originalAlignX)
        && alignY.equals(previous.originalAlignY);
    }

    public void startFadeOut() {
        startFadeOut(10); // default 10 ticks
    }
    
    /**
     * Calling this again restarts the fade from the current time.
     */
    public void startFadeOut(int fadeOutTicks) {
        this.fadingOut = true;
        this.fadeOutStartTime = System.currentTimeMillis();
        // If fadeOutTicks is 0 and we have animationOut, use animation out
        if (fadeOutTicks == 0 && animationOut != AnimationType.NONE) {
            this.fadeOutTicks = 16; // 800ms animation
        } else {
            this.fadeOutTicks = fadeOutTicks;
        }
    }
    
    /**
     * Reading alpha has a side effect: it latches fadeInCompleted once the fade-in reaches 1.
     */
    public float getAlpha() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - creationTime;
        
        if (fadingOut) {
            if (animationOut != AnimationType.NONE) {
                // Animation Fade Out: must start fading BEFORE the end (not at progress 1.0)
                float animProgress = getAnimationOutProgress();
                // Start alpha decrement at 80% of animation for smooth fade
                if (animProgress >= 0.8f) {
                    // Map 0.8->1.0 to alpha 1.0->0.0
                    return 1.0f - (animProgress - 0.8f) / 0.2f;
                }
                return 1.0f;
            } else {
                // Plain fade-out
                long fadeElapsed = currentTime - fadeOutStartTime;
                // For example, 10 ticks gives 500 ms, so alpha is 0.5 after 250 ms.
                float fadeMs = fadeOutTicks * 50.0f;
                if (fadeOutTicks > 0) {
                    float fadeProgress = Math.min(fadeElapsed / fadeMs, 1.0f);
                    return 1.0f - fadeProgress;
                } else {
                    // Zero or negative ticks mean alpha is 0 at once, so shouldRemove removes the
                    // display on its next check.
                    return 0.0f;
                }
            }
        }
        
        // Fade in logic (if still active)
        if (fadeInTicks > 0 && !fadeInCompleted) {
            float fadeMs = fadeInTicks * 50.0f;
            // For example, 20 ticks is 1000 ms, so alpha is 0.25 after 250 ms.
            float fadeProgress = Math.min(elapsed / fadeMs, 1.0f);
            if (fadeProgress >= 1.0f) {
                fadeInCompleted = true;
            }
            return fadeProgress;
        }
        
        return 1.0f;
    }
    
    /**
     * Get animation progress for AnimationIn (0.0-1.0)
     */
    public float getAnimationInProgress() {
        if (animationIn == AnimationType.NONE) return 1.0f; // Instant if disabled
        long elapsed = System.currentTimeMillis() - creationTime;
        // The entry animation always lasts 800 ms, whatever fadeInTicks is; easeOutCubic turns a
        // raw 0.5 into 0.875.
        float rawProgress = Math.min(elapsed / (16 * 50.0f), 1.0f); // 16 ticks = 800ms
        return easeOutCubic(rawProgress);
    }
    
    /**
     * Get animation progress for AnimationOut (0.0-1.0)
     */
    public float getAnimationOutProgress() {
        // Returns 0 rather than 1 when not exiting, so shouldRemove never treats an idle display
        // as finished.
        if (animationOut == AnimationType.NONE || !fadingOut) return 0.0f; // Not animating out
        long fadeElapsed = System.currentTimeMillis() - fadeOutStartTime;
        float rawProgress = Math.min(fadeElapsed / (16 * 50.0f), 1.0f); // 16 ticks = 800ms
        return easeInCubic(rawProgress);
    }
    
    private static float easeOutCubic(float x) {
        float t = 1 - x;
        return 1 - t * t * t;
    }
    
    private static float easeInCubic(float x) {
        // For example, 0.5 becomes 0.125, so the exit starts slowly and speeds up.
        return x * x * x;
    }
    
    /**
     * Polled on every update. It may mark the display as finished naturally and start its exit
     * animation as a side effect.
     */
    public boolean shouldRemove() {
        // Auto-detect: If this is a GIF and not looping, and it has finished naturally
        if (!fadingOut && GifTextureManager.isGifPath(baseTexturePath) && !gifLoop) {
            GifTextureManager.GifAnimation gif = GifTextureManager.getGifAnimation(baseTexturePath);
            if (gif != null && gif.hasFinished(creationTime, gifSpeed)) {
                finishedNaturally = true;
                // If animation out is enabled, start it instead of removing immediately
                if (animationOut != AnimationType.NONE) {
                    startFadeOut(0); // Will use animationOut
                    return false;
                }
                return true;
            }
        }

        if (!fadingOut) return false;
        
        // If animationOut is NONE, normal fade behavior
        if (animationOut != AnimationType.NONE) {
            // With an exit animation, removal waits the full 800 ms regardless of the fadeOutTicks
            // that were passed in.
            return getAnimationOutProgress() >= 1.0f;
        } else {
            return getAlpha() <= 0.0f;
        }
    }
    
    // Animation Engine - trigger position/scale/rotation changes with smooth interpolation
    public void startMove(float newPosX, float newPosY, float newScale, float newRotation, String moveType) {
        startMove(newPosX, newPosY, newScale, newRotation, moveType, 1200); // 24 ticks = 1200ms
    }
    
    /**
     * moveType must not be null. When a move is already running, its endpoints and eased progress
     * are saved, so the renderer can blend across the change. The new move starts from the current
     * interpolated position, not from the old target.
     */
    public void startMove(float newPosX, float newPosY, float newScale, float newRotation, String moveType, long durationMs) {
        // Check if we're interrupting an existing move
        if (isMoving) {
            // Store interrupted move data for smooth chaining
            this.moveInterrupted = true;
            this.interruptedStartAlignX = startAlignX;
            this.interruptedStartAlignY = startAlignY;
            this.interruptedStartPosX = startPosX;
            this.interruptedStartPosY = startPosY;
            this.interruptedTargetAlignX = targetAlignX;
            this.interruptedTargetAlignY = targetAlignY;
            this.interruptedTargetPosX = targetPosX;
            this.interruptedTargetPosY = targetPosY;
            this.interruptedProgress = moveEasedProgress; // Save current eased progress
        } else {
            this.moveInterrupted = false;
        }
        
        // Store current position as start point (in perc-dimension)
        // Clamp target to 0-100 range
        this.targetPosX = Math.max(0, Math.min(100, newPosX));
        this.targetPosY = Math.max(0, Math.min(100, newPosY));
        this.targetScale = newScale;
        this.targetRotation = newRotation;
        this.startPosX = posX;
        this.startPosY = posY;
        this.startScale = scale;
        this.startRotation = rotation;
        
        // Store current anchor as start point
        this.startAlignX = alignX;
        this.startAlignY = alignY;
        
        // Reset eased progress to 0
        this.moveEasedProgress = 0;
        
        this.moveType = moveType.toUpperCase();
        this.moveStartTime = System.currentTimeMillis();
        this.moveDuration = durationMs;
        // Target anchors default to NONE; startMoveWithAnchors sets them explicitly
        this.targetAlignX = "NONE";
        this.targetAlignY = "NONE";
        
        // STEP moves are instant; PosX/PosY/Scale/Rotation changes apply immediately.
        if ("STEP".equalsIgnoreCase(moveType)) {
            this.posX = targetPosX;
            this.posY = targetPosY;
            this.scale = targetScale;
            // Java % keeps the sign: 450 gives 90, and -450 gives -90.
            this.rotation = targetRotation % 360.0f;
            this.isMoving = false;
        } else {
            this.isMoving = true;
        }
    }
    
    // Handles anchor changes during move with interpolation
    public void startMoveWithAnchors(float newPosX, float newPosY, float newScale, float newRotation, 
                                      String moveType, long durationMs, String newAlignX, String newAlignY) {
        // startMove must run first, because it resets the target anchors to NONE; assigning them
        // afterwards overrides that reset.
        startMove(newPosX, newPosY, newScale, newRotation, moveType, durationMs);
        this.targetAlignX = newAlignX;
        this.targetAlignY = newAlignY;

        // A STEP move never reaches updateMove's completion branch, so its anchors have to be
        // applied here.
        if ("STEP".equalsIgnoreCase(moveType)) {
            this.alignX = newAlignX;
            this.alignY = newAlignY;
        }
    }
    
    // Easing functions for different move types
    // Bounce easeOut function
    private static float bounceEase(float t) {
        if (t < 1/2.75f) {
            return 7.5625f * t * t;
        } else if (t < 2/2.75f) {
            t -= 1.5f/2.75f;
            return 7.5625f * t * t + 0.75f;
        } else if (t < 2.5f/2.75f) {
            t -= 2.25f/2.75f;
            return 7.5625f * t * t + 0.9375f;
        } else {
            t -= 2.625f/2.75f;
            return 7.5625f * t * t + 0.984375f;
        }
    }
    
    /**
     * Each call recomputes from the start values and the elapsed time, so skipped frames never
     * accumulate error. Must be called regularly for a move to finish.
     */
    public void updateMove() {
        if (!isMoving) return;
        
        long elapsed = System.currentTimeMillis() - moveStartTime;
        // Fallback durations: LINEAR 24 ticks = 1200ms, other moves 12 ticks = 600ms
        float duration = moveDuration > 0 ? moveDuration : ("LINEAR".equalsIgnoreCase(moveType) ? 1200.0f : 600.0f);
        
        // For example, 300 ms into a 1200 ms move gives progress 0.25.
        float progress = Math.min(elapsed / duration, 1.0f);
        
        // Apply easing based on move type
        float eased;
        if ("LINEAR".equalsIgnoreCase(moveType)) {
            // LINEAR: constant speed
            eased = progress;
        } else if ("SMOOTH".equalsIgnoreCase(moveType)) {
            // SMOOTH: fast start, slow end (easeOutCubic)
            eased = 1.0f - (float)Math.pow(1.0f - progress, 3.0f);
        } else if ("BOUNCE".equalsIgnoreCase(moveType)) {
            // BOUNCE: bouncing effect at the end
            eased = bounceEase(progress);
        } else {
            // Unrecognised move types fall back to linear.
            eased = progress;
        }
        
        // Store eased progress for anchor interpolation
        this.moveEasedProgress = eased;
        
        // Interpolate between start and target
        this.posX = startPosX + (targetPosX - startPosX) * eased;
        this.posY = startPosY + (targetPosY - startPosY) * eased;
        this.scale = startScale + (targetScale - startScale) * eased;
        
        // Go from start rotation to target rotation
        // If target rotation > 360, it will spin multiple times
        this.rotation = startRotation + (targetRotation - startRotation) * eased;
        
        if (progress >= 1.0f) {
            // Move complete - use target values directly
            this.isMoving = false;
            this.moveInterrupted = false;
            this.posX = targetPosX;
            this.posY = targetPosY;
            this.scale = targetScale;
            // At end of rotation animation, normalize rotation to 0-360 range
            // This prevents infinite accumulation when using repeat
            this.rotation = targetRotation % 360.0f;
            // If a target anchor was set, copy it to the current anchor
            if (!"NONE".equals(targetAlignX)) {
                this.alignX = targetAlignX;
            } else if (!"NONE".equals(startAlignX)) {
                // Target anchor was NONE but start wasn't - reset to NONE
                this.alignX = "NONE";
            }
            if (!"NONE".equals(targetAlignY)) {
                this.alignY = targetAlignY;
            } else if (!"NONE".equals(startAlignY)) {
                // Target anchor was NONE but start wasn't - reset to NONE
                this.alignY = "NONE";
            }
        }
    }
    
    public boolean isMoving() { return isMoving; }
    
    /**
     * Get starting anchor X position (for anchor interpolation).
     */
    public String getStartAlignX() { return startAlignX; }
    
    /**
     * Get starting anchor Y position (for anchor interpolation).
     */
    public String getStartAlignY() { return startAlignY; }
    
    /**
     * Get starting position X (for anchor interpolation during move).
     */
    public float getStartPosX() { return startPosX; }
    
    /**
     * Get starting position Y (for anchor interpolation during move).
     */
    public float getStartPosY() { return startPosY; }
    
    /**
     * Get target anchor X for current move.
     */
    public String getTargetAlignX() { return targetAlignX; }
    
    /**
     * Get target anchor Y for current move.
     */
    public String getTargetAlignY() { return targetAlignY; }
    
    /**
     * Get target position X for current move.
     */
    public float getTargetPosX() { return targetPosX; }
    
    /**
     * Get target position Y for current move.
     */
    public float getTargetPosY() { return targetPosY; }
    
    /**
     * Get current eased progress (0-1) for anchor interpolation.
     */
    public float getMoveEasedProgress() { return moveEasedProgress; }
    
    /**
     * Check if the current move was interrupted by another move.
     */
    public boolean isMoveInterrupted() { return moveInterrupted; }
    
    // Interrupted move getters (for smooth chaining)
    public String getInterruptedStartAlignX() { return interruptedStartAlignX; }
    public String getInterruptedStartAlignY() { return interruptedStartAlignY; }
    public float getInterruptedStartPosX() { return interruptedStartPosX; }
    public float getInterruptedStartPosY() { return interruptedStartPosY; }
    public String getInterruptedTargetAlignX() { return interruptedTargetAlignX; }
    public String getInterruptedTargetAlignY() { return interruptedTargetAlignY; }
    public float getInterruptedTargetPosX() { return interruptedTargetPosX; }
    public float getInterruptedTargetPosY() { return interruptedTargetPosY; }
    public float getInterruptedProgress() { return interruptedProgress; }
    
    /**
     * Get texture dimensions for proper aspect ratio rendering.
     * Returns {width, height} or {16, 16} default.
     */
    public int[] getTextureDimensions() {
        if (GifTextureManager.isGifPath(baseTexturePath)) {
            GifTextureManager.GifAnimation gif = GifTextureManager.getGifAnimation(baseTexturePath);
            if (gif != null) {
                return new int[]{gif.getWidth(), gif.getHeight()};
            }
        }
        if (baseTexturePath.startsWith("screentext:")) {
            return ScreenTextTextureLoader.getTextureDimensions(baseTexturePath);
        }
        return new int[]{16, 16}; // Default square
    }
}
