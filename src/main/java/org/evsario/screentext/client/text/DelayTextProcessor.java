/*
 * Reveals a tagged text string over time, one visible token per delay step, and reports how much
 * of it to draw. Each call to process tokenizes the raw text through InlineItemRenderer and turns
 * the time since startTimeMs into 50 ms ticks. It then walks the tokens: delay tags change the
 * current delay and sound, formatting tokens pass through at no cost, and visible tokens appear
 * only once their cumulative delay has elapsed. The caller keeps the returned visibleCount and
 * passes it back as lastSoundVisibleCount, so a sound plays only when new tokens appear.
 */
package org.evsario.screentext.client.text;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.evsario.screentext.client.compat.ScreenTextCompat;
import org.evsario.screentext.client.render.InlineItemRenderer;

public final class DelayTextProcessor {
    private DelayTextProcessor() {
    }

    /**
     * Outcome of one process call: the text to draw with the tags removed, whether every token is
     * already shown, and how many delay-consuming tokens were counted.
     */
    public static final class Result {
        public final String text;
        public final boolean complete;
        public final int visibleCount;

        private Result(final String text, final boolean complete, final int visibleCount) {
            this.text = text;
            this.complete = complete;
            this.visibleCount = visibleCount;
        }
    }

    /**
     * Example: with a delay of 2 ticks and 250 ms elapsed (5 ticks), tokens unlock at 2 and 4
     * ticks. The third is due at 6, so it stops the loop with complete set to false. Tokens after
     * the stopping point, formatting ones included, are not appended.
     */
    public static Result process(final String rawText, final long startTimeMs, final int lastSoundVisibleCount) {
        if (rawText == null || rawText.isEmpty()) {
            return new Result("", true, 0);
        }

        final List<String> tokens = InlineItemRenderer.tokenize(rawText);
        final long elapsedMs = Math.max(0L, System.currentTimeMillis() - startTimeMs);
        final double elapsedTicks = elapsedMs / 50.0;

        double unlockedDelayTicks = 0.0;
        double currentDelayTicks = 0.0;
        String currentSound = "none";
        final StringBuilder out = new StringBuilder();
        int visibleCount = 0;
        boolean complete = true;
        boolean shouldPlaySound = false;
        String soundToPlay = "none";

        for (final String token : tokens) {
            final DelayTag delayTag = parseDelayTag(token);
            if (delayTag != null) {
                currentDelayTicks = delayTag.delayTicks;
                if (delayTag.sound != null) {
                    currentSound = delayTag.sound;
                }
                continue;
            }

            if (isInvisibleControl(token)) {
                continue;
            }

            final boolean visibleToken = consumesDelay(token);
            // With zero delay (no tag yet, or a tag of 0), visible tokens show at once but are
            // still counted.
            if (visibleToken && currentDelayTicks > 0.0) {
                final double nextUnlock = unlockedDelayTicks + currentDelayTicks;
                // The small margin keeps summed floating-point delays, such as ten steps of 0.1,
                // from landing just above an elapsed time that should already reach them.
                if (elapsedTicks + 0.0001 < nextUnlock) {
                    complete = false;
                    break;
                }

                unlockedDelayTicks = nextUnlock;
                visibleCount++;
                // Only tokens beyond the previous call's count can trigger a sound. When several
                // new tokens unlock in one call, the last one's sound wins and plays once.
                if (visibleCount > lastSoundVisibleCount && hasSound(currentSound)) {
                    shouldPlaySound = true;
                    soundToPlay = currentSound;
                }
            } else if (visibleToken) {
                visibleCount++;
            }

            out.append(token);
        }

        if (shouldPlaySound) {
            playSound(soundToPlay);
        }

        return new Result(out.toString(), complete, visibleCount);
    }

    /**
     * A tag that has a sound but no delay does not count.
     */
    public static boolean hasDelayTags(final String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return false;
        }

