/*
 * Replaces `%stp_…%` tokens in a string with values read on the client at call time. `resolve`
 * scans the text, and `resolveKey` routes each key by prefix. Keys go to timer and display
 * lookups, to `resolveServer` for connection and world values, or to `resolvePlayer`, which hands
 * item and effect keys to their own resolvers. A null from any resolver keeps the original token
 * in the output. The only mutable state is the static speed sample, which `updateSpeed` refreshes
 * whenever a speed key is resolved.
 */
package org.evsario.screentext.client.placeholder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.evsario.screentext.client.display.TextDisplayManager;
import org.evsario.screentext.client.display.TimerDisplay;
import org.evsario.screentext.client.display.TimerDisplayManager;

/**
 * Client-side placeholder resolution for ScreenText display text and timer text.
 *
 * <p>Supports the {@code %stp_*%} token syntax and covers client-local state:
 * time, local player live state, world info as seen by the client, timer
 * countdowns, and display cross-references. Unknown tokens are left as-is.</p>
 */
public final class ClientPlaceholders {
    private ClientPlaceholders() {
    }

    /**
     * Requires at least one letter, digit or underscore after "stp_", so the extracted key is
     * never empty. Tokens containing other characters, such as '-' or '.', are not matched and
     * stay in the text unchanged.
     */
    private static final Pattern TOKEN = Pattern.compile("%stp_[a-zA-Z0-9_]+%");
    /**
     * Formats the system-default local time in 24-hour form, with zero-padded fields.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATETIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Speed sampling (computed client-side from position deltas)
    private static long lastSpeedSampleMs = 0;
    /**
     * Position of the local player at the last accepted sample, used as the baseline for the next
     * delta.
     */
    private static double lastSampleX = 0, lastSampleY = 0, lastSampleZ = 0;
    /**
     * Cached speeds in blocks per second; between samples less than 100 ms apart, the previous
     * values are returned unchanged.
     */
    private static double horizontalSpeed = 0;
    private static double verticalSpeed = 0;

