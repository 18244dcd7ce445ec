/*
 * Builds the Brigadier command tree for the `screentext` command, generic over the command source
 * type, whose executors create, move, reset, list and remove text displays, timers, counters and
 * textures held in three static managers. The `positioned` helper builds the shared
 * id/position/scale/rotation prefix. `backgrounds` hangs three background branches off it, and
 * each branch ends in a type-specific options subtree whose executor captures the chosen
 * `BackgroundMode`. Each executor reads its arguments from the context, calls `readBackground` to
 * turn that mode into a `Background` value, converts strings with the static colour, position,
 * anchor and timer parsers, and hands a new or existing display to its manager. All user messages
 * go back through the feedback consumer passed to `build`.
 */
package org.evsario.screentext.client;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.evsario.screentext.client.animation.AnimationPreset;
import org.evsario.screentext.client.animation.AnimationType;
import org.evsario.screentext.client.display.TextDisplay;
import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplay;
import org.evsario.screentext.client.display.TimerDisplayManager;
import org.evsario.screentext.client.texture.ScreenTextTextureReloader;
import org.evsario.screentext.client.texture.TextureDisplay;
import org.evsario.screentext.client.texture.TextureDisplayManager;
import org.evsario.screentext.client.texture.TexturePreloader;

/**
 * Holds no state of its own; `build` is the only way in, and the private constructor prevents
 * instances.
 */
public final class ScreenTextCommandTree {
    private ScreenTextCommandTree() {
    }

    /**
     * Each call creates a fresh `Tree` bound to the given feedback consumer and returns its root
     * literal. The builder is returned unregistered; nothing here adds it to a dispatcher.
     */
    public static <S> LiteralArgumentBuilder<S> build(BiConsumer<S, Component> feedback) {
        return new Tree<S>(feedback).root();
    }

    /**
     * The class is generic over the source type `S`, so the same tree works with any command
     * source. The suggestion providers are instance fields because their type depends on `S`.
     */
    private static final class Tree<S> {
        /**
         * Called only by `send`, with the context's source and a literal component.
         */
        private final BiConsumer<S, Component> feedback;

        Tree(BiConsumer<S, Component> feedback) {
            this.feedback = feedback;
        }

        /**
         * These wrappers fix the source type to `S`, so the long builder chains below need no
         * explicit type arguments.
         */
        private LiteralArgumentBuilder<S> literal(String name) {
            return LiteralArgumentBuilder.literal(name);
        }

        private <T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
            return RequiredArgumentBuilder.argument(name, type);
        }

        /**
         * Every call suggests all of the given strings in the given order. Unlike `texturePaths`,
         * nothing here matches them against the typed prefix.
         */
        private SuggestionProvider<S> values(String... values) {
            return (context, builder) -> {
                for (String value : values) {
                    builder.suggest(value);
                }
                return builder.buildFuture();
            };
        }

        /**
         * Suggestions for the background colour. `parseColor` upper-cases its input, so "none"
         * becomes NONE and maps to white, the same result as any unknown name. `parseNamedColor`
         * also accepts aliases such as GOLD or AQUA that are not offered here.
         */
        private final SuggestionProvider<S> colors = values("BLACK", "DARK_BLUE", "DARK_GREEN", "DARK_CYAN",
            "DARK_RED", "PURPLE", "ORANGE", "LIGHT_GRAY", "GRAY", "DARK_GRAY", "BLUE", "GREEN", "CYAN", "RED", "PINK",
            "YELLOW", "WHITE", "none");

        // Textures have no text colour, so no colour suggestions are offered for them.
        private final SuggestionProvider<S> moveColors = (context, builder) -> {
            // Reads the id typed earlier on the same line. An existing texture id yields an empty
            // suggestion list. If the context has no usable "id" argument, the exception is
            // swallowed and the colour list is offered instead.
            try {
                String id = context.getArgument("id", String.class);
                if (TextureDisplayManager.getTexture(id) != null) return builder.buildFuture();
            } catch (Exception ignored) {
            }

            // This list puts "none" first, because a move colour of "none" means the text colour
            // is left unchanged. It also adds hex samples, since `parseColor` accepts "#RRGGBB" as
            // well as names.
            String[] colors = { "none", "BLACK", "DARK_BLUE", "DARK_GREEN", "DARK_CYAN", "DARK_RED", "PURPLE", "ORANGE",
                "LIGHT_GRAY", "GRAY", "DARK_GRAY", "BLUE", "GREEN", "CYAN", "RED", "PINK", "YELLOW", "WHITE", "#FFFFFF",
                "#FF55FF", "#55FFFF" };
            for (String color : colors) builder.suggest(color);
            return builder.buildFuture();
        };

        /**
         * Upper-cased in `readBackground` and passed on unchanged to the display constructors.
         */
        private final SuggestionProvider<S> styles = values("SQUARE", "ROUNDED", "SQUARE_SMALL", "ROUNDED_SMALL");

        /**
         * Turned into an `AnimationType` by `AnimationType.fromString` in each executor, as are
         * the exit animations below.
         */
        private final SuggestionProvider<S> animationsIn = values("none", "scale_in", "left_in", "right_in", "up_in",
            "down_in", "pixelate_in", "glitch_in", "bounce_in", "spin_in");

        private final SuggestionProvider<S> animationsOut = values("none", "scale_out", "left_out", "right_out",
            "up_out", "down_out", "pixelate_out", "glitch_out", "bounce_out", "spin_out");

        /**
         * The quoted forms are consumed by the string argument parser, so the executor receives
         * the bare sound name. `executeList` compares the stored sound against "none" without
         * regard to case.
         */
        private final SuggestionProvider<S> sounds = values("none", "\"block.note_block.pling\"",
            "\"block.note_block.bell\"", "\"block.note_block.chime\"", "\"block.note_block.hat\"",
            "\"block.note_block.harp\"", "\"block.note_block.bass\"", "\"block.note_block.snare\"",
            "\"block.note_block.xylophone\"", "\"block.note_block.iron_xylophone\"",
            "\"block.note_block.bit\"", "\"ui.button.click\"", "\"entity.experience_orb.pickup\"");