        for (final String token : InlineItemRenderer.tokenize(rawText)) {
            if (parseDelayTag(token) != null) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDelayTagToken(final String token) {
        return parseDelayTag(token) != null;
    }

    public static boolean isInvisibleControl(final String token) {
        return isDelayTagToken(token);
    }

    /**
     * Line breaks, the timer placeholder, colors, formatting codes and angle-bracket tags appear
     * immediately and add nothing to visibleCount.
     */
    public static boolean consumesDelay(final String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }

        if (token.equals("|") || token.equals("/n") || token.equals("\\n")) {
            return false;
        }

        if (token.equals("%TIMER%")) {
            return false;
        }

        // #RRGGBB color token.
        if (token.startsWith("#") && token.length() == 7) {
            return false;
        }

        // Formatting codes.
        if ((token.startsWith("§") || token.startsWith("&")) && token.length() >= 2) {
            return false;
        }

        // Angle-bracket tags.
        if (token.startsWith("<") && token.endsWith(">")) {
            return false;
        }

        return true;
    }

    /**
     * Reads tokens such as {"d:1.5;s:block.note_block.pling;vol:50"}. Parts are split on
     * semicolons and keys match case-insensitively in full or short form, with a later duplicate
     * replacing an earlier one; vol is kept only after a sound. That example yields 1.5 ticks and
     * the sound string "block.note_block.pling;vol:50". A tag without a delay part gives null, and
     * a negative delay becomes 0.
     */
    private static DelayTag parseDelayTag(final String token) {
        if (token == null || !token.startsWith("{\"") || !token.endsWith("\"}")) {
            return null;
        }

        final String body = token.substring(2, token.length() - 2).trim();
        if (body.isEmpty()) {
            return null;
        }

        double delayTicks = Double.NaN;
        String sound = null;

        for (final String part : body.split(";")) {
            final String trimmed = part.trim();
            final String lower = trimmed.toLowerCase();
            if (lower.startsWith("delay:") || lower.startsWith("d:")) {
                final int idx = trimmed.indexOf(':');
                delayTicks = parseDelay(trimmed.substring(idx + 1));
            } else if (lower.startsWith("sound:") || lower.startsWith("s:")) {
                final int idx = trimmed.indexOf(':');
                sound = trimmed.substring(idx + 1).trim();
            } else if (lower.startsWith("vol:") && sound != null) {
                // The volume that follows the sound is handed on as playSound reads it
                sound += ";vol:" + trimmed.substring("vol:".length()).trim();
            }
        }

        if (Double.isNaN(delayTicks)) {
            return null;
        }

        return new DelayTag(Math.max(0.0, delayTicks), sound);
    }

    /**
     * A comma is accepted as the decimal separator, so "1,5" is 1.5. Unparsable text gives a delay
     * of 0 rather than dropping the tag.
     */
    private static double parseDelay(final String raw) {
        try {
            return Double.parseDouble(raw.trim().replace(',', '.'));
        } catch (final NumberFormatException ignored) {
            return 0.0;
        }
    }

    private static boolean hasSound(final String sound) {
        return sound != null && !sound.isBlank() && !"none".equalsIgnoreCase(sound);
    }

    /**
     * Splits the volume suffix back off the sound string. Values above 1 are read as percentages
     * and then clamped to 0..1: 50 becomes 0.5, 0.3 stays 0.3, and 150 becomes 1.0. A path without
     * a colon gets the minecraft namespace. Nothing plays without a client player, and any failure
     * is swallowed.
     */
    private static void playSound(final String sound) {
        try {
            final Minecraft client = Minecraft.getInstance();
            if (client == null || client.player == null || !hasSound(sound)) {
                return;
            }

            String soundPath = sound;
            float volume = 1.0f;

            final String[] splitVol = soundPath.split(";vol:", 2);
            if (splitVol.length == 2) {
                soundPath = splitVol[0];
                try {
                    final float vol = Float.parseFloat(splitVol[1].trim());
                    volume = vol > 1.0f ? vol / 100.0f : vol;
                    volume = Math.max(0.0f, Math.min(1.0f, volume));
                } catch (final NumberFormatException ignored) {
                    volume = 1.0f;
                }
            }

            final Identifier soundId;
            if (soundPath.contains(":")) {
                final String[] parts = soundPath.split(":", 2);
                soundId = ScreenTextCompat.id(parts[0], parts[1]);
            } else {
                soundId = ScreenTextCompat.id("minecraft", soundPath);
            }

            client.player.playSound(SoundEvent.createVariableRangeEvent(soundId), volume, 1.0f);
        } catch (final Exception ignored) {
            // Sound playback failures are ignored.
        }
    }

    private record DelayTag(double delayTicks, String sound) {}
}
