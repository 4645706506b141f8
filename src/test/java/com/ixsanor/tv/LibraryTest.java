/*
 * Drives the on-demand library activity under Robolectric against the provider at TvHost.PROVIDER.
 * It covers browsing and sorting movies, series episodes, resume points, watchlist and watched
 * marks, new titles, ratings, subtitles, stream failure, the sleep timer and theme change. Before
 * each test the timer is turned off and Xtream credentials are written to preferences; after each
 * test every host is closed. Playback time moves forward by idling the main looper in watch.
 * Results are read back from screen text, the player and the preferences the activity writes.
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
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The on-demand library, opened as the main menu opens it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private SharedPreferences prefs;

    @Before
    public void provider() {
        // The sleep timer is process-wide, and the test process outlives each test's app.
        SleepTimerPolicy.setMinutes(0, 0L);
        // This is the same preferences file name that the live TV tests read through the activity.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("classic_cable_prefs", 0);
        // commit rather than apply, so the credentials are written before the activity is created.
        prefs.edit().putBoolean("xtream_mode", true).putString("xtream_host", TvHost.PROVIDER)
                .putString("xtream_user", "tvuser").putString("xtream_pass", "tvpass").commit();
    }

    /**
     * Section constants come from MediaLibraryApi; section 0 opens a page that offers Movies,
     * Sleep Timer and Change Appearance.
     */
    static TvHost open(int section) {
        return TvHost.start(LibraryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class).putExtra("section", section));
    }

    /** Lets the title play until its position has moved on by the given time, or it stops. */
    static void watch(TvHost tv, int seconds) {
        // The target is relative to the current position, so a resumed title still needs the full
        // extra time.
        long target = tv.player().getCurrentPosition() + seconds * 1000L;
        TvHost.waitFor(() -> {
            // Each poll advances the paused main looper by 50 ms of virtual time, so the player
            // can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // An error or the end of the media stops the wait early, so failing or short titles do
            // not hold it for the full 30 s.
            return tv.player().getCurrentPosition() >= target || tv.player().getPlayerError() != null
                    || tv.player().getPlaybackState() == androidx.media3.common.Player.STATE_ENDED;
        }, 30000);
    }

    @After
    public void close() {
        // Closing every host keeps one test's activities and players from running into the next.
        TvHost.closeAll();
    }

    /**
     * Scans every key for Dad's saved position under the profile progress prefix, matching the
     * title key at the end. Returns -1 when none is stored.
     */
    private long progress(String key) {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // The cast expects the position to be stored as a Long.
            if (entry.getKey().startsWith("profiles_v1_progress_dad_") && entry.getKey().endsWith(key)) return (Long) entry.getValue();
        }
        return -1;
    }

    private static TvHost details(int section, String category, String title) {
        return details(open(section), category, title);
    }

    private static TvHost details(TvHost tv, String category, String title) {
        // Each wait comes before its choice because the lists fill from network calls. The Play
        // button marks the details page.
        assertTrue(tv.screen(), tv.waitForText(category, 15000));
        tv.choose(category);
        assertTrue(tv.screen(), tv.waitForText(title, 15000));
        tv.choose(title);
        assertTrue(tv.screen(), tv.waitForText("\u25B6  Play", 15000));
        return tv;
    }

    @Test
    public void moviesBrowseSortDetailsPlayAndResume() {
        TvHost tv = open(MediaLibraryApi.MOVIES);
        assertTrue(tv.screen(), tv.waitForText("Westerns", 15000));
        tv.choose("Westerns");
        // Westerns holds two titles, and the default sort puts Dust and Thunder above The Long
        // Ride.
        assertTrue(tv.screen(), tv.waitForText("2 titles", 15000));
        assertTrue(tv.screen(), tv.screen().indexOf("Dust and Thunder") < tv.screen().indexOf("The Long Ride"));
        // Switching to provider order reverses the two and labels the sort.
        tv.choose("Sort:");
        tv.choose("Original provider order");
        assertTrue(tv.screen(), tv.screen().contains("Provider order")
                && tv.screen().indexOf("Dust and Thunder") > tv.screen().indexOf("The Long Ride"));
        tv.choose("The Long Ride");
        assertTrue(tv.screen(), tv.waitForText("The story of The Long Ride.", 15000));
        tv.choose("Play movie");
        // 50 s of play followed by BACK must leave at least 30 s saved under the movie_201 key.
        watch(tv, 50);
        tv.key(KeyEvent.KEYCODE_BACK);
        assertTrue(String.valueOf(progress("movie_201")), progress("movie_201") >= 30_000L);
        tv.choose("Play movie");
        // With progress saved, Play offers a resume choice, and taking it starts at 30 s or later.
        assertTrue(tv.screen(), tv.screen().contains("RESUME from "));
        tv.choose("RESUME");
        assertTrue(tv.player().getCurrentPosition() >= 30_000L);
    }

    @Test
    public void seriesSeasonsAndEpisodesPlay() {
        TvHost tv = open(MediaLibraryApi.SERIES);
        assertTrue(tv.screen(), tv.waitForText("Classic TV", 15000));
        tv.choose("Classic TV");
        assertTrue(tv.screen(), tv.waitForText("Frontier Marshal", 15000));
        tv.choose("Frontier Marshal");
        assertTrue(tv.screen(), tv.waitForText("Browse seasons", 15000));
        tv.choose("Browse seasons");
        assertTrue(tv.screen(), tv.waitForText("Season 2", 15000));
        tv.choose("Season 2");
        // An episode row shows its number and title joined by a bullet.
        assertTrue(tv.screen(), tv.waitForText("Episode 1  \u2022  Homecoming", 15000));
        tv.choose("Homecoming");
        watch(tv, 3);
        assertTrue(tv.screen(), tv.screen().contains("Homecoming"));
        // Playing an episode records episode_3021 in the recent list.
        assertTrue(prefs.getString("vod_recent", ""), prefs.getString("vod_recent", "").contains("episode_3021"));
    }

    @Test
    public void continueWatchingWatchlistAndWatchedMarks() {
        TvHost tv = details(MediaLibraryApi.MOVIES, "Drama", "City of Glass");
        // The watchlist save and the watched mark each show up later, in their own section and in
        // vod_watched.
        tv.choose("Save to Watchlist");
        tv.choose("Mark as Watched");
        tv.choose("Play movie");
        watch(tv, 35);
        tv.key(KeyEvent.KEYCODE_BACK);
        // A second host reads the same preferences, so Continue Watching lists the title played
        // for 35 s.
        TvHost again = open(MediaLibraryApi.CONTINUE);
        assertTrue(again.screen(), again.waitForText("City of Glass", 15000));
        TvHost list = open(MediaLibraryApi.WATCHLIST);
        assertTrue(list.screen(), list.waitForText("City of Glass", 15000));
        assertTrue(prefs.getString("vod_watched", ""), prefs.getString("vod_watched", "").contains("movie_203"));
        TvHost ends = details(MediaLibraryApi.MOVIES, "Westerns", "Dust and Thunder");
        ends.choose("Play movie");
        // Polling watch inside waitFor lets Dust and Thunder play to its end. Finishing marks
        // movie_202 watched with no manual mark.
        assertTrue(ends.screen(), TvHost.waitFor(() -> {
            watch(ends, 1);
            return ends.screen().contains("Finished \u2713 Watched.");
        }, 20000));
        assertTrue(prefs.getString("vod_watched", ""), prefs.getString("vod_watched", "").contains("movie_202"));
    }

    @Test
    public void newSinceYourLastVisitShowsATitleAddedBetweenVisits() throws Exception {
        TvHost first = open(MediaLibraryApi.MOVIES);
        assertTrue(first.screen(), first.waitForText("Drama", 15000));
        first.choose("Drama");
        assertTrue(first.screen(), first.waitForText("City of Glass", 15000));
        // The nanoTime suffix gives a title name that was not in the catalogue before.
        String added = "Film " + System.nanoTime();
        // POSTs to the provider's add-movie endpoint, so the catalogue changes between the first
        // and second visits.
        java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL(TvHost.PROVIDER + "/stub/add-movie?name="
                + java.net.URLEncoder.encode(added, "UTF-8")).openConnection();
        call.setRequestMethod("POST");
        assertEquals(200, call.getResponseCode());
        // Destroying the first host ends that visit before the second one opens.
        first.controller.pause().stop().destroy();
        TvHost second = open(MediaLibraryApi.MOVIES);
        assertTrue(second.screen(), second.waitForText("Drama", 15000));
        second.choose("Drama");
        assertTrue(second.screen(), second.waitForText(added, 15000));
        TvHost third = open(MediaLibraryApi.NEW);
        assertTrue(third.screen(), third.waitForText(added, 15000));
        // The New section lists the added title but not City of Glass, which was already there on
        // the first visit.
        assertFalse(third.screen(), third.screen().contains("City of Glass"));
    }

    @Test
    public void rottenTomatoesNeedsAValidOmdbKey() {
        prefs.edit().putString("omdb_api_key", "wrongkey99").commit();
        TvHost wrong = details(MediaLibraryApi.MOVIES, "Westerns", "The Long Ride");
        // With a rejected key, two seconds of player time let the rating lookup fail.
        watch(wrong, 2);
        assertTrue(wrong.screen(), wrong.screen().contains("Rotten Tomatoes: not available"));
        prefs.edit().putString("omdb_api_key", "stubomdbkey1").commit();
        TvHost right = details(MediaLibraryApi.MOVIES, "Westerns", "The Long Ride");
        assertTrue(right.screen(), right.waitForText("Rotten Tomatoes: 76%", 15000));
    }

    @Test
    public void englishSubtitlesAreFoundAppliedAndShifted() {
        // An API key plus the auto captions switch make subtitles load when play starts.
        prefs.edit().putString("opensubtitles_api_key", "stubOpenSubtitlesKey0123456789ab")
                .putBoolean("auto_external_captions", true).commit();
        TvHost tv = details(MediaLibraryApi.MOVIES, "Westerns", "The Long Ride");
        tv.choose("Play movie");
        // DOWN brings up a panel. If it does not yet list the second alternative, CLOSE dismisses
        // it and the poll repeats.
        assertTrue(tv.screen(), TvHost.waitFor(() -> {
            watch(tv, 1);
            tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
            if (tv.screen().contains("- English alternative 2 \u2022 BluRay")) return true;
            tv.choose("CLOSE");
            return false;
        }, 30000));
        // The first alternative is listed too, and the media item carries exactly one subtitle
        // configuration.
        assertTrue(tv.screen(), tv.screen().contains("- English alternative 1 \u2022 WEB-DL\n"));
        assertEquals(1, tv.player().getCurrentMediaItem().localConfiguration.subtitleConfigurations.size());
        // A half-second later shift shows +0.5 s, in the same format as SrtOffset.display(500).
        tv.choose("0.5 seconds LATER");
        assertTrue(tv.screen(), tv.screen().contains("Subtitle timing: +0.5 s"));
    }

    @Test
    public void aFailingStreamRetriesTwiceThenSaysSo() {
        TvHost tv = details(MediaLibraryApi.MOVIES, "Drama", "The Lost Reel");
        tv.choose("Play movie");
        // The Lost Reel is expected to fail; the poll waits for the stopped message that comes
        // after the retries.
        assertTrue(tv.screen(), TvHost.waitFor(() -> {
            watch(tv, 1);
            return tv.screen().contains("This title stopped playing");
        }, 30000));
    }

    @Test
    public void sleepTimerStopsATitle() {
        TvHost movie = open(0);
        // Arms a 15 minute timer from the library's first page, then opens a movie from there.
        movie.choose("Sleep Timer");
        movie.choose("15 minutes");
        movie.choose("Movies");
        details(movie, "Westerns", "The Long Ride");
        // The page's details refresh lands first, as it would long before a real timer ran out.
        assertTrue(movie.screen(), movie.waitForText("The story of The Long Ride.", 15000));
        movie.choose("Play movie");
        // Advances 15 min 5 s of virtual time, just past the deadline, with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 * 60 + 5));
        assertTrue(movie.screen(), movie.screen().contains("Sleep timer finished \u2022 Video stopped."));
    }

    @Test
    public void aThemeChangeRedrawsHome() {
        TvHost tv = open(0);
        tv.choose("Change Appearance");
        tv.choose("Retro Console");
        // The theme label updates in place and theme_id is saved, and the activity does not finish
        // to apply it.
        assertTrue(tv.screen(), tv.screen().contains("Change Appearance / Theme  \u2022  Retro Console"));
        assertEquals("retro", prefs.getString("theme_id", ""));
        assertFalse(tv.activity.isFinishing());
    }
}