        /**
         * Reads the timer manager's keys at the moment suggestions are requested, so ids added or
         * removed since are reflected.
         */
        private final SuggestionProvider<S> timerIds = (context, builder) -> {
            TimerDisplayManager.getTimers().keySet().forEach(builder::suggest);
            return builder.buildFuture();
        };

        /**
         * Keys from the text, timer and texture managers, in that order. This is also the order in
         * which `executeMove` and `executeMoveReset` look an id up, so when an id exists in more
         * than one manager, only the first match is moved.
         */
        private final SuggestionProvider<S> allIds = (context, builder) -> {
            TextDisplayManager.getDisplays().keySet().forEach(builder::suggest);
            TimerDisplayManager.getTimers().keySet().forEach(builder::suggest);
            TextureDisplayManager.getTextures().keySet().forEach(builder::suggest);
            return builder.buildFuture();
        };

        /**
         * The quotes stay in the greedy `timerData` text. `parseTimerData` treats a quoted time as
         * the timer's position within the surrounding text.
         */
        private final SuggestionProvider<S> times = values("\"00:00:30\"", "\"00:01:00\"", "\"00:05:00\"",
            "\"00:10:00\"", "\"01:00:00\"");

        /**
         * In `move` these names go to `startMoveWithAnchors` exactly as typed. In `move_reset`
         * they are upper-cased first.
         */
        private final SuggestionProvider<S> moveTypes = values("LINEAR", "SMOOTH", "STEP", "BOUNCE");
        /**
         * A keyword yields both a percentage and an anchor: LEFT becomes 0 with anchor LEFT. A
         * number such as "50" becomes that percentage with anchor NONE.
         */
        private final SuggestionProvider<S> posX = values("LEFT", "CENTER", "RIGHT", "50");
        /**
         * The bottom edge is spelled DOWN. `parsePosValue` maps it to 100, and TOP to 0.
         */
        private final SuggestionProvider<S> posY = values("TOP", "CENTER", "DOWN", "50");

        /**
         * Converted by `AnimationPreset.fromString` in `executeMove` and `executeMoveReset`.
         */
        private final SuggestionProvider<S> animPresets = values(
            "NONE", "SHAKE", "WIGGLE", "PULSE", "X_CYCLE", "Y_CYCLE", "SPIN", "CIRCLE", "FLOAT", "SWING",
            "HEARTBEAT", "BREATHE", "GLITCH", "WAVE", "BOUNCE", "PENDULUM", "VIBRATE", "SWAY");

        /**
         * Filters the preloader's known paths by a case-insensitive prefix match against what has
         * been typed so far. Lower-casing with `Locale.ROOT` keeps the comparison independent of
         * the user's locale.
         */
        private final SuggestionProvider<S> texturePaths = (context, builder) -> {
            String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
            for (String path : TexturePreloader.listTexturePaths()) {
                if (path.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) builder.suggest(path);
            }
            return builder.buildFuture();
        };

        /**
         * These values lie inside the 0 to 2 bounds of the texture `speed` argument.
         */
        private final SuggestionProvider<S> gifSpeeds = values("1.0", "0.5", "1.5", "2.0");
        private final SuggestionProvider<S> opacities = values("1.0", "0.75", "0.5", "0.25");
        private final SuggestionProvider<S> bgScales = values("1.0", "1.5", "2.0");
        /**
         * "fullscreen" can be offered because the texture `scale` argument is a plain string that
         * `executeTexture` parses itself.
         */
        private final SuggestionProvider<S> textureScales = values("1.0", "2.0", "0.5", "fullscreen");
        /**
         * Read with `Boolean.parseBoolean`, so any text other than "true" in any case counts as
         * false.
         */
        private final SuggestionProvider<S> booleans = values("true", "false");

