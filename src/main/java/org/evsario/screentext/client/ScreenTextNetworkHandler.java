/*
 * Turns semicolon-separated command strings from the server into client-side text, timer and
 * texture displays, or into changes to displays that already exist. handleCommand reads the first
 * field as the action and passes the whole raw string to one handler, which splits it again with
 * its own field limit so that the last field (text, timer data or path) can keep its inner
 * semicolons. For display and timer, an old or a new field layout is chosen by checking field 5.
 * Creation handlers mark each new object as coming from the server and register it with the text,
 * timer or texture manager. Move, reset and remove look an id up in those same three managers.
 */
package org.evsario.screentext.client;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.animation.AnimationType;
import org.evsario.screentext.client.display.TextDisplay;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplay;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.TextureDisplay;
import org.evsario.screentext.client.texture.TextureDisplayManager;
import org.evsario.screentext.client.texture.TexturePreloader;

public class ScreenTextNetworkHandler {
    /**
     * Matches digits, a dot and at least two fractional digits. For example, "3.14159" and "7.00"
     * match, while "2.5" and "42" do not; formatDecimals uses it to find numbers to round.
     */
    private static final Pattern LONG_DECIMAL_PATTERN = Pattern.compile("(\\d+\\.\\d{2,})");
    
    /**
     * Handle a command received from the server
     */
    public static void handleCommand(String rawCommand) {
        // A null or empty command is dropped without any logging.
        if (rawCommand == null || rawCommand.isEmpty()) return;
        
        // A limit of 2 separates only the action name, which is all the dispatch needs.
        String[] parts = rawCommand.split(";", 2);
        if (parts.length < 1) return;
        
        // The action is matched case-insensitively. An unknown action matches no case, so nothing
        // happens.
        String action = parts[0].toLowerCase();
        
        try {
            switch (action) {
                case "display":
                    // Every handler gets the full raw string rather than the remainder, because
                    // each one re-splits with a limit that fits its own layout.
                    handleDisplay(rawCommand);
                    break;
                case "remove":
                    handleRemove(rawCommand);
                    break;
                case "timer":
                    handleTimer(rawCommand);
                    break;
                // "counter" and "timercount" are two names for the same count-up timer command.
                case "counter":
                case "timercount":
                    handleTimerCount(rawCommand);
                    break;
                case "stoptimer":
                    handleStopTimer(rawCommand);
                    break;
                case "resumetimer":
                    handleResumeTimer(rawCommand);
                    break;
                case "move":
                    handleMove(rawCommand);
                    break;
                case "move_reset":
                    handleMoveReset(rawCommand);
                    break;
                case "texture":
                    handleTexture(rawCommand);
                    break;
                case "requesttextures":
                    // Any fields after "requesttextures" are ignored.
                    handleRequestTextures();
                    break;
            }
        } catch (Exception e) {
            // A malformed numeric field makes Float.parseFloat throw, and that lands here with
            // only the message logged. The creation handlers register with a manager only as their
            // last step, so a parse failure never leaves a half-built display behind.
            System.err.println("[ScreenText] Error handling server command: " + e.getMessage());
        }
    }
    
    /**
     * Case-insensitive. It tells the old layouts, whose field 5 is the background flag, from the
     * new ones, whose field 5 is a numeric rotation.
     */
    private static boolean isBoolean(String s) {
        return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
    }
    
    /**
     * Accepts anything Float.parseFloat accepts, including "NaN", "Infinity", "1e3", a trailing
     * "f" and surrounding spaces. The exception (a NumberFormatException, or a
     * NullPointerException for null) yields false.
     */
    private static boolean isNumber(String s) {
        try { Float.parseFloat(s); return true; } catch (Exception e) { return false; }
    }
    
    /**
     * Only the three keywords produce an anchor. A numeric position such as "25" yields "NONE".
     */
    private static String parseAlignX(String str) {
        return switch (str.toUpperCase()) {
            case "LEFT" -> "LEFT";
            case "CENTER" -> "CENTER";
            case "RIGHT" -> "RIGHT";
            default -> "NONE";
        };
    }
    
    /**
     * The bottom keyword is "DOWN". "BOTTOM" gives "NONE" here, and parsePosValue also turns it
     * into 50, because it is neither a keyword nor a number.
     */
    private static String parseAlignY(String str) {
        return switch (str.toUpperCase()) {
            case "TOP" -> "TOP";
            case "CENTER" -> "CENTER";
            case "DOWN" -> "DOWN";
            default -> "NONE";
        };
    }
    
    // Keywords map to fixed percentages; numbers are clamped to 0..100
    private static float parsePosValue(String str) {
        // Examples: "center" gives 50, "DOWN" gives 100, "150" is clamped to 100, "-5" is clamped
        // to 0, and "abc" falls back to 50.
        return switch (str.toUpperCase()) {
            case "LEFT", "TOP" -> 0f;
            case "RIGHT", "DOWN" -> 100f;
            case "CENTER" -> 50f;
            default -> {
                try { yield Math.max(0f, Math.min(100f, Float.parseFloat(str))); }
                catch (NumberFormatException e) { yield 50f; }
            }
        };
    }

