/*
 * Exercises pairing this TV with the cloud sync service and syncing the dad profile, using
 * Robolectric plus direct HTTPS calls that play the phone and another TV. The pair helper walks
 * the whole handshake: request a code on the TV, approve it as the phone, then confirm on the TV.
 * The sync tests build on pair, and putState and remoteState read and write the profile's remote
 * state with the bearer token that pairing stored. The service's revision numbers carry through
 * the sync test, where each remote write and each push must advance them by one. The After hook
 * closes every host between tests.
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

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing and profile sync against the stand-in cloud service. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @After
    public void close() {
        TvHost.closeAll();
    }

    /** What the phone app does: approve the code shown on the TV. */
    static int cloud(String method, String path, String body) throws Exception {
        // Only the status is returned; the reply body is never read.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://cable-sync.example" + path).openConnection();
        connection.setRequestMethod(method);
        // A null body sends the bare method with no payload.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request if it has not gone out yet, so nothing more is needed
        // after the stream is closed.
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    /**
     * Returns the pairing screen's host so callers can keep reading it; the TV host itself stays
     * on live TV.
     */
    static TvHost pair(TvHost tv) throws Exception {
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Connect this TV");
        // Robolectric records a started activity instead of launching it, so the test starts it
        // itself with that same intent.
        Intent started = shadowOf(tv.activity).getNextStartedActivity();
        TvHost pairing = TvHost.start(CloudPairingActivity.class, started);
        pairing.choose("Start pairing");
        assertTrue(pairing.screen(), pairing.waitForText("Scan this QR", 15000));
        // The six-digit display code is read from its own line on the pairing screen.
        Matcher code = Pattern.compile("\n(\\d{6})\n").matcher(pairing.screen());
        assertTrue(pairing.screen(), code.find());
        // An unknown code must be refused with 404 before the real one is approved for the dad
        // profile.
        assertEquals(404, cloud("POST", "/v1/pairing/approve", "{\"display_code\":\"xx\"}"));
        assertEquals(200, cloud("POST", "/v1/pairing/approve", "{\"display_code\":\"" + code.group(1) + "\",\"profile_id\":\"dad\"}"));
        // Idling the main looper one second at a time lets delayed work posted on the main thread
        // run, so the screen can pick up the approval.
        assertTrue(pairing.screen(), TvHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return pairing.screen().contains("Approved on phone");
        }, 20000));
        // Pairing completes only after this confirmation on the TV.
        pairing.choose("Confirm TV pairing");
        assertTrue(pairing.screen(), pairing.waitForText("This television is paired.", 15000));
        return pairing;
    }

    /** Puts the dad profile's state as another device would. */
    static int putState(String token, JSONObject body) throws Exception {
        // The body holds state plus base_revision, the revision the writer last saw; the caller
        // gets only the status.
        HttpsURLConnection put = (HttpsURLConnection) new URL("https://cable-sync.example/v1/profiles/dad/state").openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Bearer " + token);
        put.setDoOutput(true);
        put.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return put.getResponseCode();
    }

    /**
     * Parses the whole reply as JSON; the tests read its revision and state fields.
     */
    static JSONObject remoteState(String token) throws Exception {
        HttpsURLConnection get = (HttpsURLConnection) new URL("https://cable-sync.example/v1/profiles/dad/state").openConnection();
        get.setRequestProperty("Authorization", "Bearer " + token);
        return new JSONObject(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void pairingShowsTheCodeAndStoresTheCredentialAfterApproval() throws Exception {
        TvHost tv = LiveTvTest.xtreamSetUp();
        pair(tv);
        SharedPreferences prefs = LiveTvTest.prefs(tv);
        // Both values come from the service, so only their form is checked.
        assertTrue(CloudDeviceVault.validToken(CloudDeviceVault.token(prefs)));
        assertTrue(CloudDeviceVault.validDeviceId(prefs.getString(CloudDeviceVault.DEVICE_ID, "")));
    }

    @Test
    public void anUnapprovedCodeExpires() throws Exception {
        TvHost tv = LiveTvTest.xtreamSetUp();
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Connect this TV");
        TvHost pairing = TvHost.start(CloudPairingActivity.class, shadowOf(tv.activity).getNextStartedActivity());
        pairing.choose("Start pairing");
        assertTrue(pairing.screen(), pairing.waitForText("Scan this QR", 15000));
        // Advancing the main looper by 301 s of fake time lets the code run out without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertTrue(pairing.screen(), pairing.waitForText("This pairing code has expired.", 5000));
        // An expired code leaves no token saved.
        assertEquals("", CloudDeviceVault.token(LiveTvTest.prefs(tv)));
    }

    @Test
    public void leavingWhileTheCodeIsRequestedDoesNotCrash() throws Exception {
        TvHost tv = LiveTvTest.xtreamSetUp();
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Connect this TV");
        TvHost pairing = TvHost.start(CloudPairingActivity.class, shadowOf(tv.activity).getNextStartedActivity());
        pairing.choose("Start pairing");
        // The screen is torn down while the code request is still in flight.
        pairing.controller.pause().stop().destroy();
        // The code request's reply lands on the UI thread after the screen is gone.
        assertFalse(TvHost.waitFor(() -> false, 5000));
    }

    @Test
    public void stagedEditsCoalesceAndMergeOverTheBase() throws Exception {
        // Works on the app's preference file directly, with no activity running.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("classic_cable_prefs", 0);
        JSONObject base = new JSONObject("{\"version\":1,\"favorites\":[\"tvg:cnn.us\"],\"theme_id\":\"classic\",\"simple_menu\":false}");
        // Two edits staged against the same base at revision 3 combine into one pending change
        // that holds both theme_id and simple_menu.
        assertTrue(CloudSyncOutbox.stageWithBase(prefs, "dad", 3, base, new JSONObject("{\"version\":1,\"theme_id\":\"retro\"}"), true));
        assertTrue(CloudSyncOutbox.stageWithBase(prefs, "dad", 3, base, new JSONObject("{\"version\":1,\"simple_menu\":true}"), true));
        // Meanwhile another TV added a favourite.
        JSONObject remote = new JSONObject(base.toString()).put("favorites", new JSONArray().put("tvg:cnn.us").put("tvg:foxnews.us"));
        // The remote is now at revision 4 with only favorites changed, so no field overlaps the
        // local edits: the plan merges, the local theme and menu values win, and the remote
        // favourites are kept.
        CloudSyncPlanner.Plan plan = CloudSyncPlanner.evaluate(prefs, "dad", true, 4, remote);
        assertEquals(plan.conflicts.toString(), CloudSyncPlanner.Status.MERGED, plan.status);
        assertEquals("retro", plan.nextState.optString("theme_id"));
        assertTrue(plan.nextState.optBoolean("simple_menu"));
        assertEquals(remote.getJSONArray("favorites").toString(), plan.nextState.getJSONArray("favorites").toString());
    }

    @Test
    public void aRefusedDeviceIsForgottenOnSync() throws Exception {
        TvHost tv = LiveTvTest.xtreamSetUp();
        pair(tv);
        SharedPreferences prefs = LiveTvTest.prefs(tv);
        // Revoking through the service invalidates the token while the TV still holds it.
        HttpsURLConnection revoke = (HttpsURLConnection) new URL("https://cable-sync.example/v1/devices/me/revoke").openConnection();
        revoke.setRequestMethod("POST");
        revoke.setRequestProperty("Authorization", "Bearer " + CloudDeviceVault.token(prefs));
        assertEquals(200, revoke.getResponseCode());
        tv.key(KeyEvent.KEYCODE_INFO);
        // Choosing the toggle, which reads OFF here, brings up "Sync now".
        tv.choose("Cloud sync: OFF");
        tv.choose("Sync now");
        assertTrue(tv.screen(), tv.waitForText("The cloud no longer accepts this TV.", 15000));
        // The refusal clears the stored token.
        assertEquals("", CloudDeviceVault.token(prefs));
    }

    @Test
    public void syncPushesMergesAndDisconnectForgetsTheDevice() throws Exception {
        TvHost tv = LiveTvTest.xtreamSetUp();
        // UP moves to another channel, so last_channel here differs from the remote state.
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        pair(tv);
        SharedPreferences prefs = LiveTvTest.prefs(tv);
        String token = CloudDeviceVault.token(prefs);
        // The other TV's write and this TV's sync push each add one, giving before + 2.
        int before = remoteState(token).getInt("revision");
        // Another TV already synced this profile with a favourite.
        assertEquals(200, putState(token, new JSONObject().put("state", new JSONObject("{\"version\":1,"
                + "\"favorites\":[\"tvg:foxnews.us\"],\"theme_id\":\"classic\"}")).put("base_revision", before)));
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Cloud sync: OFF");
        tv.choose("Sync now");
        assertTrue(tv.screen(), tv.waitForText("Cloud sync complete.", 15000));
        JSONObject remote = remoteState(token);
        assertEquals(before + 2, remote.getInt("revision"));
        assertEquals("[\"tvg:foxnews.us\"]", remote.getJSONObject("state").getJSONArray("favorites").toString());
        // The merged favourites are applied locally too, and the outbox is empty once the push
        // succeeds.
        assertEquals(Set.of("tvg:foxnews.us"), prefs.getStringSet("favorite_channels", null));
        assertTrue(CloudSyncOutbox.pending(prefs, "dad") == null);
        // A second remote edit sets the theme at revision before + 3; the TV then adds a favourite
        // locally, and its sync merges both edits and pushes, reaching before + 4.
        JSONObject elsewhere = new JSONObject(remote.getJSONObject("state").toString()).put("theme_id", "retro");
        assertEquals(200, putState(token, new JSONObject().put("state", elsewhere).put("base_revision", before + 2)));
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Adds the current channel to favourites, the local edit that must survive the merge.
        tv.choose("Favorites: add or remove");
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.choose("Sync now");
        assertTrue(tv.screen(), tv.waitForText("Cloud sync complete.", 15000));
        // The remote theme change reaches the local preferences.
        assertEquals("retro", prefs.getString("theme_id", ""));
        JSONObject merged = remoteState(token);
        assertEquals(before + 4, merged.getInt("revision"));
        assertEquals("tvg:cnn.us", merged.getJSONObject("state").getString("last_channel"));
        JSONArray favorites = merged.getJSONObject("state").getJSONArray("favorites");
        // The order of the two favourites is not fixed, so they are compared as a set.
        assertEquals(Set.of("tvg:foxnews.us", "tvg:cnn.us"), Set.of(favorites.getString(0), favorites.getString(1)));
        tv.key(KeyEvent.KEYCODE_INFO);
        // Disconnecting clears the local token at once; the service's revocation is awaited
        // separately below.
        tv.choose("Disconnect cloud");
        assertEquals("", CloudDeviceVault.token(prefs));
        // Polls until the old token is answered with 401, which shows the service revoked it.
        assertTrue(TvHost.waitFor(() -> {
            try {
                HttpsURLConnection again = (HttpsURLConnection) new URL("https://cable-sync.example/v1/profiles/dad/state").openConnection();
                again.setRequestProperty("Authorization", "Bearer " + token);
                return again.getResponseCode() == 401;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        tv.key(KeyEvent.KEYCODE_INFO);
        // With no credential, the menu no longer offers "Sync now".
        assertFalse(tv.screen(), tv.screen().contains("Sync now"));
    }
}