        /**
         * The tree has these subcommands: reload, list, display, remove, timer, counter,
         * stoptimer, resumetimer, move, texture and move_reset. Brigadier runs a command only at
         * nodes that carry `executes`, so for display, timer, counter and texture every argument
         * down to the final greedy text or path is required. Optional trailing arguments are
         * modelled by attaching an executor at several depths, each passing flags that say which
         * arguments exist. Reading an argument that was not typed from the context throws.
         */
        LiteralArgumentBuilder<S> root() {
            // For move, the id, x, y, scale, rotation and moveType arguments are required;
            // animPreset, time and color can then be added, each only after the previous one. For
            // move_reset the id alone works. moveType may then be followed by a time, or by a
            // preset with an optional time. remove takes an optional fade-out of 0 to 100 ticks,
            // which defaults to 0.
            return literal("screentext")
                .then(literal("reload")
                    .executes(ctx -> {
                        // The count of active textures queued for reload is echoed back to the
                        // user.
                        int activeTextures = ScreenTextTextureReloader.reloadActiveTextures();
                        send(ctx,
                            "§aScreenText textures reloaded. §7Active textures queued: §f" + activeTextures);
                        // Every executor in this tree returns 1 whatever happened, including when
                        // no display with the given id exists.
                        return 1;
                    }))
                .then(literal("list").executes(this::executeList))
                .then(positioned("display", this::displayOptions))
                .then(literal("remove")
                    .then(argument("id", StringArgumentType.string())
                        .suggests((context, builder) -> {
                            // Offers the same ids as `allIds`, plus the keyword "all", which
                            // `executeRemove` treats as removing everything.
                            TextDisplayManager.getDisplays().keySet().forEach(builder::suggest);
                            TimerDisplayManager.getTimers().keySet().forEach(builder::suggest);
                            TextureDisplayManager.getTextures().keySet().forEach(builder::suggest);
                            builder.suggest("all");
                            return builder.buildFuture();
                        })
                        .executes(ctx -> executeRemove(ctx, 0))
                        .then(argument("fadeOutTicks", IntegerArgumentType.integer(0, 100))
                            .executes(ctx -> executeRemove(ctx, IntegerArgumentType.getInteger(ctx, "fadeOutTicks"))))))
                .then(positioned("timer", this::timerOptions))
                .then(positioned("counter", this::counterOptions))
                .then(literal("stoptimer")
                    .then(argument("id", StringArgumentType.string())
                        .suggests(timerIds)
                        .executes(ctx -> {
                            // The raw id goes straight to the timer manager, and no feedback is
                            // sent.
                            TimerDisplayManager.stopTimer(StringArgumentType.getString(ctx, "id"));
                            return 1;
                        })))
                .then(literal("resumetimer")
                    .then(argument("id", StringArgumentType.string())
                        .suggests(timerIds)
                        .executes(ctx -> {
                            // Like stoptimer, this sends nothing back; the outcome is visible only
                            // in the timer's own display.
                            TimerDisplayManager.resumeTimer(StringArgumentType.getString(ctx, "id"));
                            return 1;
                        })))
                .then(literal("move")
                    .then(argument("id", StringArgumentType.string())
                        .suggests(allIds)
                        .then(argument("x", StringArgumentType.string())
                            .suggests(posX)
                            .then(argument("y", StringArgumentType.string())
                                .suggests(posY)
                                .then(argument("scale", FloatArgumentType.floatArg(0.01f, 1000.0f))
                                    .then(argument("rotation", FloatArgumentType.floatArg(-360.0f, 360.0f))
                                        .then(argument("moveType", StringArgumentType.string())
                                            .suggests(moveTypes)
                                            .then(argument("animPreset", StringArgumentType.string())
                                                .suggests(animPresets)
                                                .then(argument("time", FloatArgumentType.floatArg(0.1f, 60.0f))
                                                    .then(argument("color", StringArgumentType.string())
                                                        .suggests(moveColors)
                                                        .executes(ctx -> executeMove(ctx, true, true, true)))
                                                    .executes(ctx -> executeMove(ctx, true, true, false)))
                                                .executes(ctx -> executeMove(ctx, true, false, false)))
                                            .executes(ctx -> executeMove(ctx, false, false, false)))))))))
                .then(literal("texture")
                    .then(argument("id", StringArgumentType.string())
                        .then(argument("posX", StringArgumentType.string())
                            .suggests(posX)
                            .then(argument("posY", StringArgumentType.string())
                                .suggests(posY)
                                .then(argument("scale", StringArgumentType.string())
                                    .suggests(textureScales)
                                    .then(argument("rotation", FloatArgumentType.floatArg(-360.0f, 360.0f))
                                        .then(argument("fadeIn", IntegerArgumentType.integer(0, 100))
                                            .then(argument("opacity", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                .suggests(opacities)
                                                .then(argument("animationIn", StringArgumentType.string())
                                                    .suggests(animationsIn)
                                                    .then(argument("animationOut", StringArgumentType.string())
                                                        .suggests(animationsOut)
                                                        .then(argument("speed", FloatArgumentType.floatArg(0.0f, 2.0f))
                                                            .suggests(gifSpeeds)
                                                            .then(argument("gifloop", StringArgumentType.string())
                                                                .suggests(booleans)
                                                                .then(argument("path", StringArgumentType.greedyString())
                                                                    .suggests(texturePaths)
                                                                    .executes(this::executeTexture))))))))))))))
                .then(literal("move_reset")
                    .then(argument("id", StringArgumentType.string())
                        .suggests(allIds)
                        .then(argument("moveType", StringArgumentType.string())
                            .suggests(moveTypes)
                            .then(argument("time", FloatArgumentType.floatArg(0.1f, 60.0f))
                                .executes(ctx -> executeMoveReset(ctx, true, false, true)))
                            .then(argument("animPreset", StringArgumentType.string())
                                .suggests(animPresets)
                                .then(argument("time", FloatArgumentType.floatArg(0.1f, 60.0f))
                                    .executes(ctx -> executeMoveReset(ctx, true, true, true)))
                                .executes(ctx -> executeMoveReset(ctx, true, true, false)))
                            .executes(ctx -> executeMoveReset(ctx, true, false, false)))
                        .executes(ctx -> executeMoveReset(ctx, false, false, false))));
        }

        /**
         * Builds the shared prefix `id posX posY scale rotation` under the given literal. The
         * rotation node is handed to `backgrounds`, which attaches the three background branches.
         * Each of those branches ends in the subtree that `options` builds for its mode.
         */
        private LiteralArgumentBuilder<S> positioned(String name,
                                                     Function<BackgroundMode, ArgumentBuilder<S, ?>> options) {
            return literal(name)
                .then(argument("id", StringArgumentType.string())
                    .then(argument("posX", StringArgumentType.string())
                        .suggests(posX)
                        .then(argument("posY", StringArgumentType.string())
                            .suggests(posY)
                            .then(argument("scale", FloatArgumentType.floatArg(0.01f, 1000.0f))
                                .then(backgrounds(
                                    argument("rotation", FloatArgumentType.floatArg(-360.0f, 360.0f)),
                                    options))))));
        }

        /**
         * The type parameter lets the method return the node's own builder type, so it can sit
         * inside the chain. `options` is applied once per branch, so each branch gets a separate
         * subtree whose executor captures a different `BackgroundMode`. The COLOR and TEXTURE
         * branches both name their scale argument "bgscale", which lets `readBackground` read it
         * under one name.
         */
        private <B extends ArgumentBuilder<S, B>> B backgrounds(B node,
                                                                 Function<BackgroundMode, ArgumentBuilder<S, ?>> options) {
            return node
                .then(literal("enablebackground")
                    .then(argument("backcolor", StringArgumentType.string())
                        .suggests(colors)
                        .then(argument("backopacity", FloatArgumentType.floatArg(0.0f, 1.0f))
                            .then(argument("backstyle", StringArgumentType.string())
                                .suggests(styles)
                                .then(argument("bgscale", FloatArgumentType.floatArg(0.0f, 10.0f))
                                    .suggests(bgScales)
                                    .then(options.apply(BackgroundMode.COLOR)))))))
                .then(literal("disablebackground")
                    .then(options.apply(BackgroundMode.NONE)))
                .then(literal("backgroundtexture")
                    .then(argument("bgpath", TexturePathArgumentType.INSTANCE)
                        .suggests(texturePaths)
                        .then(argument("bgopacity", FloatArgumentType.floatArg(0.0f, 1.0f))
                            .suggests(opacities)
                            .then(argument("bgscale", FloatArgumentType.floatArg(0.0f, 10.0f))
                                .suggests(bgScales)
                                .then(options.apply(BackgroundMode.TEXTURE))))));
        }

        /**
         * A text display needs fade-in ticks, opacity, entry and exit animations, and then greedy
         * text that takes the rest of the line. Only the text node executes.
         */
        private ArgumentBuilder<S, ?> displayOptions(BackgroundMode mode) {
            return argument("fadeIn", IntegerArgumentType.integer(0, 100))
                .then(argument("opacity", FloatArgumentType.floatArg(0.0f, 1.0f))
                    .suggests(opacities)
                    .then(argument("animationIn", StringArgumentType.string())
                        .suggests(animationsIn)
                        .then(argument("animationOut", StringArgumentType.string())
                            .suggests(animationsOut)
                            .then(argument("text", StringArgumentType.greedyString())
                                .executes(ctx -> executeDisplay(ctx, mode))))));
        }

        /**
         * Same as the display options, except that a tick sound comes before the greedy timer
         * data, which `parseTimerData` splits into the surrounding text and the start time.
         */
        private ArgumentBuilder<S, ?> timerOptions(BackgroundMode mode) {
            return argument("fadeIn", IntegerArgumentType.integer(0, 100))
                .then(argument("opacity", FloatArgumentType.floatArg(0.0f, 1.0f))
                    .suggests(opacities)
                    .then(argument("animationIn", StringArgumentType.string())
                        .suggests(animationsIn)
                        .then(argument("animationOut", StringArgumentType.string())
                            .suggests(animationsOut)
                            .then(argument("sound", StringArgumentType.string())
                                .suggests(sounds)
                                .then(argument("timerData", StringArgumentType.greedyString())
                                    .suggests(times)
                                    .executes(ctx -> executeTimer(ctx, mode)))))));
        }

        /**
         * Adds a sound and a decimals flag before the greedy text. The suggested "\"timer\"" token
         * marks where `executeCounter` puts the running value.
         */
        private ArgumentBuilder<S, ?> counterOptions(BackgroundMode mode) {
            return argument("fadeIn", IntegerArgumentType.integer(0, 100))
                .then(argument("opacity", FloatArgumentType.floatArg(0.0f, 1.0f))
                    .suggests(opacities)
                    .then(argument("animationIn", StringArgumentType.string())
                        .suggests(animationsIn)
                        .then(argument("animationOut", StringArgumentType.string())
                            .suggests(animationsOut)
                            .then(argument("sound", StringArgumentType.string())
                                .suggests(sounds)
                                .then(argument("decimals", StringArgumentType.string())
                                    .suggests(booleans)
                                    .then(argument("text", StringArgumentType.greedyString())
                                        .suggests(values("\"timer\""))
                                        .executes(ctx -> executeCounter(ctx, mode))))))));
        }

        /**
         * The message, including any section-sign codes, is wrapped unchanged in a literal
         * component and passed to the feedback consumer with the context's source.
         */
        private void send(CommandContext<S> ctx, String message) {
            this.feedback.accept(ctx.getSource(), Component.literal(message));
        }

        /**
         * Prints a header, then for each manager its count and one line per entry, and finally the
         * total of the three counts. Positions and scale are printed to one decimal place and
         * rotation with none. The anchor is appended only when at least one axis is not NONE, and
         * the preset only when it is not NONE.
         */
        private int executeList(CommandContext<S> ctx) {
            Map<String, TextDisplay> displays = TextDisplayManager.getDisplays();
            Map<String, TimerDisplay> timers = TimerDisplayManager.getTimers();
            Map<String, TextureDisplay> textures = TextureDisplayManager.getTextures();

            send(ctx, "§e\u00e2\u2022\u00e2\u2022 ScreenText List \u00e2\u2022\u00e2\u2022");
            send(ctx, "§7Displays: §f" + displays.size());
            for (TextDisplay d : displays.values()) {
                String info = String.format("  §a%s §7pos: %.1f, %.1f  scale: %.1f  rot: %.0f",
                    d.getId(), d.getPosX(), d.getPosY(), d.getScale(), d.getRotation());
                if (!"NONE".equals(d.getAlignX()) || !"NONE".equals(d.getAlignY())) {
                    info += "  §8anchor: " + d.getAlignX() + "/" + d.getAlignY();
                }
                if (d.getAnimationPreset() != AnimationPreset.NONE) {
                    info += "  §dpreset: " + d.getAnimationPreset().getName();
                }
                send(ctx, info);
            }
            send(ctx, "§7Timers: §f" + timers.size());
            for (TimerDisplay t : timers.values()) {
                // Count-up timers (counters) and countdown timers get different colour codes and
                // markers before their id.
                String type = t.isCountUp() ? "§3\u00e2\u2020\u2018" : "§b\u00e2\u2020\u201c";
                String info = String.format("  %s%s §7pos: %.1f, %.1f  %s",
                    type, t.getId(), t.getPosX(), t.getPosY(), t.getTimeString());
                if (t.isStopped()) info += " §c(paused)";
                // The tick sound is shown unless it equals "none", ignoring case.
                if (!"none".equalsIgnoreCase(t.getTickSound())) info += "  §e\u00e2\u2122\u00aa " + t.getTickSound();
                if (t.isShowDecimals()) info += "  §6.ms";
                if (t.getAnimationPreset() != AnimationPreset.NONE) {
                    info += "  §dpreset: " + t.getAnimationPreset().getName();
                }
                send(ctx, info);
            }
            send(ctx, "§7Textures: §f" + textures.size());
            for (TextureDisplay tex : textures.values()) {
                String info = String.format("  §6%s §7pos: %.1f, %.1f  scale: %.1f  rot: %.0f",
                    tex.getId(), tex.getPosX(), tex.getPosY(), tex.getScale(), tex.getRotation());
                if (!"NONE".equals(tex.getAlignX()) || !"NONE".equals(tex.getAlignY())) {
                    info += "  §8anchor: " + tex.getAlignX() + "/" + tex.getAlignY();
                }
                if (tex.getAnimationPreset() != AnimationPreset.NONE) {
                    info += "  §dpreset: " + tex.getAnimationPreset().getName();
                }
                send(ctx, info);
            }
            send(ctx, "§7Total: §f" + (displays.size() + timers.size() + textures.size()));
            return 1;
        }

        /**
         * A single id is passed to all three managers, because this command does not know which
         * manager holds it. For "all", text displays are removed one by one through their id set,
         * while the timer and texture managers receive the word "all" itself. An entry actually
         * named "all" therefore cannot be removed on its own.
         */
        private int executeRemove(CommandContext<S> ctx, int fadeOutTicks) {
            String id = StringArgumentType.getString(ctx, "id");
            if ("all".equals(id)) {
                TextDisplayManager.getDisplays().keySet().forEach(displayId ->
                    TextDisplayManager.removeDisplay(displayId, fadeOutTicks));
                TimerDisplayManager.removeTimer("all", fadeOutTicks);
                TextureDisplayManager.removeTexture("all", fadeOutTicks);
            } else {
                TextDisplayManager.removeDisplay(id, fadeOutTicks);
                TimerDisplayManager.removeTimer(id, fadeOutTicks);
                TextureDisplayManager.removeTexture(id, fadeOutTicks);
            }
            return 1;
        }

        /**
         * Starts from the defaults in `Background`, so NONE mode returns them untouched. COLOR
         * turns on the colour and reads its four arguments. TEXTURE leaves the colour off,
         * normalises the path and preloads it, in that order, so preloading and the display use
         * the same path string. It must be called only from an executor under the matching branch,
         * because each mode reads argument names that exist only there.
         */
        private Background readBackground(CommandContext<S> ctx, BackgroundMode mode) {
            Background background = new Background();
            switch (mode) {
                case COLOR:
                    background.colorEnabled = true;
                    background.color = parseColor(StringArgumentType.getString(ctx, "backcolor"));
                    background.opacity = FloatArgumentType.getFloat(ctx, "backopacity");
                    background.style = StringArgumentType.getString(ctx, "backstyle").toUpperCase();
                    background.scale = FloatArgumentType.getFloat(ctx, "bgscale");
                    break;
                case TEXTURE:
                    background.texture = TexturePreloader
                        .normalizeTexturePath(StringArgumentType.getString(ctx, "bgpath"));
                    background.opacity = FloatArgumentType.getFloat(ctx, "bgopacity");
                    background.scale = FloatArgumentType.getFloat(ctx, "bgscale");
                    TexturePreloader.preloadTexture(background.texture);
                    break;
                default:
                    break;
            }
            return background;
        }

        /**
         * Each position string is used twice: `parsePosValue` gives the percentage and
         * `parseAlignX`/`parseAlignY` gives the anchor. For example, "RIGHT" gives 100 with anchor
         * RIGHT, while "75" gives 75 with anchor NONE. The text has `&` turned into `§` before
         * `formatDecimals` runs. The background texture, null unless TEXTURE mode was chosen, is
         * set after construction.
         */
        private int executeDisplay(CommandContext<S> ctx, BackgroundMode mode) {
            String id = StringArgumentType.getString(ctx, "id");
            String posXStr = StringArgumentType.getString(ctx, "posX");
            String posYStr = StringArgumentType.getString(ctx, "posY");
            float scale = FloatArgumentType.getFloat(ctx, "scale");
            float rotation = FloatArgumentType.getFloat(ctx, "rotation");
            Background background = readBackground(ctx, mode);
            int fadeInTicks = IntegerArgumentType.getInteger(ctx, "fadeIn");
            float opacity = FloatArgumentType.getFloat(ctx, "opacity");
            AnimationType animationIn = AnimationType.fromString(StringArgumentType.getString(ctx, "animationIn"));
            AnimationType animationOut = AnimationType.fromString(StringArgumentType.getString(ctx, "animationOut"));
            String text = ScreenTextNetworkHandler
                .formatDecimals(parseColors(StringArgumentType.getString(ctx, "text")));

            TextDisplay display = new TextDisplay(id, parsePosValue(posXStr), parsePosValue(posYStr),
                scale, text, fadeInTicks, background.colorEnabled, background.color,
                background.opacity, background.style, 0, animationIn, animationOut, rotation, opacity,
                background.scale);
            display.setAlignX(parseAlignX(posXStr));
            display.setAlignY(parseAlignY(posYStr));
            display.setBackgroundTexture(background.texture);
            TextDisplayManager.addDisplay(display);
            return 1;
        }

        /**
         * The timer constructor receives only whether fade-in ticks are positive, so 1 and 100
         * have the same effect here. The custom text goes through colour and decimal formatting
         * after `parseTimerData` has split it. For example, `Race "00:01:30" left` gives the text
         * "Race %TIMER% left" and a start of 0 h 1 min 30 s.
         */
        private int executeTimer(CommandContext<S> ctx, BackgroundMode mode) {
            String id = StringArgumentType.getString(ctx, "id");
            String posXStr = StringArgumentType.getString(ctx, "posX");
            String posYStr = StringArgumentType.getString(ctx, "posY");
            float scale = FloatArgumentType.getFloat(ctx, "scale");
            float rotation = FloatArgumentType.getFloat(ctx, "rotation");
            Background background = readBackground(ctx, mode);
            int fadeInTicks = IntegerArgumentType.getInteger(ctx, "fadeIn");
            float opacity = FloatArgumentType.getFloat(ctx, "opacity");
            AnimationType animationIn = AnimationType.fromString(StringArgumentType.getString(ctx, "animationIn"));
            AnimationType animationOut = AnimationType.fromString(StringArgumentType.getString(ctx, "animationOut"));
            String sound = StringArgumentType.getString(ctx, "sound");

            TimerData parsed = parseTimerData(StringArgumentType.getString(ctx, "timerData"));
            String customText = ScreenTextNetworkHandler
                .formatDecimals(parseColors(parsed.customText));

            TimerDisplay timer = new TimerDisplay(id, parsePosValue(posXStr), parsePosValue(posYStr),
                scale, fadeInTicks > 0, background.colorEnabled, background.color, background.opacity,
                background.style, parsed.hours, parsed.minutes, parsed.seconds, customText, 0, animationIn,
                animationOut, rotation, opacity, background.scale);
            timer.setAlignX(parseAlignX(posXStr));
            timer.setAlignY(parseAlignY(posYStr));
            timer.setTickSound(sound);
            timer.setBackgroundTexture(background.texture);
            TimerDisplayManager.addTimer(timer);
            return 1;
        }

        /**
         * Builds a count-up timer starting from zero. The quoted "timer" token in the text becomes
         * %TIMER%. If no token is present, %TIMER% is appended with no space added, so `Score:
         * "timer" pts` gives "Score: %TIMER% pts" while `Elapsed` gives "Elapsed%TIMER%". The
         * replacement happens after colour and decimal formatting.
         */
        private int executeCounter(CommandContext<S> ctx, BackgroundMode mode) {
            String id = StringArgumentType.getString(ctx, "id");
            String posXStr = StringArgumentType.getString(ctx, "posX");
            String posYStr = StringArgumentType.getString(ctx, "posY");
            float scale = FloatArgumentType.getFloat(ctx, "scale");
            float rotation = FloatArgumentType.getFloat(ctx, "rotation");
            Background background = readBackground(ctx, mode);
            int fadeInTicks = IntegerArgumentType.getInteger(ctx, "fadeIn");
            float opacity = FloatArgumentType.getFloat(ctx, "opacity");
            AnimationType animationIn = AnimationType.fromString(StringArgumentType.getString(ctx, "animationIn"));
            AnimationType animationOut = AnimationType.fromString(StringArgumentType.getString(ctx, "animationOut"));
            String sound = StringArgumentType.getString(ctx, "sound");
            boolean decimals = Boolean.parseBoolean(StringArgumentType.getString(ctx, "decimals"));
            String text = ScreenTextNetworkHandler
                .formatDecimals(parseColors(StringArgumentType.getString(ctx, "text")));
            text = text.replace("\"timer\"", "%TIMER%");
            if (!text.contains("%TIMER%")) text = text + "%TIMER%";

            TimerDisplay timer = new TimerDisplay(id, parsePosValue(posXStr), parsePosValue(posYStr),
                scale, fadeInTicks > 0, background.colorEnabled, background.color, background.opacity,
                background.style, 0, 0, 0, text, 0, animationIn, animationOut, rotation, opacity,
                background.scale);
            timer.setCountUp(true);
            timer.setShowDecimals(decimals);
            timer.setTickSound(sound);
            timer.setAlignX(parseAlignX(posXStr));
            timer.setAlignY(parseAlignY(posYStr));
            timer.setBackgroundTexture(background.texture);
            TimerDisplayManager.addTimer(timer);
            return 1;
        }

        /**
         * The flags say which optional trailing arguments were typed. The duration defaults to
         * 1200 ms, and a typed time in seconds is multiplied by 1000 and truncated, so 2.5 gives
         * 2500. A colour of "none" leaves the text colour unchanged. The preset is applied only
         * when one was typed. Textures ignore the colour, and nothing happens when no manager
         * knows the id.
         */
        private int executeMove(CommandContext<S> ctx, boolean hasPreset, boolean hasTime, boolean hasColor) {
            String id = StringArgumentType.getString(ctx, "id");
            String xStr = StringArgumentType.getString(ctx, "x");
            String yStr = StringArgumentType.getString(ctx, "y");
            float x = parsePosValue(xStr);
            float y = parsePosValue(yStr);
            String newAlignX = parseAlignX(xStr);
            String newAlignY = parseAlignY(yStr);
            float scale = FloatArgumentType.getFloat(ctx, "scale");
            float rotation = FloatArgumentType.getFloat(ctx, "rotation");
            String moveType = StringArgumentType.getString(ctx, "moveType");

            AnimationPreset preset = AnimationPreset.NONE;
            if (hasPreset) preset = AnimationPreset.fromString(StringArgumentType.getString(ctx, "animPreset"));

            long durationMs = 1200;
            if (hasTime) durationMs = (long) (FloatArgumentType.getFloat(ctx, "time") * 1000);

            Integer moveColor = null;
            boolean applyMoveColor = false;
            if (hasColor) {
                String colorArg = StringArgumentType.getString(ctx, "color");
                if (!"none".equalsIgnoreCase(colorArg)) {
                    moveColor = parseColor(colorArg);
                    applyMoveColor = true;
                }
            }

            TextDisplay display = TextDisplayManager.getDisplay(id);
            if (display != null) {
                display.startMoveWithAnchors(x, y, scale, rotation, moveType, durationMs, newAlignX, newAlignY);
                if (applyMoveColor) display.startTextColorTransition(moveColor, durationMs);
                if (hasPreset) display.setAnimationPreset(preset);
            } else {
                TimerDisplay timer = TimerDisplayManager.getTimer(id);
                if (timer != null) {
                    timer.startMoveWithAnchors(x, y, scale, rotation, moveType, durationMs, newAlignX, newAlignY);
                    if (applyMoveColor) timer.startTextColorTransition(moveColor, durationMs);
                    if (hasPreset) timer.setAnimationPreset(preset);
                } else {
                    TextureDisplay texture = TextureDisplayManager.getTexture(id);
                    if (texture != null) {
                        texture.startMoveWithAnchors(x, y, scale, rotation, moveType, durationMs, newAlignX, newAlignY);
                        if (hasPreset) texture.setAnimationPreset(preset);
                    }
                }
            }
            return 1;
        }

        /**
         * The scale argument is a string. "fullscreen", in any case and ignoring surrounding
         * spaces, sets the fullscreen flag and keeps a scale of 1.0. Any other non-numeric text
         * also falls back to 1.0, and a number is used unclamped, so "3" gives 3.0. The GIF speed
         * and loop flag are passed to the constructor together with the normalised path.
         */
        private int executeTexture(CommandContext<S> ctx) {
            String id = StringArgumentType.getString(ctx, "id");
            String posXStr = StringArgumentType.getString(ctx, "posX");
            String posYStr = StringArgumentType.getString(ctx, "posY");
            String scaleStr = StringArgumentType.getString(ctx, "scale");
            boolean fullscreen = "fullscreen".equalsIgnoreCase(scaleStr.trim());

            float scale = 1.0f;
            if (!fullscreen) {
                try {
                    scale = Float.parseFloat(scaleStr);
                } catch (NumberFormatException ignored) {
                }
            }

            float rotation = FloatArgumentType.getFloat(ctx, "rotation");
            int fadeInTicks = IntegerArgumentType.getInteger(ctx, "fadeIn");
            float opacity = FloatArgumentType.getFloat(ctx, "opacity");
            AnimationType animationIn = AnimationType.fromString(StringArgumentType.getString(ctx, "animationIn"));
            AnimationType animationOut = AnimationType.fromString(StringArgumentType.getString(ctx, "animationOut"));
            float speed = FloatArgumentType.getFloat(ctx, "speed");
            boolean gifLoop = Boolean.parseBoolean(StringArgumentType.getString(ctx, "gifloop"));
            String path = TexturePreloader.normalizeTexturePath(StringArgumentType.getString(ctx, "path"));

            TextureDisplay texture = new TextureDisplay(id, parsePosValue(posXStr), parsePosValue(posYStr),
                scale, rotation, fadeInTicks, animationIn, animationOut, path, speed, gifLoop, opacity,
                fullscreen);
            texture.setAlignX(parseAlignX(posXStr));
            texture.setAlignY(parseAlignY(posYStr));
            TextureDisplayManager.addTexture(texture);
            return 1;
        }

        /**
         * Defaults are the SMOOTH move type and 1000 ms. A typed move type is upper-cased, and a
         * typed time is converted from seconds as in `executeMove`. A null preset means the entry
         * keeps its current preset. The lookup order, text then timer then texture, is the same as
         * in `executeMove`.
         */
        private int executeMoveReset(CommandContext<S> ctx, boolean hasMoveType, boolean hasPreset,
                                     boolean hasTime) {
            String id = StringArgumentType.getString(ctx, "id");
            String moveType = "SMOOTH";
            if (hasMoveType) moveType = StringArgumentType.getString(ctx, "moveType").toUpperCase();

            AnimationPreset preset = null;
            if (hasPreset) preset = AnimationPreset.fromString(StringArgumentType.getString(ctx, "animPreset"));

            long durationMs = 1000;
            if (hasTime) durationMs = (long) (FloatArgumentType.getFloat(ctx, "time") * 1000);

            TextDisplay display = TextDisplayManager.getDisplay(id);
            if (display != null) {
                display.resetToOriginal(moveType, durationMs);
                if (preset != null) display.setAnimationPreset(preset);
            } else {
                TimerDisplay timer = TimerDisplayManager.getTimer(id);
                if (timer != null) {
                    timer.resetToOriginal(moveType, durationMs);
                    if (preset != null) timer.setAnimationPreset(preset);
                } else {
                    TextureDisplay texture = TextureDisplayManager.getTexture(id);
                    if (texture != null) {
                        texture.resetToOriginal(moveType, durationMs);
                        if (preset != null) texture.setAnimationPreset(preset);
                    }
                }
            }
            return 1;
        }
    }