    /** Resolve every {@code %stp_*%} token in the given text. */
    public static String resolve(String text) {
        // Text without any '%' cannot hold a token, so it is returned as-is without running the
        // regex; null and empty input pass straight through.
        if (text == null || text.isEmpty() || text.indexOf('%') < 0) {
            return text;
        }
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String token = m.group();
            // For example, "%stp_player_x%" yields the key "player_x".
            String key = token.substring(5, token.length() - 1); // strip "%stp_" and trailing "%"
            String replacement = resolveKey(key);
            if (replacement == null) {
                // Unknown placeholder: leave the token intact
                m.appendReplacement(sb, Matcher.quoteReplacement(token));
            } else {
                // Quoting makes a '$' or '\' inside a value, such as timer custom text, appear
                // literally instead of being read as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Checks run in order, so "timer_count" must be tested before the "timer_" prefix, or "count"
     * would be looked up as a timer id; "fps" alone yields null when no client instance exists.
     */
    private static String resolveKey(String key) {
        Minecraft client = Minecraft.getInstance();
        if (key.equals("fps")) return client != null ? String.valueOf(client.getFps()) : null;
        switch (key) {
            case "time" -> { return LocalDateTime.now().format(TIME_FMT); }
            case "date" -> { return LocalDateTime.now().format(DATE_FMT); }
            case "datetime" -> { return LocalDateTime.now().format(DATETIME_FMT); }
        }
        if (key.equals("timer_count")) return String.valueOf(TimerDisplayManager.getTimers().size());
        // The timer resolver answers with a fallback even when the timer id is unknown, so these
        // tokens are normally replaced rather than kept.
        if (key.startsWith("timer_")) return resolveTimer(key.substring("timer_".length()));
        if (key.equals("display_count")) return String.valueOf(TextDisplayManager.getDisplays().size());
        if (key.equals("display_list")) return String.join(", ", TextDisplayManager.getDisplays().keySet());
        if (key.startsWith("display_") && key.endsWith("_active")) {
            // Strips both affixes, e.g. "display_hud_main_active" gives the id "hud_main"; the
            // result is "true" only while a display with that id is registered.
            String id = key.substring("display_".length(), key.length() - "_active".length());
            return String.valueOf(TextDisplayManager.getDisplay(id) != null);
        }
        // Server and world info as seen by the client
        if (key.startsWith("server_")) return resolveServer(client, key.substring("server_".length()));
        if (key.startsWith("player_")) return resolvePlayer(client, key.substring("player_".length()));
        return null;
    }

    /**
     * Resolves a timer placeholder. Expects {@code id} or {@code id_suffix},
     * where the suffix picks a specific field; default is the formatted
     * time string.
     */
    private static String resolveTimer(String params) {
        String id = params;
        String suffix = null;
        // The split point must be after index 0, so an id is never empty; e.g. "boss_fight" keeps
        // the whole string as the id because "fight" is not a suffix.
        int lastUnderscore = params.lastIndexOf('_');
        if (lastUnderscore > 0) {
            String possibleSuffix = params.substring(lastUnderscore + 1);
            // "seconds" is itself a suffix, so without the endsWith check "boss_total_seconds"
            // would split into id "boss_total" with suffix "seconds" instead of id "boss" with
            // "total_seconds".
            if (isTimerSuffix(possibleSuffix) && !params.endsWith("_total_seconds")) {
                id = params.substring(0, lastUnderscore);
                suffix = possibleSuffix;
            } else {
                // "total_seconds" is two tokens: total + seconds
                int secondLast = params.lastIndexOf('_', lastUnderscore - 1);
                if (secondLast > 0) {
                    String possibleDoubleSuffix = params.substring(secondLast + 1);
                    if ("total_seconds".equals(possibleDoubleSuffix)) {
                        id = params.substring(0, secondLast);
                        suffix = possibleDoubleSuffix;
                    }
                }
            }
        }
        TimerDisplay timer = TimerDisplayManager.getTimer(id);
        if (suffix == null) {
            // With no suffix, a missing timer renders as "00" rather than leaving the token.
            return timer != null ? timer.getTimeString() : "00";
        }
        // A missing timer still gets neutral values (false, 0 or empty text), so layouts never
        // show a raw token for an expired or removed timer.
        if (timer == null) {
            return switch (suffix) {
                case "active", "finished", "stopped" -> "false";
                case "progress" -> "0";
                case "text" -> "";
                default -> "0";
            };
        }
        return switch (suffix) {
            case "text" -> timer.getCustomText() != null ? timer.getCustomText() : "";
            // Progress is taken as a fraction and truncated to a whole percent, e.g. 0.456 gives
            // "45".
            case "progress" -> String.valueOf((int) (timer.getProgress() * 100));
            // Reaching this point means the timer exists, so "active" is simply true.
            case "active" -> "true";
            case "finished" -> String.valueOf(timer.isFinished());
            case "stopped" -> String.valueOf(timer.isStopped());
            case "hours" -> String.valueOf(timer.getCurrentHours());
            case "minutes" -> String.valueOf(timer.getCurrentMinutes());
            case "seconds" -> String.valueOf(timer.getCurrentSeconds());
            case "total_seconds" -> String.valueOf(timer.getCurrentTotalSeconds());
            default -> null;
        };
    }

    /**
     * "total_seconds" is absent here because it spans two segments and is detected separately in
     * `resolveTimer`.
     */
    private static boolean isTimerSuffix(String s) {
        return switch (s) {
            case "text", "progress", "active", "stopped", "finished", "hours", "minutes", "seconds" -> true;
            default -> false;
        };
    }

    private static String resolveServer(Minecraft client, String param) {
        if (client == null) return null;
        ClientLevel world = client.level;
        return switch (param) {
            case "online" -> {
                ClientPacketListener connection = client.getConnection();
                // Counts the player entries known to the connection; with no connection, the token
                // stays.
                yield connection != null ? String.valueOf(connection.getOnlinePlayers().size()) : null;
            }
            case "weather" -> {
                if (world == null) yield null;
                if (world.isThundering()) yield "Thunder";
                yield world.isRaining() ? "Rain" : "Clear";
            }
            // Whole in-game days elapsed, e.g. clock time 50000 gives day 2.
            case "day" -> world != null ? String.valueOf(world.getDefaultClockTime() / 24000L) : null;
            case "world_time" -> {
                if (world == null) yield null;
                // Maps the 24000-tick day onto a clock where tick 0 is 06:00, e.g. 13500 gives
                // hours (13+6)%24 = 19 and minutes 500*60/1000 = 30, so "19:30"; 18000 wraps to
                // "00:00".
                long time = world.getDefaultClockTime() % 24000L;
                int hours = (int) ((time / 1000 + 6) % 24);
                int minutes = (int) ((time % 1000) * 60 / 1000);
                yield String.format("%02d:%02d", hours, minutes);
            }
            default -> null;
        };
    }

    /**
     * Without a client or local player, for example outside a world, every player key resolves to
     * null and its token stays visible.
     */
    private static String resolvePlayer(Minecraft client, String suffix) {
        if (client == null) return null;
        LocalPlayer player = client.player;
        if (player == null) return null;

        // Multi-level keys are matched first.
        if (suffix.startsWith("item_")) return resolveItem(player, suffix.substring("item_".length()));
        if (suffix.startsWith("effect_")) return resolveEffect(player, suffix.substring("effect_".length()));

        return switch (suffix) {
            // Position
            case "x" -> String.valueOf((int) Math.floor(player.getX()));
            case "y" -> String.valueOf((int) Math.floor(player.getY()));
            case "z" -> String.valueOf((int) Math.floor(player.getZ()));
            case "x_exact" -> String.format("%.2f", player.getX());
            case "y_exact" -> String.format("%.2f", player.getY());
            case "z_exact" -> String.format("%.2f", player.getZ());
            // The dimension is shown as its full namespaced identifier, while the biome below uses
            // only the path, with "unknown" when the biome has no registry key.
            case "world" -> client.level != null ? client.level.dimension().identifier().toString() : null;
            case "biome" -> client.level != null
                ? client.level.getBiome(player.blockPosition()).unwrapKey()
                    .map(k -> k.identifier().getPath()).orElse("unknown")
                : null;
            case "direction" -> direction(player.getYRot());
            // Yaw is wrapped into the -180 to 180 range before formatting, while pitch is shown as
            // read.
            case "yaw" -> String.format("%.1f", net.minecraft.util.Mth.wrapDegrees(player.getYRot()));
            case "pitch" -> String.format("%.1f", player.getXRot());

            // Vitals
            case "health" -> String.valueOf((int) player.getHealth());
            case "maxhealth" -> String.valueOf((int) player.getMaxHealth());
            // The max-health guard avoids dividing by zero; e.g. 15 of 20 health gives 75.
            case "health_percent" -> String.valueOf(player.getMaxHealth() > 0
                ? (int) (player.getHealth() / player.getMaxHealth() * 100) : 0);
            case "food" -> String.valueOf(player.getFoodData().getFoodLevel());
            case "saturation" -> String.format("%.1f", player.getFoodData().getSaturationLevel());
            case "absorption" -> String.format("%.1f", player.getAbsorptionAmount());
            case "level" -> String.valueOf(player.experienceLevel);
            // The progress toward the next level is a fraction, shown as a truncated percent.
            case "xp_progress" -> String.valueOf((int) (player.experienceProgress * 100));
            case "total_xp" -> String.valueOf(player.totalExperience);

            // Equipment / attributes
            case "armor" -> String.valueOf(player.getArmorValue());
            case "armor_toughness" -> String.format("%.1f", armorToughness(player));
            case "attack_speed" -> String.format("%.1f", attackSpeed(player));
            // Ability speeds are shown doubled, with two decimals.
            case "walk_speed" -> String.format("%.2f", player.getAbilities().getWalkingSpeed() * 2.0);
            case "fly_speed" -> String.format("%.2f", player.getAbilities().getFlyingSpeed() * 2.0);

            // Speed (computed from position deltas, throttled to 100ms-1s windows)
            case "speed" -> { updateSpeed(player); yield String.format("%.2f", horizontalSpeed); }
            case "speed_vertical" -> { updateSpeed(player); yield String.format("%.2f", verticalSpeed); }

            // State booleans
            case "is_flying" -> String.valueOf(player.getAbilities().flying);
            case "is_sneaking" -> String.valueOf(player.isShiftKeyDown());
            case "is_sprinting" -> String.valueOf(player.isSprinting());
            case "is_swimming" -> String.valueOf(player.isSwimming());
            case "is_blocking" -> String.valueOf(player.isBlocking());
            case "is_gliding" -> String.valueOf(isGliding(player));
            case "is_sleeping" -> String.valueOf(player.isSleeping());
            case "is_dead" -> String.valueOf(player.isDeadOrDying());
            case "is_on_fire" -> String.valueOf(player.isOnFire());
            case "is_in_water" -> String.valueOf(player.isInWater());
            case "is_on_ground" -> String.valueOf(player.onGround());

            // Mode / connection
            case "gamemode" -> client.gameMode != null && client.gameMode.getPlayerMode() != null
                ? client.gameMode.getPlayerMode().getSerializedName() : null;
            case "ping" -> ping(client, player.getUUID());

            // Air in seconds (Minecraft stores ticks); freeze stays in ticks
            case "air" -> String.valueOf(Math.max(0, player.getAirSupply() / 20));
            case "max_air" -> String.valueOf(player.getMaxAirSupply() / 20);
            case "freeze_ticks" -> String.valueOf(player.getTicksFrozen());

            // Counts
            case "online_survival" -> String.valueOf(countPlayersInGameMode(client, GameType.SURVIVAL));
            case "online_creative" -> String.valueOf(countPlayersInGameMode(client, GameType.CREATIVE));
            case "online_adventure" -> String.valueOf(countPlayersInGameMode(client, GameType.ADVENTURE));
            case "online_spectator" -> String.valueOf(countPlayersInGameMode(client, GameType.SPECTATOR));

            default -> null;
        };
    }

    private static String resolveItem(LocalPlayer player, String param) {
        return switch (param) {
            case "mainhand" -> formatItemName(player.getMainHandItem());
            case "mainhand_id" -> formatItemId(player.getMainHandItem());
            case "mainhand_amount" -> String.valueOf(itemAmount(player.getMainHandItem()));
            case "mainhand_durability" -> formatDurability(player.getMainHandItem());
            case "offhand" -> formatItemName(player.getOffhandItem());
            case "offhand_id" -> formatItemId(player.getOffhandItem());
            case "offhand_amount" -> String.valueOf(itemAmount(player.getOffhandItem()));
            case "offhand_durability" -> formatDurability(player.getOffhandItem());
            case "helmet" -> formatItemName(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD));
            case "helmet_id" -> formatItemId(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD));
            case "chestplate" -> formatItemName(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST));
            case "chestplate_id" -> formatItemId(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST));
            case "leggings" -> formatItemName(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS));
            case "leggings_id" -> formatItemId(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS));
            case "boots" -> formatItemName(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET));
            case "boots_id" -> formatItemId(player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET));
            default -> {
                if (!param.startsWith("slot_")) yield null;
                String rest = param.substring("slot_".length());
                String slotSuffix = null;
                // Peels an optional field suffix off the slot number, e.g. "slot_12_amount" gives
                // slot 12 and "amount"; with no suffix, the item name is returned.
                if (rest.endsWith("_id")) { slotSuffix = "id"; rest = rest.substring(0, rest.length() - 3); }
                else if (rest.endsWith("_amount")) { slotSuffix = "amount"; rest = rest.substring(0, rest.length() - 7); }
                else if (rest.endsWith("_durability")) { slotSuffix = "durability"; rest = rest.substring(0, rest.length() - 11); }
                int slot;
                // A non-numeric slot, such as "slot_x", makes the token stay.
                try { slot = Integer.parseInt(rest); } catch (NumberFormatException e) { yield null; }
                // Only inventory indexes 0 through 40 are accepted; anything else keeps the token
                // rather than querying the inventory.
                if (slot < 0 || slot > 40) yield null;
                ItemStack stack = player.getInventory().getItem(slot);
                if (slotSuffix == null) yield formatItemName(stack);
                yield switch (slotSuffix) {
                    case "id" -> formatItemId(stack);
                    case "amount" -> String.valueOf(itemAmount(stack));
                    default -> formatDurability(stack);
                };
            }
        };
    }

    /**
     * Builds a readable name from the registry path rather than the stack's display name,
     * replacing underscores with spaces and uppercasing the first letter and each letter after a
     * space, e.g. "diamond_sword" becomes "Diamond Sword".
     */
    private static String formatItemName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "Air";
        String name = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().replace('_', ' ');
        StringBuilder sb = new StringBuilder();
        boolean nextUpper = true;
        for (char c : name.toCharArray()) {
            sb.append(nextUpper ? Character.toUpperCase(c) : c);
            nextUpper = (c == ' ');
        }
        return sb.toString();
    }

    /**
     * Returns the registry path without its namespace, with the first custom model data value
     * appended after a colon, e.g. "stick:1001".
     */
    private static String formatItemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "air";
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        String customModelData = customModelData(stack);
        return customModelData != null ? id + ":" + customModelData : id;
    }

    private static int itemAmount(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : stack.getCount();
    }

    /**
     * Shows remaining uses over the maximum, e.g. max damage 250 with damage value 10 gives
     * "240/250"; empty or non-damageable stacks give "N/A".
     */
    private static String formatDurability(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) return "N/A";
        return (stack.getMaxDamage() - stack.getDamageValue()) + "/" + stack.getMaxDamage();
    }

    private static String customModelData(ItemStack stack) {
        net.minecraft.world.item.component.CustomModelData component =
            stack.get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA);
        if (component == null || component.floats().isEmpty()) return null;
        // Unboxes the first float and truncates it toward zero, so 1001.9 gives "1001".
        return String.valueOf((int) (float) component.floats().get(0));
    }

    /**
     * Handles "list" and "count" over all active effects; any other key is an effect name with an
     * optional _active, _level or _duration suffix, matched against registry paths.
     */
    private static String resolveEffect(LocalPlayer player, String param) {
        if ("list".equals(param)) {
            List<String> names = new ArrayList<>();
            for (MobEffectInstance effect : player.getActiveEffects()) {
                names.add(effectName(effect));
            }
            return String.join(", ", names);
        }
        if ("count".equals(param)) {
            return String.valueOf(player.getActiveEffects().size());
        }

        String name;
        String suffix;
        if (param.endsWith("_active")) {
            name = param.substring(0, param.length() - "_active".length());
            suffix = "active";
        } else if (param.endsWith("_level")) {
            name = param.substring(0, param.length() - "_level".length());
            suffix = "level";
        } else if (param.endsWith("_duration")) {
            name = param.substring(0, param.length() - "_duration".length());
            suffix = "duration";
        } else {
            name = param;
            suffix = "name";
        }
        // Lowercasing lets "Speed_level" match the lowercase registry path "speed"; the first
        // active effect with that path is used.
        name = name.toLowerCase(Locale.ROOT);

        MobEffectInstance effect = null;
        for (MobEffectInstance candidate : player.getActiveEffects()) {
            if (effectName(candidate).equals(name)) {
                effect = candidate;
                break;
            }
        }
        return switch (suffix) {
            case "active" -> String.valueOf(effect != null);
            // Amplifier is zero-based, so amplifier 1 is shown as level 2; an inactive effect
            // gives "0".
            case "level" -> effect != null ? String.valueOf(effect.getAmplifier() + 1) : "0";
            // Duration ticks are converted to whole seconds, and negative values are clamped to 0.
            case "duration" -> effect != null ? String.valueOf(Math.max(0, effect.getDuration() / 20)) : "0";
            // A bare name echoes the lowercased name when active and the empty string otherwise.
            default -> effect != null ? name : "";
        };
    }

    /**
     * Uses the effect's registry path without namespace, or "unknown" when the effect holder has
     * no key.
     */
    private static String effectName(MobEffectInstance effect) {
        return effect.getEffect().unwrapKey().map(k -> k.identifier().getPath()).orElse("unknown");
    }

    private static double armorToughness(LocalPlayer player) {
        return player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
    }

    private static double attackSpeed(LocalPlayer player) {
        return player.getAttributeValue(Attributes.ATTACK_SPEED);
    }

    private static boolean isGliding(LocalPlayer player) {
        return player.isFallFlying();
    }

    /**
     * Speed is estimated from the change in position between calls, not from velocity, so it only
     * updates while a speed token is being resolved; e.g. 0.5 blocks of horizontal movement over
     * 200 ms gives 2.5 blocks per second.
     */
    private static void updateSpeed(LocalPlayer player) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastSpeedSampleMs;
        if (elapsed < 100) return; // throttle: recompute at most ~10Hz
        // The very first call sees elapsed time measured from 0, so it always takes this branch
        // and only seeds the baseline.
        if (elapsed > 1000) {
            // Stale baseline (first sample, or > 1s gap): reset baseline and read 0
            horizontalSpeed = 0;
            verticalSpeed = 0;
        } else {
            double seconds = elapsed / 1000.0;
            double dx = player.getX() - lastSampleX;
            double dz = player.getZ() - lastSampleZ;
            horizontalSpeed = Math.sqrt(dx * dx + dz * dz) / seconds;
            // Vertical speed keeps its sign, so it is negative while falling.
            verticalSpeed = (player.getY() - lastSampleY) / seconds;
        }
        // The baseline moves in both branches, so the next sample measures from this call.
        lastSpeedSampleMs = now;
        lastSampleX = player.getX();
        lastSampleY = player.getY();
        lastSampleZ = player.getZ();
    }

    private static int countPlayersInGameMode(Minecraft client, GameType mode) {
        ClientPacketListener connection = client.getConnection();
        if (connection == null) return 0;
        int count = 0;
        for (PlayerInfo entry : connection.getOnlinePlayers()) {
            if (entry.getGameMode() == mode) count++;
        }
        return count;
    }

    private static String direction(float yaw) {
        // The double modulo maps negative yaw into 0 to 360, e.g. -90 gives 270; each compass
        // point covers a 45° sector centred on it, so 0 is "S", 90 is "W", 180 is "N" and 270 is
        // "E".
        float normalized = ((yaw % 360) + 360) % 360;
        if (normalized >= 337.5f || normalized < 22.5f) return "S";
        if (normalized < 67.5f) return "SW";
        if (normalized < 112.5f) return "W";
        if (normalized < 157.5f) return "NW";
        if (normalized < 202.5f) return "N";
        if (normalized < 247.5f) return "NE";
        if (normalized < 292.5f) return "E";
        return "SE";
    }

    /**
     * Reads the latency from the local player's entry in the connection's player list; a missing
     * connection, UUID or entry, or any exception, yields "0" instead of keeping the token.
     */
    private static String ping(Minecraft client, UUID uuid) {
        try {
            ClientPacketListener connection = client.getConnection();
            if (connection == null || uuid == null) return "0";
            PlayerInfo entry = connection.getPlayerInfo(uuid);
            return entry == null ? "0" : String.valueOf(entry.getLatency());
        } catch (Exception e) {
            return "0";
        }
    }
}