    // The old format carries a boolean background flag in field 5
    private static void handleDisplay(String raw) {
        // A limit of 7 is enough to look at field 5 without splitting the trailing text into
        // pieces.
        String[] peek = raw.split(";", 7);
        if (peek.length >= 6 && isBoolean(peek[5])) {
            handleDisplayOld(raw);
        } else {
            handleDisplayNew(raw);
        }
    }

    /**
     * Old layout: display;id;x;y;scale;background;color;opacity;style;fadeIn;delay;text, exactly
     * 12 fields. The limit of 12 keeps semicolons inside the text. Positions are raw floats here,
     * with no keywords, no clamping and no alignment.
     */
    private static void handleDisplayOld(String raw) {
        String[] parts = raw.split(";", 12);
        if (parts.length < 12) return;
        
        String id = parts[1];
        float posX = Float.parseFloat(parts[2]);
        float posY = Float.parseFloat(parts[3]);
        float scale = Float.parseFloat(parts[4]);
        boolean background = Boolean.parseBoolean(parts[5]);
        String backcolorStr = parts[6];
        // A color of "none" gives 0 here and also turns the background off at the enableBackground
        // step.
        int backcolor = "none".equalsIgnoreCase(backcolorStr) ? 0 : parseColor(backcolorStr);
        float backopacity = Float.parseFloat(parts[7]);
        // "none" becomes SQUARE. Any other style is uppercased and passed on without checking.
        String backstyle = "none".equalsIgnoreCase(parts[8]) ? "SQUARE" : parts[8].toUpperCase();
        // Fade and delay accept decimals and truncate them toward zero, so "2.9" becomes 2 ticks.
        int fadeInTicks = (int) Float.parseFloat(parts[9]);
        int delay = (int) Float.parseFloat(parts[10]);
        // "&" is turned into "§" before decimals are rounded, so color codes pass through
        // formatDecimals unchanged.
        String text = formatDecimals(parseColors(parts[11]));
        boolean enableBackground = background && !"none".equalsIgnoreCase(backcolorStr);
        TextDisplay display = new TextDisplay(id, posX, posY, scale, text, fadeInTicks, 
            enableBackground, backcolor, backopacity, backstyle, delay);
        display.setFromServer(true);
        TextDisplayManager.addDisplay(display);
    }
    
    /**
     * New layout: id, x, y, scale, rotation, background, color or texture, back opacity, style,
     * background scale, fadeIn, opacity, optional delay, animIn, animOut, then text. With a limit
     * of 17, at most 17 fields exist, and at least 16 are required.
     */
    private static void handleDisplayNew(String raw) {
        String[] parts = raw.split(";", 17);
        if (parts.length < 16) return;
        
        String id = parts[1];
        String posXStr = parts[2];
        String posYStr = parts[3];
        float posX = parsePosValue(posXStr);
        float posY = parsePosValue(posYStr);
        String alignX = parseAlignX(posXStr);
        String alignY = parseAlignY(posYStr);
        float scale = Float.parseFloat(parts[4]);
        float rotation = Float.parseFloat(parts[5]);
        // Only the literal "true" enables a colored background. The value "texture" leaves this
        // false, so such a display has no colored background and relies on backgroundTexture.
        boolean background = Boolean.parseBoolean(parts[6]);
        String backcolorStr = parts[7];
        // When field 6 is "texture", field 7 is read as a texture path and normalized. parseColor
        // still runs on that path at the next step.
        String backgroundTexture = "texture".equalsIgnoreCase(parts[6]) ? TexturePreloader.normalizeTexturePath(backcolorStr) : null;
        int backcolor = "none".equalsIgnoreCase(backcolorStr) ? 0 : parseColor(backcolorStr);
        float backopacity = Float.parseFloat(parts[8]);
        String backstyle = "none".equalsIgnoreCase(parts[9]) ? "SQUARE" : parts[9].toUpperCase();
        float backgroundScale = 1.0f;
        // Background scale and text opacity fall back to 1.0 if they can't be parsed. The other
        // numeric fields throw and abort the command.
        try { backgroundScale = Float.parseFloat(parts[10]); } catch (Exception ignored) {}
        int fadeInTicks = (int) Float.parseFloat(parts[11]);
        float opacity = 1.0f;
        try { opacity = Float.parseFloat(parts[12]); } catch (Exception ignored) {}
        
        // Optional delay field shifts the animation fields by one
        int delay = 0;
        int animIndex = 13;
        // A delay is recognised only when all 17 fields are present and field 13 is numeric. With
        // 16 fields, field 13 is always read as animIn.
        if (parts.length >= 17 && isNumber(parts[13])) {
            delay = (int) Float.parseFloat(parts[13]);
            animIndex = 14;
        }
        
        // This ensures at least one field remains for the text. With a delay, animIndex is 14, and
        // the 17 fields required above meet this exactly.
        if (parts.length <= animIndex + 2) return;
        
        AnimationType animIn = AnimationType.fromString(parts[animIndex]);
        AnimationType animOut = AnimationType.fromString(parts[animIndex + 1]);
        // Without a delay, a 17-field split puts text such as "Hello;World" into parts 15 and 16.
        // Joining them with ";" restores the original text.
        String text = formatDecimals(parseColors(String.join(";", 
            Arrays.copyOfRange(parts, animIndex + 2, parts.length))));
        
        boolean enableBackground = background && !"none".equalsIgnoreCase(backcolorStr);
        TextDisplay display = new TextDisplay(id, posX, posY, scale, text, fadeInTicks, 
            enableBackground, backcolor, backopacity, backstyle, delay, animIn, animOut, rotation, opacity, backgroundScale);
        display.setFromServer(true);
        display.setAlignX(alignX);
        display.setAlignY(alignY);
        // A texture background is both attached and preloaded before the display reaches the
        // manager.
        if (backgroundTexture != null) {
            display.setBackgroundTexture(backgroundTexture);
            TexturePreloader.preloadTexture(backgroundTexture);
        }
        TextDisplayManager.addDisplay(display);
    }
    