    /**
     * Chosen by the background literal that matched (enablebackground, disablebackground or
     * backgroundtexture) and captured in the executor lambdas by `backgrounds`.
     */
    private enum BackgroundMode {
        COLOR,
        NONE,
        TEXTURE
    }

    /**
     * A mutable holder filled by `readBackground`. Fields that a mode does not set keep these
     * defaults, which is everything in NONE mode.
     */
    private static final class Background {
        boolean colorEnabled;
        int color = 0x000000;
        /**
         * The opacity used when no colour or texture background was given.
         */
        float opacity = 0.8f;
        String style = "SQUARE";
        float scale = 1.0f;
        /**
         * Stays null unless TEXTURE mode was chosen, and null is what `setBackgroundTexture`
         * receives in the other modes.
         */
        String texture;
    }

    /**
     * An immutable result of `parseTimerData`. The custom text may contain %TIMER%, may be empty,
     * or may end with a space.
     */
    private static final class TimerData {
        final String customText;
        final int hours;
        final int minutes;
        final int seconds;

        TimerData(String customText, int hours, int minutes, int seconds) {
            this.customText = customText;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }
    }

    // Reads a quoted path, or an unquoted one up to the next space.
    private static final class TexturePathArgumentType implements ArgumentType<String> {
        /**
         * A stateless single instance shared by every background-texture branch.
         */
        static final TexturePathArgumentType INSTANCE = new TexturePathArgumentType();
        /**
         * Raised when no path characters are found at the cursor.
         */
        private static final SimpleCommandExceptionType EXPECTED_PATH =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a texture path"));
        /**
         * The forms returned by `getExamples`: a namespaced id and an asset-style path.
         */
        private static final Collection<String> EXAMPLES =
            List.of("screentext:textures/background.png", "assets/screentext/textures/background.png");

