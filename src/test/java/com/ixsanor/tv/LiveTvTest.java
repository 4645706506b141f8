/*
 * Launches the app through TvHost under Robolectric against the provider at TvHost.PROVIDER. It
 * covers first-run setup by Xtream account or M3U URL, the starting channel, surfing and the
 * previous channel, the guide with favourites, and the exit prompt. The main menu tests reuse
 * xtreamSetUp and prefs, so a change to the setup flow or the preferences file name breaks both.
 * Tuning results are checked mostly through last_channel and related preference values.
 */
package com.ixsanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Provider setup, live TV, the guide and exit through the launcher, against the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    @After
    public void close() {
        TvHost.closeAll();
    }

    /**
     * Completes Xtream setup from the first-run screen and returns once the lineup has loaded.
     */
    static TvHost xtreamSetUp() {
        TvHost tv = TvHost.launch();
        assertTrue(tv.screen(), tv.screen().contains("Set up your TV provider"));
        tv.choose("Xtream Codes account");
        tv.fill("Server", TvHost.PROVIDER);
        tv.fill("User name", "tvuser");
        tv.fill("Password", "tvpass");
        // The XMLTV guide URL carries the same user name and password as the account.
        tv.fill("XMLTV", TvHost.PROVIDER + "/xmltv.php?username=tvuser&password=tvpass");
        tv.choose("SAVE");
        assertTrue(tv.screen(), tv.waitForText("channels loaded", 15000));
        return tv;
    }

    static SharedPreferences prefs(TvHost tv) {
        return tv.activity.getSharedPreferences("classic_cable_prefs", 0);
    }

    @Test
    public void xtreamSetupLoadsTheLineupAndStartsOnFoxNews() {
        TvHost tv = xtreamSetUp();
        // After setup the first channel shown is Fox News at 101, and its identity becomes the
        // last channel.
        assertTrue(tv.screen(), tv.screen().contains("CH 101\nUS: Fox News Channel FHD"));
        assertEquals("tvg:foxnews.us", prefs(tv).getString("last_channel", ""));
        // Loading also caches the playlist in the app's files directory.
        assertTrue(new java.io.File(tv.activity.getFilesDir(), "playlist_cache.m3u").isFile());
    }

    @Test
    public void setupShowsWhyItCannotSave() {
        TvHost tv = TvHost.launch();
        tv.choose("Xtream Codes account");
        tv.choose("SAVE");
        // SAVE on an empty form is refused with a message naming the missing server.
        assertTrue(tv.screen(), tv.screen().contains("Enter the server address."));
        tv.fill("Server", TvHost.PROVIDER);
        tv.fill("User name", "tvuser");
        tv.fill("Password", "wrong");
        tv.choose("SAVE");
        // Wrong credentials are reported only after the provider answers, hence the wait.
        assertTrue(tv.screen(), tv.waitForText("rejected this user name or password", 15000));
        tv.choose("CANCEL");
        tv.choose("M3U playlist URL");
        // A playlist URL with a scheme other than http or https is refused.
        tv.fill("Playlist URL", "ftp://provider.example/list.m3u");
        tv.choose("SAVE");
        assertTrue(tv.screen(), tv.screen().contains("must start with http:// or https://"));
    }

    @Test
    public void m3uPlaylistSurfsAndGoesBackToThePreviousChannel() {
        TvHost tv = TvHost.launch();
        tv.choose("M3U playlist URL");
        tv.fill("Playlist URL", TvHost.PROVIDER + "/get.php?username=tvuser&password=tvpass&type=m3u_plus");
        tv.choose("SAVE");
        assertTrue(tv.screen(), tv.waitForText("channels loaded", 15000));
        prefs(tv).edit().putBoolean("retro_surf_enabled", false).commit();
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        // UP moves from 101 to 102 CNN, which shows no program details.
        assertTrue(tv.screen(), tv.screen().contains("102  CNN HD\nProgram details unavailable"));
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        String below = prefs(tv).getString("last_channel", "");
        // Two DOWNs pass back through Fox News to a channel below it, which is neither Fox nor
        // CNN.
        assertFalse(below, below.equals("tvg:foxnews.us") || below.equals("tvg:cnn.us"));
        // LEFT returns to the channel before, Fox News, and MEDIA_PREVIOUS swaps back to the one
        // below.
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("tvg:foxnews.us", prefs(tv).getString("last_channel", ""));
        tv.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(below, prefs(tv).getString("last_channel", ""));
        // The recent list holds each channel once, newest first, even though Fox News was tuned
        // three times.
        assertEquals(java.util.Arrays.asList(below, "tvg:foxnews.us", "tvg:cnn.us"),
                RecentlyWatched.decode(prefs(tv).getString("recent_channels", "")));
    }

    @Test
    public void aRestartPlaysFoxNewsFirstOrElseTheLastChannel() {
        TvHost first = xtreamSetUp();
        // UP to CNN makes CNN the last channel before the first host is destroyed.
        first.key(KeyEvent.KEYCODE_DPAD_UP);
        first.controller.pause().stop().destroy();
        TvHost again = TvHost.launch();
        // The restart still opens Fox News, so the Fox News startup option beats the stored last
        // channel.
        assertTrue(again.screen(), again.waitForText("CH 101\nUS: Fox News Channel FHD", 15000));
        // With that option off and CNN stored, the third launch opens CNN.
        prefs(again).edit().putBoolean("startup_fox_news", false).putString("last_channel", "tvg:cnn.us").commit();
        again.controller.pause().stop().destroy();
        TvHost third = TvHost.launch();
        assertTrue(third.screen(), third.waitForText("CH 102\nCNN HD", 15000));
    }

    @Test
    public void guideMovesShiftsWatchesAndHoldingOkTogglesAFavorite() {
        TvHost tv = xtreamSetUp();
        GuideView guide = findGuide(tv);
        // CENTER opens the guide, with '>' marking the current channel.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(android.view.View.VISIBLE, guide.getVisibility());
        assertTrue(tv.screen(), tv.waitForText("> 101  US: Fox News Channel FHD  ", 5000));
        // Then waits until program details replace the placeholder.
        assertTrue(tv.screen(), tv.waitFor(() -> !tv.screen().contains("Program details unavailable"), 5000));
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN selects CNN; RIGHT and LEFT shift the time and back without changing the row.
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(tv.screen(), tv.screen().contains("> 102  CNN HD"));
        // Holding OK stars the row and stores CNN's identity in favorite_channels; a second hold
        // removes it.
        tv.holdOk();
        assertTrue(tv.screen(), tv.screen().contains("> 102  CNN HD \u2605"));
        assertTrue(prefs(tv).getStringSet("favorite_channels", null).contains("tvg:cnn.us"));
        tv.holdOk();
        assertFalse(prefs(tv).getStringSet("favorite_channels", null).contains("tvg:cnn.us"));
        // CENTER on the selected row tunes CNN and closes the guide.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(android.view.View.GONE, guide.getVisibility());
        assertEquals("tvg:cnn.us", prefs(tv).getString("last_channel", ""));
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Reopened, the guide closes with BACK and the activity stays open.
        tv.key(KeyEvent.KEYCODE_BACK);
        assertEquals(android.view.View.GONE, guide.getVisibility());
        assertFalse(tv.activity.isFinishing());
    }

    static GuideView findGuide(TvHost tv) {
        // Only the direct children of the content view's first child are searched, so the guide
        // must sit at that level.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) tv.activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof GuideView) return (GuideView) root.getChildAt(i);
        throw new AssertionError("no guide");
    }

    @Test
    public void backThreeTimesAsksToExit() {
        TvHost tv = xtreamSetUp();
        // The first BACK starts a countdown of two more. The third asks to exit, NO keeps the app
        // open, and three more BACKs with YES finish it.
        tv.key(KeyEvent.KEYCODE_BACK);
        assertTrue(tv.screen(), tv.screen().contains("Press BACK 2 more times to exit."));
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.choose("NO");
        assertFalse(tv.activity.isFinishing());
        for (int i = 0; i < 3; i++) tv.key(KeyEvent.KEYCODE_BACK);
        tv.choose("YES");
        assertTrue(tv.activity.isFinishing());
    }
}