    private static void handleRemove(String raw) {
        // Layout: remove;id[;fadeTicks]. A missing or unparsable fade value leaves 0.
        String[] parts = raw.split(";", 3);
        if (parts.length < 2) return;
        
        String id = parts[1];
        
        int fadeOutTicks = 0;
        if (parts.length >= 3) {
            try {
                fadeOutTicks = (int) Float.parseFloat(parts[2]);
            } catch (NumberFormatException ignored) {}
        }
        
        // Unlike the action name, "all" is compared case-sensitively. Text displays are removed
        // one id at a time. The timer and texture managers receive the literal "all".
        if ("all".equals(id)) {
            // This copy is needed because fadeOutTicks is reassigned in the try block above, so
            // the lambda can't capture it.
            int ft = fadeOutTicks;
            TextDisplayManager.getDisplays().keySet().forEach(displayId -> TextDisplayManager.removeDisplay(displayId, ft));
            TimerDisplayManager.removeTimer("all", ft);
            TextureDisplayManager.removeTexture("all", ft);
        } else {
            // The same id goes to all three managers, so a text, a timer and a texture that share
            // an id are all removed together.
            TextDisplayManager.removeDisplay(id, fadeOutTicks);
            TimerDisplayManager.removeTimer(id, fadeOutTicks);
            TextureDisplayManager.removeTexture(id, fadeOutTicks);
        }
    }
    
    private static void handleTimer(String raw) {
        // This uses the same old-or-new test as handleDisplay: a boolean in field 5 means the old
        // layout.
        String[] peek = raw.split(";", 7);
        if (peek.length >= 6 && isBoolean(peek[5])) {
            handleTimerOld(raw);
        } else {
            handleTimerNew(raw);
        }
    }

    /**
     * Old timer layout: the same 11 leading fields as the old display, then the timer data in
     * field 11. Only whether fadeInTicks is above zero reaches TimerDisplay, not the tick count
     * itself.
     */
    private static void handleTimerOld(String raw) {
        String[] parts = raw.split(";", 12);
        if (parts.length < 12) return;
        
        String id = parts[1];
        
        float posX = Float.parseFloat(parts[2]);
        float posY = Float.parseFloat(parts[3]);
        float scale = Float.parseFloat(parts[4]);
        boolean background = Boolean.parseBoolean(parts[5]);
        String backcolorStr = parts[6];
        int backcolor = "none".equalsIgnoreCase(backcolorStr) ? 0 : parseColor(backcolorStr);
        float backopacity = Float.parseFloat(parts[7]);
        String backstyle = "none".equalsIgnoreCase(parts[8]) ? "SQUARE" : parts[8].toUpperCase();
        int fadeInTicks = (int) Float.parseFloat(parts[9]);
        int delay = (int) Float.parseFloat(parts[10]);
        String timerDataStr = parts[11];
        
        // Splits the last field into the start time and the surrounding custom text.
        TimerParseResult r = parseTimerDataString(timerDataStr);
        String customText = formatDecimals(parseColors(r.customText));
        boolean enableBackground = background && !"none".equalsIgnoreCase(backcolorStr);
        
        TimerDisplay timer = new TimerDisplay(id, posX, posY, scale, fadeInTicks > 0,
            enableBackground, backcolor, backopacity, backstyle,
            r.hours, r.minutes, r.seconds, customText, delay);
        timer.setFromServer(true);
        TimerDisplayManager.addTimer(timer);
    }

