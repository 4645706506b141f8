/*
 * Drives the TV activity under Robolectric with key presses, typed text and dialog choices. It
 * checks that the INFO admin menu is gated by a PIN, and that a changed setting lands both in the
 * flat preferences and in the active profile's saved JSON. It also checks that a channel reload
 * and the test video both return to the same live channel, and that an offered update ends in an
 * install request. Each test gets its host from the TvHost and LiveTvTest helpers, and the After
 * hook closes every host so no activity carries over into the next test.
 */
package com.ixsanor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Admin Settings behind the PIN and software updates against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdminAndUpdateTest {
    @After
    public void close() {
        TvHost.closeAll();
    }

    @Test
    public void adminSettingsAreBehindThePinAndSaveForTheProfile() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        SharedPreferences prefs = LiveTvTest.prefs(tv);
        // With no PIN set yet, INFO offers "Set admin PIN"; once one is saved, the later INFO
        // presses ask for it before showing the menu.
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Set admin PIN");
        tv.type("4321");
        tv.choose("OK");
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.type("1111");
        tv.choose("OK");
        // A wrong PIN shows a message and closes the prompt without opening the menu, so the
        // dialog is null afterwards.
        assertTrue(tv.screen(), tv.screen().contains("Wrong PIN.") && tv.dialog() == null);
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.type("4321");
        tv.choose("OK");
        // The label shows the current value, ON, and choosing it flips the stored flag to false.
        tv.choose("Start on Fox News: ON");
        assertFalse(prefs.getBoolean("startup_fox_news", true));
        // The same change must also appear in the dad profile's saved JSON, not only in the flat
        // preference.
        assertTrue(prefs.getString("profiles_v1_state_dad", ""), prefs.getString("profiles_v1_state_dad", "").contains("\"startup_fox_news\":false"));
        tv.choose("OMDb API key");
        tv.type("stubomdbkey1");
        tv.choose("OK");
        assertEquals("stubomdbkey1", prefs.getString("omdb_api_key", ""));
        // After the key dialog the menu is gone, so it is reopened with the PIN.
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.type("4321");
        tv.choose("OK");
        tv.choose("Guide status");
        // The guide report must count 9 XMLTV channels and give the number of lineup channels with
        // a current programme out of the same 9.
        assertTrue(tv.screen(), tv.screen().matches("(?s).*XMLTV channels: 9\n.*Lineup channels with a programme now: \\d+ of 9.*"));
    }

    @Test
    public void reloadKeepsTheChannelAndTestVideoReturnsToLiveTv() {
        TvHost tv = LiveTvTest.xtreamSetUp();
        // UP leaves the startup channel, so the reload check below shows that the channel reached
        // is the one kept.
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Reload channels");
        // The reload finishes in the background; waitForText polls for up to 15 s for the
        // confirmation.
        assertTrue(tv.screen(), tv.waitForText("Channels reloaded", 15000));
        assertEquals("tvg:cnn.us", LiveTvTest.prefs(tv).getString("last_channel", ""));
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Test video");
        assertTrue(tv.screen(), tv.screen().contains("Test video \u2022 BACK returns to live TV."));
        tv.key(KeyEvent.KEYCODE_BACK);
        assertTrue(tv.screen(), tv.screen().contains("CH 102\nCNN HD"));
        // No leftover BACK prompt may remain on the live screen.
        assertFalse(tv.screen(), tv.screen().contains("Press BACK"));
    }

    @Test
    public void aNewerVersionDownloadsVerifiesAndReachesTheInstaller() {
        // A plain launch with no setup still checks for updates and is offered version 1.1.
        TvHost tv = TvHost.launch();
        assertTrue(tv.screen(), tv.waitForText("Update 1.1 available", 15000));
        tv.choose("CLOSE");
        // Grants the package-install permission so the download path can go on to start the
        // installer.
        shadowOf(tv.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.choose("Check for Software Updates");
        tv.choose("DOWNLOAD & INSTALL");
        // Download and verification run off the main thread, so the test waits up to 20 s for a
        // started activity.
        assertTrue(TvHost.waitFor(() -> shadowOf(tv.activity).peekNextStartedActivity() != null, 20000));
        Intent installer = shadowOf(tv.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The package must be handed over as a content URI from the app's own updates authority,
        // typed as an Android package archive.
        assertEquals("com.ixsanor.tv.updates", installer.getData().getAuthority());
    }
}
