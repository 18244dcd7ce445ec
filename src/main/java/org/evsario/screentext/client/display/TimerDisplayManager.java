package org.evsario.screentext.client.display;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evsario.screentext.client.ClientCompletionNotifier;
import org.evsario.screentext.client.animation.AnimationType;

/**
 * Global storage for client-side TimerDisplay objects.
 * Mirrors TextDisplayManager for timers.
 */
public class TimerDisplayManager {
    private static final Map<String, TimerDisplay> timers = new ConcurrentHashMap<>();

    /**
     * Add or replace a timer. If a timer with the same ID exists, it is replaced
     * and its timing state is carried over.
     */
    public static void addTimer(TimerDisplay timer) {
        // Timing must be copied before put replaces the old timer, or an update would restart it.
        TimerDisplay existing = timers.get(timer.getId());
        if (existing != null) {
            timer.preserveTimingFrom(existing);
        }
        timers.put(timer.getId(), timer);
    }

    /**
     * Stop a timer by ID (pause/freeze it).
     */
    public static void stopTimer(String id) {
        TimerDisplay timer = timers.get(id);
        if (timer != null) {
            timer.stopTimer();
        }
    }

    /**
     * Resume a stopped timer by ID.
     */
    public static void resumeTimer(String id) {
        TimerDisplay timer = timers.get(id);
        if (timer != null) {
            timer.resumeTimer();
        }
    }

    /**
     * Remove a timer immediately by ID.
     */
    public static void removeTimer(String id) {
        // Skips any fade-out, and "all" has no special meaning here.
        timers.remove(id);
    }

    /**
     * Remove a timer with optional fade-out. "all" removes all timers.
     */
    public static void removeTimer(String id, int duration) {
        // Same "all" rule as TextDisplayManager: entries with no duration and no out-animation are
        // dropped at once, the rest fade first.
        if ("all".equals(id)) {
            for (TimerDisplay timer : timers.values()) {
                if (duration > 0 || timer.getAnimationOut() != AnimationType.NONE) {
                    timer.startFadeOut(duration);
                }
            }
            // Remove timers that are not fading and have no out-animation
            timers.entrySet().removeIf(entry -> {
                TimerDisplay t = entry.getValue();
                return !t.isFadingOut() && t.getAnimationOut() == AnimationType.NONE;
            });
        } else {
            TimerDisplay timer = timers.get(id);
            if (timer != null) {
                if (duration <= 0 && timer.getAnimationOut() == AnimationType.NONE) {
                    timers.remove(id);
                } else {
                    timer.startFadeOut(duration);
                }
            }
        }
    }

    public static Map<String, TimerDisplay> getTimers() {
        return timers;
    }

    public static TimerDisplay getTimer(String id) {
        return timers.get(id);
    }

    /**
     * Update all timers: remove finished ones, notify completion, start fade-out.
     */
    public static void updateTimers() {
        // An explicit iterator lets each entry be removed in the same pass that sends its
        // completion notice, using the map key as the timer id.
        Iterator<Map.Entry<String, TimerDisplay>> it = timers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TimerDisplay> entry = it.next();
            TimerDisplay timer = entry.getValue();

            if (timer.shouldRemove()) {
                it.remove();
                // Only countdown timers from the server report completion; count-up and local
                // timers are removed without notice.
                if (timer.isFromServer() && !timer.isCountUp()) {
                    ClientCompletionNotifier.notifyFinished("timer", entry.getKey());
                }
            } else {
                // Update the timer's sound
                timer.updateSound();
                // Start fade-out once the timer has finished
                if (timer.isFinished() && !timer.isFadingOut()) {
                    timer.startFadeOut(10);
                }
            }
        }
    }
}
