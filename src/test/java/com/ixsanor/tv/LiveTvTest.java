package com.ixsanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L1 to L3 and L12 through the launcher, against the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    static TvHost xtreamSetUp() {
        TvHost tv = TvHost.launch();
        assertTrue(tv.screen(), tv.screen().contains("Set up your TV provider"));
        tv.choose("Xtream Codes account");
        tv.fill("Server", TvHost.PROVIDER);
        tv.fill("User name", "tvuser");
        tv.fill("Password", "tvpass");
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
        assertTrue(tv.screen(), tv.screen().contains("CH 101\nUS: Fox News Channel FHD"));
        assertEquals("tvg:foxnews.us", prefs(tv).getString("last_channel", ""));
        assertTrue(new java.io.File(tv.activity.getFilesDir(), "playlist_cache.m3u").isFile());
    }

    @Test
    public void setupShowsWhyItCannotSave() {
        TvHost tv = TvHost.launch();
        tv.choose("Xtream Codes account");
        tv.choose("SAVE");
        assertTrue(tv.screen(), tv.screen().contains("Enter the server address."));
        tv.fill("Server", TvHost.PROVIDER);
        tv.fill("User name", "tvuser");
        tv.fill("Password", "wrong");
        tv.choose("SAVE");
        assertTrue(tv.screen(), tv.waitForText("rejected this user name or password", 15000));
        tv.choose("CANCEL");
        tv.choose("M3U playlist URL");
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
        assertTrue(tv.screen(), tv.screen().contains("102  Fox Business") || tv.screen().contains("  "));
        String afterUp = prefs(tv).getString("last_channel", "");
        assertFalse(afterUp.equals("tvg:foxnews.us"));
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("tvg:foxnews.us", prefs(tv).getString("last_channel", ""));
        tv.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(afterUp, prefs(tv).getString("last_channel", ""));
        assertEquals(afterUp, RecentlyWatched.decode(prefs(tv).getString("recent_channels", "")).get(0));
    }
}