    private static void handleTimerNew(String raw) {
        // The limit is one higher than the display's, to make room for the optional sound field.
        // At least 16 fields are still required.
        String[] parts = raw.split(";", 18);
        if (parts.length < 16) return;
        
        String id = parts[1];
        String posXStr = parts[2];
        String posYStr = parts[3];
        float posX = parsePosValue(posXStr);
        float posY = parsePosValue(posYStr);
        String alignX = parseAlignX(posXStr);
        String alignY = parseAlignY(posYStr);
        float scale = Float.parseFloat(parts[4]);
        float rotation = Float.parseFloat(parts[5]);
        boolean background = Boolean.parseBoolean(parts[6]);
        String backcolorStr = parts[7];
        String backgroundTexture = "texture".equalsIgnoreCase(parts[6]) ? TexturePreloader.normalizeTexturePath(backcolorStr) : null;
        int backcolor = "none".equalsIgnoreCase(backcolorStr) ? 0 : parseColor(backcolorStr);
        float backopacity = Float.parseFloat(parts[8]);
        String backstyle = "none".equalsIgnoreCase(parts[9]) ? "SQUARE" : parts[9].toUpperCase();
        float backgroundScale = 1.0f;
        try { backgroundScale = Float.parseFloat(parts[10]); } catch (Exception ignored) {}
        int fadeInTicks = (int) Float.parseFloat(parts[11]);
        float opacity = 1.0f;
        try { opacity = Float.parseFloat(parts[12]); } catch (Exception ignored) {}
        
        int delay = 0;
        int animIndex = 13;
        // The delay check needs 18 fields here, which is the full split for this layout.
        if (parts.length >= 18 && isNumber(parts[13])) {
            delay = (int) Float.parseFloat(parts[13]);
            animIndex = 14;
        }
        
        if (parts.length <= animIndex + 2) return;
        
        AnimationType animIn = AnimationType.fromString(parts[animIndex]);
        AnimationType animOut = AnimationType.fromString(parts[animIndex + 1]);
        
        // Sound names use '~' in place of ';'
        String sound = "none";
        String timerDataStr;
        // Two or more fields after the animations mean sound, then timer data. Without a delay: 17
        // fields give sound at 15 and data at 16, while 16 fields give data at 15 and sound
        // "none".
        if (parts.length > animIndex + 3) {
            sound = parts[animIndex + 2].replace("~", ";");
            // With 18 fields, parts 16 and 17 are rejoined, so timer data may contain semicolons.
            timerDataStr = String.join(";", Arrays.copyOfRange(parts, animIndex + 3, parts.length));
        } else {
            timerDataStr = parts[animIndex + 2];
        }
        
        TimerParseResult r = parseTimerDataString(timerDataStr);
        String customText = formatDecimals(parseColors(r.customText));
        boolean enableBackground = background && !"none".equalsIgnoreCase(backcolorStr);
        
        TimerDisplay timer = new TimerDisplay(id, posX, posY, scale, fadeInTicks > 0,
            enableBackground, backcolor, backopacity, backstyle,
            r.hours, r.minutes, r.seconds, customText, delay,
            animIn, animOut, rotation, opacity, backgroundScale);
        timer.setFromServer(true);
        timer.setAlignX(alignX);
        timer.setAlignY(alignY);
        // The tick sound is set even when it is "none".
        timer.setTickSound(sound);
        if (backgroundTexture != null) {
            timer.setBackgroundTexture(backgroundTexture);
            TexturePreloader.preloadTexture(backgroundTexture);
        }
        TimerDisplayManager.addTimer(timer);
    }
    