        @Override
        public String parse(final StringReader reader) throws CommandSyntaxException {
            if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) {
                return reader.readQuotedString();
            }

            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            // An empty read happens when the cursor is already on a space or at the end of input.
            if (reader.getCursor() == start) {
                throw EXPECTED_PATH.createWithContext(reader);
            }
            // The cursor stays on the space, which Brigadier expects to separate this argument
            // from the next.
            return reader.getString().substring(start, reader.getCursor());
        }

        @Override
        public Collection<String> getExamples() {
            return EXAMPLES;
        }
    }

    /**
     * Every `&` becomes `§`, so "&aHi" becomes "§aHi" and a literal ampersand cannot be kept.
     */
    private static String parseColors(String text) {
        return text.replace("&", "§");
    }

    /**
     * Null or empty input gives white. After trimming and upper-casing, a leading '#' or exactly
     * six hex digits selects hex parsing, and anything else is treated as a name. For example,
     * "ff5555" gives 0xFF5555, "#f0a" gives 0xFF00AA, and a bare "F0A" is tried as a name and so
     * gives white.
     */
    private static int parseColor(String colorStr) {
        if (colorStr == null || colorStr.isEmpty()) return 0xFFFFFF;
        String trimmed = colorStr.trim().toUpperCase();

        if (trimmed.startsWith("#") || (trimmed.length() == 6 && isHexString(trimmed))) return parseHexColor(trimmed);
        return parseNamedColor(trimmed);
    }

    /**
     * Accepts only digits and upper-case A to F, which relies on `parseColor` having upper-cased
     * the string first.
     */
    private static boolean isHexString(String str) {
        if (str.length() != 6) return false;
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c) && (c < 'A' || c > 'F')) return false;
        }
        return true;
    }

    /**
     * Several names share a value through aliases. NONE and every unknown name fall back to white.
     */
    private static int parseNamedColor(String colorStr) {
        switch (colorStr) {
            case "BLACK": return 0x000000;
            case "DARK_BLUE": return 0x0000AA;
            case "DARK_GREEN": return 0x00AA00;
            case "DARK_CYAN": case "DARK_AQUA": return 0x00AAAA;
            case "DARK_RED": return 0xAA0000;
            case "PURPLE": case "DARK_PURPLE": return 0xAA00AA;
            case "ORANGE": case "GOLD": return 0xFFAA00;
            case "LIGHT_GRAY": case "GRAY": return 0xAAAAAA;
            case "DARK_GRAY": return 0x555555;
            case "BLUE": return 0x5555FF;
            case "GREEN": case "LIME": return 0x55FF55;
            case "CYAN": case "AQUA": return 0x55FFFF;
            case "RED": return 0xFF5555;
            case "PINK": case "LIGHT_PURPLE": return 0xFF55FF;
            case "YELLOW": return 0xFFFF55;
            case "WHITE": return 0xFFFFFF;
            case "NONE": return 0xFFFFFF;
            default: return 0xFFFFFF;
        }
    }

    /**
     * Strips the '#', expands three digits to six by doubling each one, and returns white for any
     * other length or for non-hex characters such as "#GG0000". The mask keeps the low 24 bits.
     */
    private static int parseHexColor(String colorStr) {
        try {
            String hex = colorStr.startsWith("#") ? colorStr.substring(1) : colorStr;
            if (hex.length() == 3) {
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                    + hex.charAt(2) + hex.charAt(2);
            }
            if (hex.length() != 6) return 0xFFFFFF;
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (Exception e) {
            return 0xFFFFFF;
        }
    }

    /**
     * Keywords are matched ignoring case, and their percentages do not depend on the axis. Numbers
     * are clamped to 0 to 100, so "150" gives 100 and "-5" gives 0. Text that is neither a keyword
     * nor a number gives 50.
     */
    private static float parsePosValue(String str) {
        switch (str.toUpperCase()) {
            case "LEFT": return 0;
            case "RIGHT": return 100;
            case "TOP": return 0;
            case "DOWN": return 100;
            case "CENTER": return 50;
            default:
                try {
                    return Math.max(0, Math.min(100, Float.parseFloat(str)));
                } catch (NumberFormatException e) {
                    return 50;
                }
        }
    }

    /**
     * Only horizontal keywords produce an anchor. TOP, DOWN and numbers all give NONE.
     */
    private static String parseAlignX(String str) {
        switch (str.toUpperCase()) {
            case "LEFT": return "LEFT";
            case "CENTER": return "CENTER";
            case "RIGHT": return "RIGHT";
            default: return "NONE";
        }
    }

    /**
     * Only vertical keywords produce an anchor. LEFT, RIGHT and numbers give NONE.
     */
    private static String parseAlignY(String str) {
        switch (str.toUpperCase()) {
            case "TOP": return "TOP";
            case "CENTER": return "CENTER";
            case "DOWN": return "DOWN";
            default: return "NONE";
        }
    }

    /**
     * Three parts are read as hours, minutes and seconds; two as minutes and seconds; one as
     * seconds. Values are not normalised, so "90" gives 0, 0, 90. More than three parts, or any
     * part that is not an integer (including the single empty part of ""), gives all zeros.
     */
    private static int[] parseTimeString(String timeStr) {
        String[] parts = timeStr.split(":");
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        try {
            if (parts.length == 3) {
                hours = Integer.parseInt(parts[0]);
                minutes = Integer.parseInt(parts[1]);
                seconds = Integer.parseInt(parts[2]);
            } else if (parts.length == 2) {
                minutes = Integer.parseInt(parts[0]);
                seconds = Integer.parseInt(parts[1]);
            } else if (parts.length == 1) {
                seconds = Integer.parseInt(parts[0]);
            }
        } catch (NumberFormatException e) {
            return new int[] { 0, 0, 0 };
        }

        return new int[] { hours, minutes, seconds };
    }

    // A quoted time marks where the timer goes in the text; otherwise the last time-like word is used.
    private static TimerData parseTimerData(String timerInput) {
        String customText = "";
        String timeStr = "00:00:00";

        Pattern quotedTimePattern = Pattern.compile("\"(\\d{1,2}(?::\\d{1,2}){1,2})\"");
        Matcher matcher = quotedTimePattern.matcher(timerInput);

        if (matcher.find()) {
            timeStr = matcher.group(1);
            String before = timerInput.substring(0, matcher.start());
            String after = timerInput.substring(matcher.end());
            customText = (before + "%TIMER%" + after).trim();
        } else {
            String[] parts = timerInput.split(" ");
            for (int i = parts.length - 1; i >= 0; i--) {
                String part = parts[i].replace("\"", "");
                if (isValidTimeFormat(part)) {
                    timeStr = part;
                    if (i > 0) {
                        customText = String.join(" ", java.util.Arrays.copyOf(parts, i)) + " ";
                    }
                    break;
                }
            }
        }

        int[] timeParts = parseTimeString(timeStr);
        return new TimerData(customText, timeParts[0], timeParts[1], timeParts[2]);
    }

    /**
     * Accepts one to three colon-separated integers, including negative or out-of-range values
     * such as "-5" or "99:99". ":" splits into no parts and is rejected, as is "1::2", whose empty
     * middle part fails to parse.
     */
    private static boolean isValidTimeFormat(String str) {
        String[] parts = str.split(":");
        if (parts.length < 1 || parts.length > 3) return false;
        try {
            for (String part : parts) {
                Integer.parseInt(part);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
