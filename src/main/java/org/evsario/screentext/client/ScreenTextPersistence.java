/*
 * Keeps client-created text, timer and texture displays across sessions by writing them to
 * config/screentext/screentext_displays.json under the game directory and rebuilding them on load.
 * save walks the three display managers, keeps only entries that did not come from the server and
 * are not fading out, turns each into a flat JSON object, and writes one pretty-printed document
 * with a separate array per kind. load reads that document back, rebuilds each entry through the
 * matching deserializer and hands it to its manager. clearServerDisplays drops server-sourced
 * entries, so the isFromServer flag both excludes entries from saving and marks them for removal.
 */
package org.evsario.screentext.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.animation.AnimationType;
import org.evsario.screentext.client.display.TextDisplay;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplay;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.TextureDisplay;
import org.evsario.screentext.client.texture.TextureDisplayManager;
import org.evsario.screentext.client.texture.TexturePreloader;

public class ScreenTextPersistence {
    /**
     * Only the file name; getPersistenceFile joins it to the config/screentext folder, so the full
     * path depends on the running game directory.
     */
    private static final String FILE_NAME = "screentext_displays.json";
    /**
     * Pretty printing keeps the saved file readable and hand-editable; load parses with
     * JsonParser, so formatting does not matter on the way back in.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Resolves the save file and makes sure its folder exists on every call, so both save and load
     * work before anything else has created it.
     */
    private static Path getPersistenceFile() {
        Path configDir = Minecraft.getInstance().gameDirectory.toPath()
            .resolve("config").resolve("screentext");
        // A failed directory creation is only logged; the path is still returned, and a save will
        // then fail when opening the stream and be logged by save's own catch.
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            System.err.println("[ScreenText] Failed to create config directory: " + e.getMessage());
        }
        return configDir.resolve(FILE_NAME);
    }

    public static void save() {
        try {
            // The whole document is built in memory first and the output file is opened only
            // afterwards, so an exception during serialization leaves the previous file on disk
            // untouched.
            JsonObject root = new JsonObject();

            JsonArray textDisplays = new JsonArray();
            for (Map.Entry<String, TextDisplay> entry : TextDisplayManager.getDisplays().entrySet()) {
                TextDisplay d = entry.getValue();
                // Skips server-sourced displays, which clearServerDisplays discards, and displays
                // already fading out, so neither reappears after a reload; the same filter is
                // repeated for timers and textures below.
                if (!d.isFromServer() && !d.isFadingOut()) {
                    textDisplays.add(serializeTextDisplay(d));
                }
            }
            root.add("textDisplays", textDisplays);

            JsonArray timerDisplays = new JsonArray();
            for (Map.Entry<String, TimerDisplay> entry : TimerDisplayManager.getTimers().entrySet()) {
                TimerDisplay t = entry.getValue();
                if (!t.isFromServer() && !t.isFadingOut()) {
                    timerDisplays.add(serializeTimerDisplay(t));
                }
            }
            root.add("timerDisplays", timerDisplays);

            JsonArray textureDisplays = new JsonArray();
            for (Map.Entry<String, TextureDisplay> entry : TextureDisplayManager.getTextures().entrySet()) {
                TextureDisplay tex = entry.getValue();
                if (!tex.isFromServer() && !tex.isFadingOut()) {
                    textureDisplays.add(serializeTextureDisplay(tex));
                }
            }
            root.add("textureDisplays", textureDisplays);

            Path file = getPersistenceFile();
            // FileOutputStream truncates the file, so each save replaces everything written
            // before; try-with-resources flushes and closes the writer even if toJson throws.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file.toFile()),
                    StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // The counts are the array sizes, so they cover only entries that passed the filter:
            // three text displays with one fading out log 2 text.
            System.out.println("[ScreenText] Saved " + textDisplays.size() + " text, "
                + timerDisplays.size() + " timer, " + textureDisplays.size() + " texture displays to disk.");
        } catch (Exception e) {
            // Any failure, including I/O, is only logged; callers get no signal that the save did
            // not happen.
            System.err.println("[ScreenText] Failed to save displays: " + e.getMessage());
        }
    }

    /**
     * Adds entries on top of whatever the managers already hold; the managers are not cleared
     * first.
     */
    public static void load() {
        Path file = getPersistenceFile();
        // A missing file means nothing was saved yet and is not treated as an error; no log line
        // is written.
        if (!Files.exists(file)) return;

        // UTF-8 is named explicitly on both read and write so the file decodes the same whatever
        // the platform's default charset is.
        try (Reader reader = new InputStreamReader(new FileInputStream(file.toFile()),
                StandardCharsets.UTF_8)) {
            // Throws if the top level is not a JSON object, for example an array; the outer
            // handler catches that and nothing from the file is loaded.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            // Each array is optional, so a file lacking one kind still loads the others; a key
            // present but not holding an array throws and aborts the rest of the load.
            if (root.has("textDisplays")) {
                JsonArray arr = root.getAsJsonArray("textDisplays");
                for (JsonElement el : arr) {
                    // Each entry has its own try, so one malformed entry, such as one without an
                    // id, is logged and skipped while the rest of its array still loads.
                    try {
                        TextDisplay d = deserializeTextDisplay(el.getAsJsonObject());
                        if (d != null) {
                            TextDisplayManager.addDisplay(d);
                        }
                    } catch (Exception e) {
                        System.err.println("[ScreenText] Failed to load text display: " + e.getMessage());
                    }
                }
            }

            if (root.has("timerDisplays")) {
                JsonArray arr = root.getAsJsonArray("timerDisplays");
                for (JsonElement el : arr) {
                    try {
                        TimerDisplay t = deserializeTimerDisplay(el.getAsJsonObject());
                        if (t != null) {
                            TimerDisplayManager.addTimer(t);
                        }
                    } catch (Exception e) {
                        System.err.println("[ScreenText] Failed to load timer display: " + e.getMessage());
                    }
                }
            }

            if (root.has("textureDisplays")) {
                JsonArray arr = root.getAsJsonArray("textureDisplays");
                for (JsonElement el : arr) {
                    try {
                        TextureDisplay tex = deserializeTextureDisplay(el.getAsJsonObject());
                        if (tex != null) {
                            TextureDisplayManager.addTexture(tex);
                        }
                    } catch (Exception e) {
                        System.err.println("[ScreenText] Failed to load texture display: " + e.getMessage());
                    }
                }
            }

            // Printed even when some entries failed, since those failures were caught and logged
            // one by one.
            System.out.println("[ScreenText] Loaded displays from disk.");
        } catch (Exception e) {
            System.err.println("[ScreenText] Failed to load displays: " + e.getMessage());
        }
    }

    /**
     * Removes every entry whose isFromServer flag is set from the maps returned by the three
     * managers, leaving client-created ones in place.
     */
    public static void clearServerDisplays() {
        TextDisplayManager.getDisplays().entrySet().removeIf(e -> e.getValue().isFromServer());
        TimerDisplayManager.getTimers().entrySet().removeIf(e -> e.getValue().isFromServer());
        TextureDisplayManager.getTextures().entrySet().removeIf(e -> e.getValue().isFromServer());
    }

    /**
     * Animation types and the preset are stored by their getName string, which the loader turns
     * back into values with fromString.
     */
    private static JsonObject serializeTextDisplay(TextDisplay d) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", d.getId());
        obj.addProperty("posX", d.getPosX());
        obj.addProperty("posY", d.getPosY());
        obj.addProperty("scale", d.getScale());
        obj.addProperty("rotation", d.getRotation());
        obj.addProperty("text", d.getText());
        obj.addProperty("fadeInTicks", d.getFadeInTicks());
        obj.addProperty("enableBackground", d.isBackgroundEnabled());
        obj.addProperty("backgroundColor", d.getBackgroundColor());
        obj.addProperty("backgroundOpacity", d.getBackgroundOpacity());
        obj.addProperty("backgroundStyle", d.getBackgroundStyle());
        obj.addProperty("delay", d.getDelay());
        obj.addProperty("animationIn", d.getAnimationIn().getName());
        obj.addProperty("animationOut", d.getAnimationOut().getName());
        obj.addProperty("alignX", d.getAlignX());
        obj.addProperty("alignY", d.getAlignY());
        obj.addProperty("animationPreset", d.getAnimationPreset().getName());
        obj.addProperty("opacity", d.getOpacity());
        obj.addProperty("backgroundScale", d.getBackgroundScale());
        // The key is omitted when there is no background texture; the loader's null default then
        // restores null, so the value survives a round trip.
        if (d.getBackgroundTexture() != null) {
            obj.addProperty("backgroundTexture", d.getBackgroundTexture());
        }
        return obj;
    }

    /**
     * Keys id, posX, posY, scale and text are required: if one is absent, get returns null and the
     * call throws, which load catches and logs for this entry only. Every other key falls back to
     * a default, so an entry lacking them still loads.
     */
    private static TextDisplay deserializeTextDisplay(JsonObject obj) {
        String id = obj.get("id").getAsString();
        float posX = obj.get("posX").getAsFloat();
        float posY = obj.get("posY").getAsFloat();
        float scale = obj.get("scale").getAsFloat();
        float rotation = getFloatOrDefault(obj, "rotation", 0f);
        String text = obj.get("text").getAsString();
        getIntOrDefault(obj, "fadeInTicks", 0);
        boolean enableBackground = getBoolOrDefault(obj, "enableBackground", false);
        int backgroundColor = getIntOrDefault(obj, "backgroundColor", 0);
        float backgroundOpacity = getFloatOrDefault(obj, "backgroundOpacity", 0.5f);
        String backgroundStyle = getStringOrDefault(obj, "backgroundStyle", "SQUARE");
        getIntOrDefault(obj, "delay", 0);
        AnimationType animIn = AnimationType.fromString(getStringOrDefault(obj, "animationIn", "none"));
        AnimationType animOut = AnimationType.fromString(getStringOrDefault(obj, "animationOut", "none"));
        String alignX = getStringOrDefault(obj, "alignX", "NONE");
        String alignY = getStringOrDefault(obj, "alignY", "NONE");
        AnimationPreset preset = AnimationPreset.fromString(getStringOrDefault(obj, "animationPreset", "none"));

        // Alignment, background texture and preset are not passed in this call and are applied
        // afterwards through setters.
        TextDisplay d = new TextDisplay(id, posX, posY, scale, text, 0, enableBackground,
            backgroundColor, backgroundOpacity, backgroundStyle, 0, animIn, animOut, rotation,
            getFloatOrDefault(obj, "opacity", 1f), getFloatOrDefault(obj, "backgroundScale", 1f));
        d.setAlignX(alignX);
        d.setAlignY(alignY);
        d.setBackgroundTexture(getStringOrDefault(obj, "backgroundTexture", null));
        // A NONE preset is never passed to the setter, so the display keeps the preset it had
        // after construction.
        if (preset != AnimationPreset.NONE) {
            d.setAnimationPreset(preset);
        }
        return d;
    }

    /**
     * The sound volume is saved separately from the sound name, and the loader recombines them
     * into one tickSound string.
     */
    private static JsonObject serializeTimerDisplay(TimerDisplay t) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", t.getId());
        obj.addProperty("posX", t.getPosX());
        obj.addProperty("posY", t.getPosY());
        obj.addProperty("scale", t.getScale());
        obj.addProperty("rotation", t.getRotation());
        obj.addProperty("fadeIn", t.shouldFadeIn());
        obj.addProperty("enableBackground", t.isBackgroundEnabled());
        obj.addProperty("backgroundColor", t.getBackgroundColor());
        obj.addProperty("backgroundOpacity", t.getBackgroundOpacity());
        obj.addProperty("backgroundStyle", t.getBackgroundStyle());
        obj.addProperty("customText", t.getCustomText());
        obj.addProperty("delay", t.getDelay());
        obj.addProperty("animationIn", t.getAnimationIn().getName());
        obj.addProperty("animationOut", t.getAnimationOut().getName());
        obj.addProperty("alignX", t.getAlignX());
        obj.addProperty("alignY", t.getAlignY());
        obj.addProperty("animationPreset", t.getAnimationPreset().getName());
        obj.addProperty("countUp", t.isCountUp());
        obj.addProperty("tickSound", t.getTickSound());
        obj.addProperty("soundVolume", t.getSoundVolume());
        obj.addProperty("showDecimals", t.isShowDecimals());
        obj.addProperty("stopped", t.isStopped());
        obj.addProperty("opacity", t.getOpacity());
        obj.addProperty("backgroundScale", t.getBackgroundScale());
        if (t.getBackgroundTexture() != null) {
            obj.addProperty("backgroundTexture", t.getBackgroundTexture());
        }
        // The timer's time is kept only as this formatted string, not as raw numbers;
        // deserializeTimerDisplay parses it back into hours, minutes and seconds.
        obj.addProperty("timeString", t.getTimeString());
        return obj;
    }

    /**
     * Requires id, posX, posY and scale; everything else defaults. The time comes only from
     * timeString, parsed into hours, minutes and seconds before countUp picks which constructor
     * call to use.
     */
    private static TimerDisplay deserializeTimerDisplay(JsonObject obj) {
        String id = obj.get("id").getAsString();
        float posX = obj.get("posX").getAsFloat();
        float posY = obj.get("posY").getAsFloat();
        float scale = obj.get("scale").getAsFloat();
        float rotation = getFloatOrDefault(obj, "rotation", 0f);
        boolean enableBackground = getBoolOrDefault(obj, "enableBackground", false);
        int backgroundColor = getIntOrDefault(obj, "backgroundColor", 0);
        float backgroundOpacity = getFloatOrDefault(obj, "backgroundOpacity", 0.5f);
        String backgroundStyle = getStringOrDefault(obj, "backgroundStyle", "SQUARE");
        String customText = getStringOrDefault(obj, "customText", "");
        getIntOrDefault(obj, "delay", 0);
        AnimationType animIn = AnimationType.fromString(getStringOrDefault(obj, "animationIn", "none"));
        AnimationType animOut = AnimationType.fromString(getStringOrDefault(obj, "animationOut", "none"));
        String alignX = getStringOrDefault(obj, "alignX", "NONE");
        String alignY = getStringOrDefault(obj, "alignY", "NONE");
        AnimationPreset preset = AnimationPreset.fromString(getStringOrDefault(obj, "animationPreset", "none"));
        boolean countUp = getBoolOrDefault(obj, "countUp", false);
        String tickSound = getStringOrDefault(obj, "tickSound", "none");
        float soundVolume = getFloatOrDefault(obj, "soundVolume", 1f);
        boolean showDecimals = getBoolOrDefault(obj, "showDecimals", false);
        boolean stopped = getBoolOrDefault(obj, "stopped", false);
        // The default 00:00 parses to zero hours, minutes and seconds.
        String timeString = getStringOrDefault(obj, "timeString", "00:00");
        float opacity = getFloatOrDefault(obj, "opacity", 1f);
        float backgroundScale = getFloatOrDefault(obj, "backgroundScale", 1f);
        int hours = 0, minutes = 0, seconds = 0;
        // Strip millis suffix (.XX) before parsing time components
        String[] timeParts = timeString.split("\\.");
        // Fields are read from the right as seconds, minutes and hours: 05:30 gives 5 minutes 30
        // seconds, a single field is seconds only, and four or more fields leave everything at
        // zero.
        String[] hms = timeParts[0].split(":");
        // If a field is not a number, parsing stops there: fields parsed before it keep their
        // values, the rest stay zero, and the timer is still built.
        try {
            if (hms.length == 3) {
                hours = Integer.parseInt(hms[0]);
                minutes = Integer.parseInt(hms[1]);
                seconds = Integer.parseInt(hms[2]);
            } else if (hms.length == 2) {
                minutes = Integer.parseInt(hms[0]);
                seconds = Integer.parseInt(hms[1]);
            } else if (hms.length == 1) {
                seconds = Integer.parseInt(hms[0]);
            }
        } catch (NumberFormatException ignored) {}

        TimerDisplay timer;
        // A count-up timer is built with a zero duration, and the saved time is treated as time
        // already elapsed.
        if (countUp) {
            timer = new TimerDisplay(id, posX, posY, scale, false, enableBackground,
                backgroundColor, backgroundOpacity, backgroundStyle,
                0, 0, 0, customText, 0, animIn, animOut, rotation, opacity, backgroundScale);
            timer.setCountUp(true);
            // Example: 01:02:03 gives (3600 + 120 + 3) * 1000 = 3,723,000 ms.
            long elapsedMs = (hours * 3600 + minutes * 60 + seconds) * 1000L;
            // The elapsed amount is carried over by moving the creation time backwards by it,
            // hence the negative argument.
            timer.shiftCreationTime(-elapsedMs);
        } else {
            // A countdown timer gets the parsed hours, minutes and seconds as its duration.
            timer = new TimerDisplay(id, posX, posY, scale, false, enableBackground,
                backgroundColor, backgroundOpacity, backgroundStyle,
                hours, minutes, seconds, customText, 0, animIn, animOut, rotation, opacity, backgroundScale);
        }
        timer.setAlignX(alignX);
        timer.setAlignY(alignY);
        timer.setBackgroundTexture(getStringOrDefault(obj, "backgroundTexture", null));
        // The volume is folded back into the sound string only when below 1: volume 0.5 turns none
        // into none;vol:50, while 1.0 or more adds nothing. The int cast truncates, dropping
        // fractions of a percent.
        timer.setTickSound(tickSound + (soundVolume < 1.0f ? ";vol:" + (int)(soundVolume * 100) : ""));
        timer.setShowDecimals(showDecimals);
        if (preset != AnimationPreset.NONE) {
            timer.setAnimationPreset(preset);
        }
        // Stopping comes last, after every other property has been set on the timer.
        if (stopped) {
            timer.stopTimer();
        }
        return timer;
    }

    /**
     * The loader supplies defaults for gifSpeed, gifLoop, opacity, fullscreen and the animation
     * and alignment fields when these keys are absent.
     */
    private static JsonObject serializeTextureDisplay(TextureDisplay tex) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", tex.getId());
        obj.addProperty("posX", tex.getPosX());
        obj.addProperty("posY", tex.getPosY());
        obj.addProperty("scale", tex.getScale());
        obj.addProperty("rotation", tex.getRotation());
        obj.addProperty("texturePath", tex.getTexturePath());
        obj.addProperty("gifSpeed", tex.getGifSpeed());
        obj.addProperty("gifLoop", tex.isGifLoop());
        obj.addProperty("fadeInTicks", tex.getFadeInTicks());
        obj.addProperty("animationIn", tex.getAnimationIn().getName());
        obj.addProperty("animationOut", tex.getAnimationOut().getName());
        obj.addProperty("alignX", tex.getAlignX());
        obj.addProperty("alignY", tex.getAlignY());
        obj.addProperty("animationPreset", tex.getAnimationPreset().getName());
        obj.addProperty("opacity", tex.getOpacity());
        obj.addProperty("fullscreen", tex.isFullscreen());
        return obj;
    }

    /**
     * Requires id, posX, posY, scale and texturePath; a missing one throws and load skips only
     * this entry.
     */
    private static TextureDisplay deserializeTextureDisplay(JsonObject obj) {
        String id = obj.get("id").getAsString();
        float posX = obj.get("posX").getAsFloat();
        float posY = obj.get("posY").getAsFloat();
        float scale = obj.get("scale").getAsFloat();
        float rotation = getFloatOrDefault(obj, "rotation", 0f);
        String texturePath = obj.get("texturePath").getAsString();

        // A path with no namespace and no assets/ prefix is placed under the screentext namespace,
        // so logo.png becomes screentext:logo.png; paths with a colon or starting with assets/ are
        // kept as written.
        if (!texturePath.contains(":") && !texturePath.startsWith("assets/")) {
            texturePath = "screentext:" + texturePath;
        }

        // Preloading uses the normalized path before the display is built, so the preload and the
        // display get the same string.
        TexturePreloader.preloadTexture(texturePath);

        float gifSpeed = getFloatOrDefault(obj, "gifSpeed", 1.0f);
        boolean gifLoop = getBoolOrDefault(obj, "gifLoop", true);
        getIntOrDefault(obj, "fadeInTicks", 0);
        AnimationType animIn = AnimationType.fromString(getStringOrDefault(obj, "animationIn", "none"));
        AnimationType animOut = AnimationType.fromString(getStringOrDefault(obj, "animationOut", "none"));
        String alignX = getStringOrDefault(obj, "alignX", "NONE");
        String alignY = getStringOrDefault(obj, "alignY", "NONE");
        AnimationPreset preset = AnimationPreset.fromString(getStringOrDefault(obj, "animationPreset", "none"));

        // Alignment and preset are applied afterwards through setters, as for the other display
        // kinds.
        TextureDisplay tex = new TextureDisplay(id, posX, posY, scale, rotation, 0, animIn, animOut,
            texturePath, gifSpeed, gifLoop, getFloatOrDefault(obj, "opacity", 1f),
            getBoolOrDefault(obj, "fullscreen", false));
        tex.setAlignX(alignX);
        tex.setAlignY(alignY);
        if (preset != AnimationPreset.NONE) {
            tex.setAnimationPreset(preset);
        }
        return tex;
    }

    /**
     * Returns the default only when the key is absent; a key holding JSON null or a value of the
     * wrong kind throws, which load reports as a failed entry. The three getters below follow the
     * same rule.
     */
    private static float getFloatOrDefault(JsonObject obj, String key, float def) {
        return obj.has(key) ? obj.get(key).getAsFloat() : def;
    }

    private static int getIntOrDefault(JsonObject obj, String key, int def) {
        return obj.has(key) ? obj.get(key).getAsInt() : def;
    }

    private static boolean getBoolOrDefault(JsonObject obj, String key, boolean def) {
        return obj.has(key) ? obj.get(key).getAsBoolean() : def;
    }

    /**
     * A null default is returned as is, which is how an omitted backgroundTexture comes back as
     * null.
     */
    private static String getStringOrDefault(JsonObject obj, String key, String def) {
        return obj.has(key) ? obj.get(key).getAsString() : def;
    }
}