    private static void handleTimerCount(String raw) {
        // Count-up layout: the new fields up to animOut, then an optional sound, an optional
        // showDecimals and the text. A limit of 19 gives room for all three.
        String[] parts = raw.split(";", 19);
        if (parts.length < 16) return;
        
        String id = parts[1];
        String posXStr = parts[2];
        String posYStr = parts[3];
        float posX = parsePosValue(posXStr);
        float posY = parsePosValue(posYStr);
        String alignX = parseAlignX(posXStr);
        String alignY = parseAlignY(posYStr);
        float scale = Float.parseFloat(parts[4]);
        float rotation = Float.parseFloat(parts[5]);
        boolean background = Boolean.parseBoolean(parts[6]);
        String backcolorStr = parts[7];
        String backgroundTexture = "texture".equalsIgnoreCase(parts[6]) ? TexturePreloader.normalizeTexturePath(backcolorStr) : null;
        int backcolor = "none".equalsIgnoreCase(backcolorStr) ? 0 : parseColor(backcolorStr);
        float backopacity = Float.parseFloat(parts[8]);
        String backstyle = "none".equalsIgnoreCase(parts[9]) ? "SQUARE" : parts[9].toUpperCase();
        float backgroundScale = 1.0f;
        try { backgroundScale = Float.parseFloat(parts[10]); } catch (Exception ignored) {}
        int fadeInTicks = (int) Float.parseFloat(parts[11]);
        float opacity = 1.0f;
        try { opacity = Float.parseFloat(parts[12]); } catch (Exception ignored) {}
        
        int delay = 0;
        int animIndex = 13;
        // A delay needs all 19 fields and a numeric field 13.
        if (parts.length >= 19 && isNumber(parts[13])) {
            delay = (int) Float.parseFloat(parts[13]);
            animIndex = 14;
        }
        
        if (parts.length <= animIndex + 2) return;
        
        AnimationType animIn = AnimationType.fromString(parts[animIndex]);
        AnimationType animOut = AnimationType.fromString(parts[animIndex + 1]);
        
        // Optional sound and showDecimals fields precede the text
        String sound = "none";
        boolean showDecimals = false;
        String text;
        // With a delay (animIndex 14), 19 fields give sound at 16, showDecimals at 17 and text at
        // 18. Without a delay, 18 fields give sound at 15, showDecimals at 16 and text at 17 (or
        // 17;18 rejoined).
        if (parts.length > animIndex + 4) {
            sound = parts[animIndex + 2].replace("~", ";");
            showDecimals = Boolean.parseBoolean(parts[animIndex + 3]);
            text = formatDecimals(parseColors(String.join(";",
                Arrays.copyOfRange(parts, animIndex + 4, parts.length))));
        } else if (parts.length > animIndex + 3) {
            // With exactly two fields after the animations, a boolean-looking first field is read
            // as showDecimals and anything else as the sound.
            if ("true".equalsIgnoreCase(parts[animIndex + 2]) || "false".equalsIgnoreCase(parts[animIndex + 2])) {
                // Only "true", in any case, enables decimals.
                showDecimals = Boolean.parseBoolean(parts[animIndex + 2]);
                text = formatDecimals(parseColors(String.join(";",
                    Arrays.copyOfRange(parts, animIndex + 3, parts.length))));
            } else {
                sound = parts[animIndex + 2].replace("~", ";");
                text = formatDecimals(parseColors(String.join(";",
                    Arrays.copyOfRange(parts, animIndex + 3, parts.length))));
            }
        } else {
            text = formatDecimals(parseColors(String.join(";",
                Arrays.copyOfRange(parts, animIndex + 2, parts.length))));
        }
        
        // A quoted word "timer" in the text marks where the running time goes. If no marker is
        // present, the time is appended, so "Elapsed: " becomes "Elapsed: %TIMER%".
        text = text.replace("\"timer\"", "%TIMER%");
        if (!text.contains("%TIMER%")) {
            text = text + "%TIMER%";
        }
        
        boolean enableBackground = background && !"none".equalsIgnoreCase(backcolorStr);
        
        // A count-up always starts from 0:00:00, whatever the text contains.
        TimerDisplay timer = new TimerDisplay(id, posX, posY, scale, fadeInTicks > 0,
            enableBackground, backcolor, backopacity, backstyle,
            0, 0, 0, text, delay, animIn, animOut, rotation, opacity, backgroundScale);
        timer.setFromServer(true);
        timer.setCountUp(true);
        timer.setShowDecimals(showDecimals);
        timer.setTickSound(sound);
        timer.setAlignX(alignX);
        timer.setAlignY(alignY);
        if (backgroundTexture != null) {
            timer.setBackgroundTexture(backgroundTexture);
            TexturePreloader.preloadTexture(backgroundTexture);
        }
        TimerDisplayManager.addTimer(timer);
    }
    
    /**
     * Holds the custom text and the start time, as hours, minutes and seconds, that
     * parseTimerDataString extracts.
     */
    private static class TimerParseResult {
        String customText;
        int hours, minutes, seconds;
        TimerParseResult(String customText, int hours, int minutes, int seconds) {
            this.customText = customText;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }
    }
    
    // A quoted time is replaced by %TIMER%; otherwise the last time-like word ends the text
    private static TimerParseResult parseTimerDataString(String timerDataStr) {
        String customText = "";
        int hours = 0, minutes = 0, seconds = 0;
        
        // Matches a quoted time with two or three groups of one or two digits, such as "5:00" or
        // "1:30:00". A quoted single number like "90" does not match. The pattern is compiled anew
        // on every call.
        Pattern quotedTimePattern = Pattern.compile("\"(\\d{1,2}(?::\\d{1,2}){1,2})\"");
        Matcher matcher = quotedTimePattern.matcher(timerDataStr);
        
        // Unquoted case: words are scanned from the end, and the rightmost word made of integer
        // groups becomes the time. For example, "Ends in 5:00" gives customText "Ends in " and 5
        // minutes. "Wave 3 starts" gives 3 seconds and "Wave ", and "starts" is dropped.
        if (!matcher.find()) {
            String[] timerParts = timerDataStr.split(" ");
            for (int i = timerParts.length - 1; i >= 0; i--) {
                String part = timerParts[i].replace("\"", "");
                if (isValidTimeFormat(part)) {
                    int[] time = parseTimeString(part);
                    hours = time[0]; minutes = time[1]; seconds = time[2];
                    // If the time is the first word, customText stays empty. If no word qualifies,
                    // the time stays 0:00:00 and the text is empty.
                    if (i > 0) {
                        customText = String.join(" ", Arrays.copyOf(timerParts, i)) + " ";
                    }
                    break;
                }
            }
        } else {
            // Only the first quoted time is used. For example, "Round ends \"1:30\" now" gives
            // customText "Round ends %TIMER% now", 1 minute and 30 seconds.
            String quotedTime = matcher.group(1);
            int[] time = parseTimeString(quotedTime);
            hours = time[0]; minutes = time[1]; seconds = time[2];
            String before = timerDataStr.substring(0, matcher.start());
            String after = timerDataStr.substring(matcher.end());
            customText = (before + "%TIMER%" + after).trim();
        }
        
        return new TimerParseResult(customText, hours, minutes, seconds);
    }
    
    private static String parseColors(String text) {
        // Every "&" becomes "§", including one that was meant as a plain ampersand.
        return text.replace("&", "§");
    }
    
