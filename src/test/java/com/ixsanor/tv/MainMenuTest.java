/*
 * Exercises the main menu, opened with DPAD_RIGHT, on a lineup loaded by LiveTvTest.xtreamSetUp.
 * It covers lineup switching, favourites, the custom My Cable lineup, recent channels, search,
 * number entry, roulette, the sleep timer, profiles, theme, remote help, the simple menu and
 * opening a library section. Outcomes are read from screen text and from last_channel and other
 * values through LiveTvTest.prefs. The expected identities and channel numbers come from the
 * provider's fixed lineup.
 */
package com.ixsanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu's entries (RIGHT), from the lineups to the simple menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @After
    public void close() {
        TvHost.closeAll();
    }

    private static void menu(TvHost tv, String... choices) {
        // Each call opens the menu afresh, then picks the given labels in order; with no labels it
        // only opens the menu.
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        for (String choice : choices) tv.choose(choice);
    }

    private static String last(TvHost tv) {
        return LiveTvTest.prefs(tv).getString("last_channel", "");
    }

    @Test
    public void lineupsSwitchAndAreRemembered() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        menu(tv, "Lineups & Categories");
        String screen = tv.screen();
        // My Cable Lineup is checked and starred as the current lineup, and the cowboy lineup
        // follows it; English, All, Other and the provider groups come after.
        assertTrue(screen, screen.contains("- \u2713 \u2605 My Cable Lineup\n- \uD83E\uDD20 Cowboys, Westerns & Country Life"));
        assertTrue(screen, screen.contains("- English Channels\n- All Channels\n- Other Languages\n- US| News"));
        // Picking Rodeo stores the smart lineup key and tunes its first channel, cowboy.us; UP
        // then moves within that lineup to rodeo.us.
        tv.choose("Rodeo, Horses");
        assertEquals(SmartLineup.RODEO, LiveTvTest.prefs(tv).getString("live_category", ""));
        assertEquals("tvg:cowboy.us", last(tv));
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("tvg:rodeo.us", last(tv));
        // Switching to the Latino group tunes its first channel.
        menu(tv, "Lineups & Categories", "Latino");
        assertEquals("tvg:univision.es", last(tv));
    }

    @Test
    public void favoritesFromTheMenuMakeTheFavoritesLineup() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        // Adds CNN, then goes DOWN to Fox News and adds it, so both are favourites.
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        menu(tv, "Favorites: add or remove");
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        menu(tv, "Favorites: add or remove");
        menu(tv, "Lineups & Categories", "Favorites");
        // The Favorites lineup's guide lists both with stars and nothing else, such as ESPN.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen(), tv.screen().contains("> 101  US: Fox News Channel FHD \u2605"));
        assertTrue(tv.screen(), tv.screen().contains("  102  CNN HD \u2605"));
        assertFalse(tv.screen(), tv.screen().contains("ESPN"));
    }

    @Test
    public void myCableLineupPutsFirstMovesAndHides() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        // DOWN from the first channel wraps to the lineup's end, and that channel's identity is
        // kept.
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        String wrapped = last(tv);
        menu(tv, "My Cable Lineup", "Put this channel first");
        // Once the wrapped channel is first, UP reaches Fox News, now second.
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("tvg:foxnews.us", last(tv));
        // Moving Fox News up puts it ahead again, so UP reaches the wrapped channel.
        menu(tv, "My Cable Lineup", "Move this channel up");
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(wrapped, last(tv));
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Hiding Fox News drops it from the guide and records its identity in the hidden list of
        // my_cable_custom.
        menu(tv, "My Cable Lineup", "Hide this channel");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(tv.screen(), tv.screen().contains("US: Fox News Channel FHD  "));
        assertTrue(LiveTvTest.prefs(tv).getString("my_cable_custom", "").contains("\"hidden\":[\"tvg:foxnews.us\"]"));
    }

    @Test
    public void recentSearchNumberAndRouletteTuneChannels() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        // After UP to CNN, the recent list shows two channels, newest first.
        menu(tv, "Recent Channels");
        assertTrue(tv.screen(), tv.screen().contains("- 102  CNN HD\n- 101  US: Fox News Channel FHD"));
        tv.choose("101  US: Fox News");
        assertEquals("tvg:foxnews.us", last(tv));
        menu(tv, "Search Channels");
        tv.type("espn");
        tv.choose("OK");
        assertTrue(tv.screen(), tv.screen().contains("- 201  ESPN HD\n- 5  ESPN HD BACKUP"));
        // Choosing the BACKUP feed at 5 stores tvg:espn.us as the last channel.
        tv.choose("ESPN HD BACKUP");
        assertEquals("tvg:espn.us", last(tv));
        // An empty search only prompts for a name.
        menu(tv, "Search Channels", "OK");
        assertTrue(tv.screen(), tv.screen().contains("Type a channel name to search."));
        menu(tv, "Go to Channel Number");
        // 516 tunes the CMT channel; 999 is reported as not in the lineup.
        tv.type("516");
        tv.choose("OK");
        assertEquals("tvg:cmt.us", last(tv));
        menu(tv, "Go to Channel Number");
        tv.type("999");
        tv.choose("OK");
        assertTrue(tv.screen(), tv.screen().contains("Channel 999 is not in this lineup."));
        menu(tv, "Western Roulette");
        // Roulette may pick any of the three western channels, so the pattern allows each one.
        assertTrue(last(tv), last(tv).matches("tvg:(cowboy|westerns|rodeo)\\.us"));
    }

    @Test
    public void sleepTimerStopsPlaybackAndLeavesTheAppOpen() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        menu(tv, "Sleep Timer", "15 minutes");
        assertTrue(tv.screen(), tv.screen().contains("Sleep timer set \u2022 15 minutes"));
        // Advancing virtual time past 15 minutes fires the timer. The activity stays open and the
        // timer ends inactive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 * 60 + 5));
        assertTrue(tv.screen(), tv.screen().contains("Sleep timer finished"));
        assertFalse(tv.activity.isFinishing());
        assertFalse(SleepTimerPolicy.active());
        // Changing channel clears the triggered flag.
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(SleepTimerPolicy.wasTriggered());
    }

    @Test
    public void profilesSwitchCreateRenameAndRefuseToDeleteDad() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        // CNN is tuned under Dad before the new profile is made.
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        menu(tv, "Profiles", "Create profile");
        tv.type("Kids");
        tv.choose("OK");
        menu(tv, "Profiles", "Kids", "Rename");
        tv.type("Cartoons");
        tv.choose("OK");
        menu(tv, "Profiles", "Cartoons", "Change avatar", "\u2b50");
        menu(tv, "Profiles", "Cartoons", "Switch to this profile");
        assertTrue(tv.screen(), tv.screen().contains("Now watching as Cartoons"));
        // The new profile starts on Fox News, not on Dad's CNN, and switching back to Dad restores
        // CNN.
        assertEquals("tvg:foxnews.us", last(tv));
        menu(tv, "Profiles");
        assertTrue(tv.screen(), tv.screen().contains("- \u2b50  Cartoons  (watching)"));
        tv.choose("Dad");
        tv.choose("Switch to this profile");
        assertEquals("tvg:cnn.us", last(tv));
        menu(tv, "Profiles", "Dad", "Delete");
        // Dad's profile cannot be deleted; Cartoons can.
        assertTrue(tv.screen(), tv.screen().contains("can't be deleted"));
        menu(tv, "Profiles", "Cartoons", "Delete");
        assertTrue(tv.screen(), tv.screen().contains("Deleted profile Cartoons"));
    }

    @Test
    public void themeHelpSimpleMenuAndLibrarySections() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        menu(tv, "Appearance / Theme", "Retro Console");
        SharedPreferences prefs = LiveTvTest.prefs(tv);
        assertEquals("retro", prefs.getString("theme_id", ""));
        menu(tv, "Remote Help");
        String help = tv.screen();
        // Each help entry's first and second strings must appear on consecutive lines.
        for (String[] entry : TvRemoteHelp.ENTRIES) assertTrue(help, help.contains(entry[0] + "\n" + entry[1]));
        tv.choose("OK");
        // With simple_menu on, the menu shows exactly these entries in this order.
        prefs.edit().putBoolean("simple_menu", true).commit();
        menu(tv);
        assertTrue(tv.screen(), tv.screen().contains("- TV Guide\n- Lineups & Categories\n- Favorites: add or remove this channel\n"
                + "- Recent Channels\n- Movies & Shows\n- Sleep Timer\n- Remote Help\n- Admin Settings\n- Exit"));
        tv.choose("Movies & Shows");
        tv.choose("Movie & TV Watchlist");
        // Robolectric records the intent instead of launching it, so the test can read the target
        // class and section 4.
        Intent started = shadowOf(tv.activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("section", 0));
    }
}
