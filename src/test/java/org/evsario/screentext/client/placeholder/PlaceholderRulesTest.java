/*
 * Checks how ClientPlaceholders.resolve expands %stp_…% tokens from timers, the local player, the
 * connection's tab list and the level. The tests write directly into the game's player, connection
 * and level fields. After each test, reset() restores the player, its health, x and food, empties
 * the tab list and replaces the level.
 */
package org.evsario.screentext.client.placeholder;

import static org.evsario.screentext.client.placeholder.ClientPlaceholders.resolve;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;

import org.evsario.screentext.TestGame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlaceholderRulesTest {
    private final Minecraft mc = Minecraft.getInstance();
    private LocalPlayer player;

    @BeforeEach
    void fresh() throws Exception {
        TestGame.fresh();
        // Kept here because one test sets mc.player to null.
        player = mc.player;
    }

    @AfterEach
    void reset() {
        mc.player = player;
        player.health = 20;
        player.x = 0;
        player.foodData.foodLevel = 20;
        mc.getConnection().players.clear();
        mc.level = new ClientLevel();
    }

    /** Timer keys: suffixes after an id that holds underscores; a missing timer gives neutral values. */
    @Test
    void timerSuffixes() throws Exception {
        // The id contains an underscore, so the suffixes must be found after it; stopping the
        // timer fixes 01:30, which splits into 0 hours, 1 minute and 30 seconds.
        TestGame.run("/screentext timer my_t 50 50 1 0 disablebackground 0 1 none none none Go \"01:30\"");
        TestGame.run("/screentext stoptimer my_t");
        assertEquals("01:30 0 1 30 true true Go %TIMER%",
            resolve("%stp_timer_my_t% %stp_timer_my_t_hours% %stp_timer_my_t_minutes% %stp_timer_my_t_seconds% "
                + "%stp_timer_my_t_active% %stp_timer_my_t_stopped% %stp_timer_my_t_text%"));
        assertEquals("90", resolve("%stp_timer_my_t_total_seconds%"), "total_seconds is one two-word suffix");
        // With no timer named gone, the results are 00, false and 0; count is 1 because my_t is
        // the only timer.
        assertEquals("00 false 0 1", resolve("%stp_timer_gone% %stp_timer_gone_active% %stp_timer_gone_progress% %stp_timer_count%"),
            "an unknown timer renders neutral values, never the raw token");
    }

    /** Player keys read the local player, the level and the tab list. */
    @Test
    void playerKeys() {
        player.health = 15;
        // x of -1.5 is shown as -2; health 15 of 20 gives 75, and %% keeps a literal percent sign.
        player.x = -1.5;
        player.foodData.foodLevel = 7;
        mc.getConnection().players.put(player.uuid, new PlayerInfo(GameType.CREATIVE, 42));
        assertEquals("15/20 75% -2 7 minecraft:overworld plains 42 1",
            resolve("%stp_player_health%/%stp_player_maxhealth% %stp_player_health_percent%% %stp_player_x% "
                + "%stp_player_food% %stp_player_world% %stp_player_biome% %stp_player_ping% %stp_player_online_creative%"));
    }

    /** Server keys: players online, weather, day and clock time (tick 0 is 06:00). */
    @Test
    void serverKeys() {
        mc.getConnection().players.put(player.uuid, new PlayerInfo(GameType.SURVIVAL, 0));
        mc.level.raining = true;
        // 61,500 ticks is two whole 24,000-tick days plus 13,500 ticks, and 13.5 hours after 06:00
        // is 19:30.
        mc.level.clockTime = 61_500;
        assertEquals("1 Rain 2 19:30", resolve("%stp_server_online% %stp_server_weather% %stp_server_day% %stp_server_world_time%"));
        mc.level.thundering = true;
        assertEquals("Thunder", resolve("%stp_server_weather%"), "thunder is checked before rain");
    }

    /** Unknown keys, bad characters and player keys without a player are left in place. */
    @Test
    void unknownTokensLeftInPlace() {
        // Unknown keys, the '-' in a key, a lone % and $1 must all come back unchanged.
        String text = "%stp_nope% %stp_player_nope% %stp_server_nope% %stp_a-b% 100% $1";
        assertEquals(text, resolve(text));
        mc.player = null;
        assertEquals("%stp_player_x%", resolve("%stp_player_x%"), "no local player, e.g. on the title screen");
    }
}