    // Rounds long decimals to one place, leaving {"..."} tokens untouched
    static String formatDecimals(String text) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // A token with a closing "} is copied as is. An unclosed {" has just its two
            // characters copied, and scanning goes on after them, so the rest of the text is still
            // processed.
            if (text.charAt(i) == '{' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                int end = text.indexOf("\"}", i + 2);
                if (end != -1) {
                    result.append(text, i, end + 2);
                    i = end + 2;
                    continue;
                }
                result.append("{\"");
                i += 2;
                continue;
            }
            // The plain segment runs up to the next {" token, or to the end of the text.
            int nextToken = text.indexOf("{\"", i);
            String segment;
            if (nextToken == -1) {
                segment = text.substring(i);
                i = text.length();
            } else {
                segment = text.substring(i, nextToken);
                i = nextToken;
            }
            Matcher matcher = LONG_DECIMAL_PATTERN.matcher(segment);
            StringBuilder segResult = new StringBuilder();
            while (matcher.find()) {
                try {
                    double value = Double.parseDouble(matcher.group(1));
                    // Locale.ROOT keeps the dot as the decimal separator. For example, "12.345"
                    // becomes "12.3" and "7.00" becomes "7.0".
                    String rounded = String.format(Locale.ROOT, "%.1f", value);
                    // quoteReplacement makes the replacement text literal, so appendReplacement
                    // reads no "$" or "\" in it as a group reference or escape.
                    matcher.appendReplacement(segResult, Matcher.quoteReplacement(rounded));
                } catch (NumberFormatException e) {
                }
            }
            matcher.appendTail(segResult);
            result.append(segResult);
        }
        return result.toString();
    }
    
    private static int parseColor(String colorStr) {
        // A null or empty input gives white.
        if (colorStr == null || colorStr.isEmpty()) return 0xFFFFFF;
        String trimmed = colorStr.trim().toUpperCase();
        // A leading "#" or exactly six hex characters are parsed as hex. So "#ff8800" gives
        // 0xFF8800, and a six-letter word made only of A–F would also be read as hex.
        if (trimmed.startsWith("#") || (trimmed.length() == 6 && isHexString(trimmed))) {
            return parseHexColor(trimmed);
        }
        return switch (trimmed) {
            case "BLACK" -> 0x000000;
            case "DARK_BLUE" -> 0x0000AA;
            case "DARK_GREEN" -> 0x00AA00;
            case "DARK_CYAN", "DARK_AQUA" -> 0x00AAAA;
            case "DARK_RED" -> 0xAA0000;
            case "PURPLE", "DARK_PURPLE" -> 0xAA00AA;
            case "ORANGE", "GOLD" -> 0xFFAA00;
            case "LIGHT_GRAY", "GRAY" -> 0xAAAAAA;
            case "DARK_GRAY" -> 0x555555;
            case "BLUE" -> 0x5555FF;
            case "GREEN", "LIME" -> 0x55FF55;
            case "CYAN", "AQUA" -> 0x55FFFF;
            case "RED" -> 0xFF5555;
            case "PINK", "LIGHT_PURPLE" -> 0xFF55FF;
            case "YELLOW" -> 0xFFFF55;
            case "WHITE" -> 0xFFFFFF;
            // Names not in the list, such as "teal", fall back to white.
            default -> 0xFFFFFF;
        };
    }
    
    /**
     * Checks only uppercase A–F, which relies on parseColor having uppercased the string first.
     */
    private static boolean isHexString(String str) {
        if (str.length() != 6) return false;
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c) && (c < 'A' || c > 'F')) {
                return false;
            }
        }
        return true;
    }
    
    private static int parseHexColor(String colorStr) {
        try {
            String hex = colorStr.startsWith("#") ? colorStr.substring(1) : colorStr;
            // A short form such as "#ABC" is not expanded and gives white. A non-hex body such as
            // "#GGGGGG" fails to parse and also gives white.
            if (hex.length() != 6) return 0xFFFFFF;
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (Exception e) {
            return 0xFFFFFF;
        }
    }
    
    /**
     * Three parts are read as h:m:s, two as m:s and one as seconds, so "1:30" becomes 0h 1m 30s.
     * Values are not range-checked, so "0:90" keeps 90 seconds. Any non-integer part resets all
     * three to zero.
     */
    private static int[] parseTimeString(String timeStr) {
        String[] p = timeStr.split(":");
        int hours = 0, minutes = 0, seconds = 0;
        
        try {
            if (p.length == 3) {
                hours = Integer.parseInt(p[0]);
                minutes = Integer.parseInt(p[1]);
                seconds = Integer.parseInt(p[2]);
            } else if (p.length == 2) {
                minutes = Integer.parseInt(p[0]);
                seconds = Integer.parseInt(p[1]);
            } else if (p.length == 1) {
                seconds = Integer.parseInt(p[0]);
            }
        } catch (NumberFormatException e) {
            return new int[]{0, 0, 0};
        }
        
        return new int[]{hours, minutes, seconds};
    }
    
    private static boolean isValidTimeFormat(String str) {
        // Accepts one to three colon-separated integers: "10" and "-3" pass, while "1:2:3:4" and
        // "abc" fail. split drops trailing empty parts, so "5:" passes as "5". A leading colon or
        // an empty string fails because parseInt("") throws.
        String[] p = str.split(":");
        if (p.length < 1 || p.length > 3) return false;
        
        try {
            for (String part : p) {
                Integer.parseInt(part);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    private static void handleStopTimer(String raw) {
        // A limit of 2 makes everything after the first semicolon the id, so any extra fields
        // become part of that id.
        String[] parts = raw.split(";", 2);
        if (parts.length < 2) return;
        
        String id = parts[1];
        TimerDisplayManager.stopTimer(id);
    }
    
    private static void handleResumeTimer(String raw) {
        String[] parts = raw.split(";", 2);
        if (parts.length < 2) return;
        
        String id = parts[1];
        TimerDisplayManager.resumeTimer(id);
    }
    
    private static void handleMove(String raw) {
        // Layout: move;id;x;y;scale;rotation;moveType[;preset[;seconds[;color]]]. With no limit,
        // trailing empty fields are dropped before the length checks.
        String[] parts = raw.split(";");
        if (parts.length < 7) return;
        
        String id = parts[1];
        String xStr = parts[2];
        String yStr = parts[3];
        float x = parsePosValue(xStr);
        float y = parsePosValue(yStr);
        String newAlignX = parseAlignX(xStr);
        String newAlignY = parseAlignY(yStr);
        float scale = Float.parseFloat(parts[4]);
        float rotation = Float.parseFloat(parts[5]);
        String moveType = parts[6];
        // The preset is applied only when field 7 is present, so a short move keeps the current
        // preset.
        AnimationPreset preset = AnimationPreset.NONE;
        if (parts.length >= 8) preset = AnimationPreset.fromString(parts[7]);
        
        // The default is 1.2 s. Seconds are converted to milliseconds, so "0.5" becomes 500, and
        // an unparsable value keeps 1200.
        long durationMs = 1200L;
        if (parts.length >= 9) {
            try {
                float dur = Float.parseFloat(parts[8]);
                durationMs = (long)(dur * 1000f);
            } catch (NumberFormatException ignored) {}
        }
        
        Integer moveColor = null;
        boolean applyMoveColor = false;
        // A missing field or "none" means no color change. Textures never get a color transition.
        if (parts.length >= 10 && !"none".equalsIgnoreCase(parts[9])) {
            moveColor = parseColor(parts[9]);
            applyMoveColor = true;
        }
        
        // Texts take precedence over timers, timers over textures
        TextDisplay display = TextDisplayManager.getDisplay(id);
        // Once a text display has the id, timers and textures are not checked, so only one object
        // moves.
        if (display != null) {
            display.startMoveWithAnchors(x, y, scale, rotation, moveType, durationMs, newAlignX, newAlignY);
            if (applyMoveColor) {
                display.startTextColorTransition(moveColor, durationMs);
            }
            if (parts.length >= 8) {
                display.setAnimationPreset(preset);
            }
        } else {
            TimerDisplay timer = TimerDisplayManager.getTimer(id);
            if (timer != null) {
                timer.startMoveWithAnchors(x, y, scale, rotation, moveType, durationMs, newAlignX, newAlignY);
                if (applyMoveColor) {
                    timer.startTextColorTransition(moveColor, durationMs);
                }
                if (parts.length >= 8) {
                    timer.setAnimationPreset(preset);
                }
            } else {
                TextureDisplay texture = TextureDisplayManager.getTexture(id);
                if (texture != null) {
                    texture.startMoveWithAnchors(x, y, scale, rotation, moveType, durationMs, newAlignX, newAlignY);
                    if (parts.length >= 8) {
                        texture.setAnimationPreset(preset);
                    }
                }
            }
        }
    }
    
    private static void handleMoveReset(String raw) {
        // Layout: move_reset;id[;moveType[;preset[;seconds]]]. The defaults are SMOOTH and 1000
        // ms, which is shorter than move's 1200 ms.
        String[] parts = raw.split(";");
        if (parts.length < 2) return;
        
        String id = parts[1];
        String moveType = parts.length >= 3 ? parts[2] : "SMOOTH";
        
        AnimationPreset preset = AnimationPreset.NONE;
        boolean hasPreset = false;
        if (parts.length >= 4) {
            preset = AnimationPreset.fromString(parts[3]);
            hasPreset = true;
        }
        
        long durationMs = 1000L;
        if (parts.length >= 5) {
            try {
                float dur = Float.parseFloat(parts[4]);
                durationMs = (long)(dur * 1000f);
            } catch (NumberFormatException ignored) {}
        }
        
        // The lookup order is the same as in handleMove: text, then timer, then texture.
        TextDisplay display = TextDisplayManager.getDisplay(id);
        if (display != null) {
            display.resetToOriginal(moveType, durationMs);
            if (hasPreset) {
                display.setAnimationPreset(preset);
            }
        } else {
            TimerDisplay timer = TimerDisplayManager.getTimer(id);
            if (timer != null) {
                timer.resetToOriginal(moveType, durationMs);
                if (hasPreset) {
                    timer.setAnimationPreset(preset);
                }
            } else {
                TextureDisplay texture = TextureDisplayManager.getTexture(id);
                if (texture != null) {
                    texture.resetToOriginal(moveType, durationMs);
                    if (hasPreset) {
                        texture.setAnimationPreset(preset);
                    }
                }
            }
        }
    }

    private static void handleTexture(String raw) {
        // Layout: texture;id;x;y;scale;rotation;fadeIn;[opacity;]animIn;animOut;[speed;loop;]path.
        // At least 10 fields are required, and the limit of 13 leaves semicolons inside the final
        // path.
        String[] parts = raw.split(";", 13);
        if (parts.length < 10) return;

        String id = parts[1];
        String posXStr = parts[2];
        String posYStr = parts[3];
        float posX = parsePosValue(posXStr);
        float posY = parsePosValue(posYStr);
        String alignX = parseAlignX(posXStr);
        String alignY = parseAlignY(posYStr);
        String scaleStr = parts[4];
        // The word "fullscreen" in the scale field sets the fullscreen flag and a scale of 1. An
        // unparsable scale also falls back to 1.
        boolean fullscreen = "fullscreen".equalsIgnoreCase(scaleStr.trim());
        float scale = 1f;
        if (!fullscreen) {
            try { scale = Float.parseFloat(scaleStr); } catch (Exception ignored) {}
        }
        float rotation = Float.parseFloat(parts[5]);
        int fadeInTicks = (int) Float.parseFloat(parts[6]);

        float opacity = 1f;
        float speed = 1f;
        boolean gifLoop = true;
        AnimationType animIn;
        AnimationType animOut;
        String path;

        // A numeric field 7 means the format with opacity (and optionally speed and loop)
        if (isNumber(parts[7])) {
            try { opacity = Float.parseFloat(parts[7]); } catch (Exception ignored) {}
            animIn = AnimationType.fromString(parts[8]);
            animOut = AnimationType.fromString(parts[9]);
            // Speed and loop are read only when all 13 fields are present, field 10 is numeric and
            // field 11 is a boolean. Speed is clamped to 0–2, so "3" becomes 2.
            if (parts.length >= 13 && isNumber(parts[10]) &&
                    ("true".equalsIgnoreCase(parts[11]) || "false".equalsIgnoreCase(parts[11]))) {
                speed = Math.max(0.0f, Math.min(2.0f, Float.parseFloat(parts[10])));
                gifLoop = Boolean.parseBoolean(parts[11]);
                path = parts[12];
            } else {
                // Otherwise the path is everything from field 10 on, rejoined. With exactly 10
                // fields the path is empty.
                path = String.join(";", Arrays.copyOfRange(parts, 10, parts.length));
            }
        } else {
            // A non-numeric field 7 means the layout without opacity, so opacity, speed and loop
            // keep their defaults.
            animIn = AnimationType.fromString(parts[7]);
            animOut = AnimationType.fromString(parts[8]);
            path = String.join(";", Arrays.copyOfRange(parts, 9, parts.length));
        }

        // A bare name gets the mod's namespace, so "logo.png" becomes "screentext:logo.png". Paths
        // that already have a colon or start with "assets/" stay as they are.
        if (!path.contains(":") && !path.startsWith("assets/")) {
            path = "screentext:" + path;
        }
        TexturePreloader.preloadTexture(path);

        TextureDisplay texture = new TextureDisplay(id, posX, posY, scale, rotation, fadeInTicks,
            animIn, animOut, path, speed, gifLoop, opacity, fullscreen);
        texture.setFromServer(true);
        texture.setAlignX(alignX);
        texture.setAlignY(alignY);
        TextureDisplayManager.addTexture(texture);
    }

    // Sends the local texture list to the server in '|'-separated chunks
    private static void handleRequestTextures() {
        try {
            // The clear command is always sent before any add command.
            ScreenTextNetworking.sendCommandToServer("textures;clear");
            StringBuilder chunk = new StringBuilder();
            for (String path : TexturePreloader.listTexturePaths()) {
                // Paths containing a space, "|" or ";" are skipped, because those characters serve
                // as separators in the outgoing command.
                if (path.indexOf(' ') >= 0 || path.indexOf('|') >= 0 || path.indexOf(';') >= 0) continue;
                // A chunk is flushed before it would pass 8000 characters. The check ignores the
                // "|" about to be added, so a chunk can end one character over. A single path
                // longer than 8000 is still sent alone.
                if (chunk.length() > 0 && chunk.length() + path.length() > 8000) {
                    ScreenTextNetworking.sendCommandToServer("textures;add;" + chunk);
                    chunk.setLength(0);
                }
                if (chunk.length() > 0) chunk.append('|');
                chunk.append(path);
            }
            if (chunk.length() > 0) {
                ScreenTextNetworking.sendCommandToServer("textures;add;" + chunk);
            }
        } catch (IllegalStateException ignored) {
        } catch (Exception e) {
            // Other failures are logged with their message. Any chunks already sent stay sent.
            System.err.println("[ScreenText] Failed to send texture list: " + e.getMessage());
        }
    }
}
