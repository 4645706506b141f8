/*
 * The launcher: live television. It loads the provider's lineup (an M3U playlist or an Xtream
 * account, cached as an M3U file), prepares the lineups with PreparedChannels, and plays the tuned
 * channel full screen in an ExoPlayer. UP/DOWN change channel, OK opens the guide, RIGHT opens the
 * main menu, INFO opens Admin Settings and BACK three times asks to exit. Network work runs on one
 * worker thread and its results are posted back to the UI thread. Settings live in the same
 * preference file as the on-demand library; the profile keys are captured with TvProfiles.
 */
package com.ixsanor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements GuideView.Source, so the guide draws from lineupChannels, highlighted and epg, which
 * this activity owns.
 */
public class MainActivity extends Activity implements GuideView.Source {
    /**
     * An OK press held this long inside the guide toggles the favourite instead of tuning to the
     * channel.
     */
    private static final long HOLD_MS = 800L;
    /** Per profile: the revision and state of the last cloud sync, the base of the next merge. */
    private static final String CLOUD_BASE = "cloud_v1_base_";

    /**
     * The preference file is shared with the on-demand library; per-profile keys are copied into
     * the active profile by tvProfiles.captureActive() after each change.
     */
    private SharedPreferences prefs;
    private TvProfiles tvProfiles;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * There is one worker thread, so cache reads, downloads, guide loads and cloud syncs run one
     * at a time in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Counts BACK presses on live TV to decide when to ask about exiting.
     */
    private final LiveTvExitPolicy exitPolicy = new LiveTvExitPolicy();
    /**
     * Used only to pick a channel for the roulette entry.
     */
    private final Random random = new Random();
    private UpdateManager updates;

    private FrameLayout root;
    private PlayerView playerView;
    private ExoPlayer player;
    private GuideView guide;
    private TextView banner;
    private TextView notice;
    private TextView status;

    /** The whole playlist; every index below is a position in it. */
    private List<Channel> full = Collections.emptyList();
    /**
     * Maps each Channel object of the current playlist to its position, so displayNumber and
     * goToNumber can turn a channel back into an index. It is rebuilt whenever the playlist is
     * replaced.
     */
    private final Map<Channel, Integer> fullIndex = new IdentityHashMap<>();
    /**
     * Stays null until the first playlist is applied; ready() guards the menus that need it.
     */
    private PreparedChannels prepared;
    /**
     * Favourites, recents and My Cable, resolved to playlist indices for the active profile.
     */
    private ProfileChannelIndex profileIndex;
    /** The lineup being surfed, as full-playlist indices. */
    private List<Integer> lineup = Collections.emptyList();
    /**
     * Holds the same positions as lineup; the guide draws this list row by row.
     */
    private List<Channel> lineupChannels = Collections.emptyList();
    /**
     * Replaced as a whole each time an XMLTV guide loads, never edited in place, apart from
     * short-guide additions.
     */
    private EpgRepository epg = new EpgRepository();
    /**
     * Identities whose short guide has already been requested, so each channel is asked for at
     * most once until a new XMLTV guide arrives.
     */
    private final Set<String> shortGuideTried = new HashSet<>();

    /**
     * A playlist index, or -1 while nothing is tuned.
     */
    private int playing = -1;
    private int previousPlaying = -1;
    /**
     * A position in lineup, not a playlist index.
     */
    private int highlighted = 0;
    /**
     * The URL last handed to the player. It is cleared when the sleep timer stops playback, so
     * that URL comparisons no longer match the stopped stream.
     */
    private String activeUrl = "";
    /** A Fox News channel found in the cached playlist and playing before the lineup is ready. */
    private Channel quickFox;
    private boolean testMode = false;
    private boolean setupVisible = false;
    /**
     * Set once a long press has toggled the favourite, so the release that follows does nothing
     * more.
     */
    private boolean okHeld = false;
    /** Whether the OK press began in the guide; the release of the OK that opened it is ignored. */
    private boolean okInGuide = false;
    /**
     * Checked by work posted back from the worker thread, which can arrive after onDestroy.
     */
    private boolean destroyed = false;

    private final Runnable hideBanner = () -> banner.setVisibility(View.GONE);
    private final Runnable hideNotice = () -> notice.setVisibility(View.GONE);
    /**
     * Polls the sleep timer every four seconds while it runs. On expiry it stops the player and
     * releases the keep-screen-on hold so the TV can sleep.
     */
    private final Runnable sleepCheck = new Runnable() {
        @Override public void run() {
            if (SleepTimerPolicy.consumeExpired(SystemClock.elapsedRealtime())) {
                player.stop();
                activeUrl = "";
                playerView.setKeepScreenOn(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showNotice("Sleep timer finished \u2022 TV stopped. Press OK or UP to watch again.");
                return;
            }
            // The loop re-posts itself only while the timer is active, so a cancelled timer ends
            // the polling.
            if (SleepTimerPolicy.active()) handler.postDelayed(this, 4000L);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // MODE_PRIVATE keeps the file to this app; the same name is used for every setting and
        // profile key.
        prefs = getSharedPreferences("classic_cable_prefs", MODE_PRIVATE);
        tvProfiles = new TvProfiles(prefs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky mode hides the status and navigation bars; they come back only briefly
        // on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        buildUi();
        // The player is built after buildUi() because playerView must exist before the player is
        // attached to it.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // Only the error code name is shown, and the notice says whether the test video or
                // a channel failed.
                showNotice((testMode ? "Test video" : "This channel") + " could not play ("
                        + error.getErrorCodeName() + "). Try another channel.");
            }
        });
        // Update results reach the screen through showNotice.
        updates = new UpdateManager(this, this::showNotice);
        if (!hasProvider()) {
            // Without a saved provider nothing is loaded; the setup chooser comes first.
            showProviderSetup(true);
        } else {
            // The quick-play scan is queued before the lineup load on the single worker, so the
            // cache is scanned first and can start playback while the full lineup is prepared.
            startQuickFox();
            loadLineup(false);
            loadGuide();
        }
        updates.check(false);
        // This pass is not user-initiated, so a notice appears only if a merged state gets
        // applied.
        if (cloudSyncOn()) runCloudSync(false);
    }

    @Override protected void onStart() {
        super.onStart();
        // A timer that ran out while away stops playback here, before anything resumes.
        handler.removeCallbacks(sleepCheck);
        sleepCheck.run();
        // The player resumes only when the resume policy allows it and the sleep timer has not
        // stopped playback, so an expired timer keeps the TV silent.
        if (TvResumePolicy.shouldResume(setupVisible, player.getMediaItemCount() > 0, playing,
                quickFox != null, testMode) && !SleepTimerPolicy.wasTriggered()) {
            player.play();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override protected void onStop() {
        handler.removeCallbacks(sleepCheck);
        // pause(), not stop(), keeps the prepared media so onStart can simply play again.
        player.pause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Set first, so results still posted from the worker are dropped rather than touching
        // released views or the player.
        destroyed = true;
        // A null token removes every pending callback, including the hide timers and the sleep
        // check.
        handler.removeCallbacksAndMessages(null);
        updates.shutdown();
        // Interrupts whatever the worker is running and discards queued tasks.
        io.shutdownNow();
        player.release();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- screen

    private CableTheme theme() {
        // Any unknown saved id falls back to the first theme through CableTheme.of.
        return CableTheme.of(prefs.getString("theme_id", "classic"));
    }

    private void buildUi() {
        // Views are stacked in the order they are added: the video at the bottom, then the guide,
        // banner, status and notice on top.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        setContentView(root);
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        // -1 is MATCH_PARENT and -2, used below, is WRAP_CONTENT.
        root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));

        guide = new GuideView(this, this);
        guide.setVisibility(View.GONE);
        root.addView(guide, new FrameLayout.LayoutParams(-1, -1));

        banner = text("", 22, true);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        bp.setMargins(dp(36), dp(28), dp(36), 0);
        root.addView(banner, bp);
        banner.setVisibility(View.GONE);

        status = text("", 24, true);
        status.setGravity(Gravity.CENTER);
        root.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        status.setVisibility(View.GONE);

        notice = text("", 19, false);
        notice.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        np.setMargins(dp(16), 0, dp(16), dp(36));
        root.addView(notice, np);
        notice.setVisibility(View.GONE);
        // Runs last, because it styles the banner, status and notice views created above.
        applyTheme();
    }

    private void applyTheme() {
        CableTheme theme = theme();
        guide.setTheme(theme);
        for (TextView view : new TextView[]{banner, status, notice}) {
            GradientDrawable shape = new GradientDrawable();
            // Keeps the drawer colour's RGB and sets alpha to 0xeb (235 of 255); a drawer of
            // 0xFF0E294C becomes 0xEB0E294C.
            shape.setColor((theme.drawer & 0x00ffffff) | 0xeb000000);
            shape.setStroke(dp(1), theme.outline);
            shape.setCornerRadius(dp(8));
            view.setBackground(shape);
            view.setTextColor(theme.heading);
        }
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        return view;
    }

    private int dp(int value) {
        // Converts to pixels and rounds; at a density of 2.0, dp(36) is 72 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showNotice(String message) {
        notice.setText(message);
        notice.setVisibility(View.VISIBLE);
        // Removing the pending hide first means each notice stays a full six seconds after the
        // latest call.
        handler.removeCallbacks(hideNotice);
        handler.postDelayed(hideNotice, 6000L);
    }

    private void showStatus(String message) {
        status.setText(message);
        // An empty message hides the status panel rather than showing an empty box.
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private AlertDialog.Builder dialog(String title) {
        return new AlertDialog.Builder(this).setTitle(title);
    }

    private void info(String title, String message) {
        dialog(title).setMessage(message).setPositiveButton("OK", (d, w) -> {}).show();
    }

    /** A dialog with one text field; the answer is handed on trimmed. */
    private void askText(String title, String message, String initial, int inputType,
                         Consumer<String> done) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setText(initial);
        AlertDialog shown = dialog(title).setMessage(message).setView(field)
                .setPositiveButton("OK", (d, w) -> done.accept(field.getText().toString().trim()))
                .setNegativeButton("CANCEL", (d, w) -> {})
                .show();
        field.requestFocus();
        // The dialog's window exists once show() has returned, so the keyboard can be requested to
        // open with it.
        shown.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void choose(String title, Map<String, Runnable> entries) {
        // Labels follow the map's iteration order, and callers pass a LinkedHashMap so the menu
        // keeps insertion order. A repeated label replaces the earlier entry.
        String[] labels = entries.keySet().toArray(new String[0]);
        dialog(title).setItems(labels, (d, which) -> entries.get(labels[which]).run())
                .setNegativeButton("CLOSE", (d, w) -> {})
                .show();
    }

    // ---------------------------------------------------------------- provider

    private boolean xtream() {
        return prefs.getBoolean("xtream_mode", false);
    }

    private boolean hasProvider() {
        return xtream() ? !prefs.getString("xtream_host", "").isEmpty()
                : !prefs.getString("playlist_url", "").isEmpty();
    }

    /** The source as QuickFoxPolicy compares it: the playlist URL or the Xtream server root. */
    private String sourceUrl() {
        return xtream() ? XtreamSource.cleanRoot(prefs.getString("xtream_host", ""))
                : prefs.getString("playlist_url", "");
    }

    private File cacheFile() {
        return new File(getFilesDir(), "playlist_cache.m3u");
    }

    private void showProviderSetup(boolean firstRun) {
        setupVisible = true;
        showStatus(firstRun ? "Welcome to Classic Cable.\nSet up your TV provider to begin." : "");
        // The double-brace LinkedHashMap keeps the two choices in the order they are put.
        choose("TV provider", new LinkedHashMap<String, Runnable>() {{
            put("M3U playlist URL", () -> showProviderForm(false));
            put("Xtream Codes account (server, user, password)", () -> showProviderForm(true));
        }});
    }

    private void showProviderForm(boolean asXtream) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        // Fields are prefilled only when editing the same kind of provider that is saved now;
        // switching kind starts blank. The guide URL is always prefilled.
        boolean same = asXtream == xtream();
        EditText playlist = field(form, "Playlist URL (http:// or https://)", same ? prefs.getString("playlist_url", "") : "", false);
        EditText server = field(form, "Server, e.g. http://provider.example:8080", same ? prefs.getString("xtream_host", "") : "", false);
        EditText user = field(form, "User name", same ? prefs.getString("xtream_user", "") : "", false);
        EditText pass = field(form, "Password", same ? prefs.getString("xtream_pass", "") : "", true);
        EditText guideUrl = field(form, "XMLTV guide URL (optional)", prefs.getString("epg_url", ""), false);
        TextView problem = new TextView(this);
        problem.setTextColor(0xffff8a80);
        form.addView(problem);
        // All five fields exist in both forms, and the other kind's fields are hidden, so the save
        // handler can read every field without branching.
        for (EditText view : asXtream ? new EditText[]{playlist} : new EditText[]{server, user, pass}) {
            view.setVisibility(View.GONE);
        }
        // The SAVE listener is set to null here and replaced below, so a validation error leaves
        // the dialog open instead of dismissing it.
        AlertDialog shown = dialog(asXtream ? "Xtream Codes account" : "M3U playlist")
                .setView(form)
                .setPositiveButton("SAVE", null)
                .setNegativeButton("CANCEL", (d, w) -> {
                    setupVisible = false;
                    // Cancelling on first run reopens the chooser, so the app is never left
                    // without a provider.
                    if (!hasProvider()) showProviderSetup(true);
                })
                .show();
        (asXtream ? server : playlist).requestFocus();
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String url = playlist.getText().toString().trim();
            String host = server.getText().toString().trim();
            String name = user.getText().toString().trim();
            String password = pass.getText().toString();
            String epgUrl = guideUrl.getText().toString().trim();
            // Errors are checked in order and the first one wins; for example, an empty server and
            // an empty user only reports the server.
            String error = asXtream
                    ? (host.isEmpty() ? "Enter the server address." : name.isEmpty() ? "Enter the user name."
                    : password.isEmpty() ? "Enter the password." : XtreamSource.cleanRoot(host).isEmpty()
                    ? "That server address is not valid." : null)
                    : (url.isEmpty() ? "Enter the playlist URL." : !validUrl(url)
                    ? "The playlist URL must start with http:// or https://." : null);
            // The guide URL is optional, but when it is given it must pass the same URL check.
            if (error == null && !epgUrl.isEmpty() && !validUrl(epgUrl)) {
                error = "The guide URL must start with http:// or https://.";
            }
            if (error != null) {
                problem.setText(error);
                return;
            }
            problem.setText("Loading channels\u2026");
            // Disabled while loading, so a second press can't start a second download.
            v.setEnabled(false);
            io.execute(() -> {
                List<Channel> loaded = null;
                String failure = null;
                try {
                    // Settings are saved only after this download succeeds, so a failed try leaves
                    // the previous provider untouched.
                    loaded = downloadLineup(asXtream, host, name, password, url);
                } catch (Exception e) {
                    failure = reason(e);
                }
                final List<Channel> result = loaded;
                final String message = failure;
                runOnUiThread(() -> {
                    if (destroyed) return;
                    v.setEnabled(true);
                    if (message != null) {
                        problem.setText(message);
                        return;
                    }
                    // A change of kind, server root, user name or playlist URL counts as a new
                    // provider; a new password alone does not.
                    boolean changed = asXtream != xtream() || (asXtream
                            ? !XtreamSource.cleanRoot(host).equals(sourceUrl())
                            || !name.equals(prefs.getString("xtream_user", ""))
                            : !url.equals(prefs.getString("playlist_url", "")));
                    // Profile data is reset only when a different provider replaces one that
                    // existed; the first setup keeps it.
                    if (changed && hasProvider()) tvProfiles.resetForChangedProvider();
                    // The other kind's keys are written as "", so hasProvider() and sourceUrl()
                    // only see the saved kind.
                    prefs.edit().putBoolean("xtream_mode", asXtream)
                            .putString("playlist_url", asXtream ? "" : url)
                            .putString("xtream_host", asXtream ? host : "")
                            .putString("xtream_user", asXtream ? name : "")
                            .putString("xtream_pass", asXtream ? password : "")
                            .putString("epg_url", epgUrl).commit();
                    shown.dismiss();
                    setupVisible = false;
                    showStatus("");
                    // Clears indices that point into the old provider's playlist before the new
                    // one is applied.
                    if (changed) playing = previousPlaying = -1;
                    applyChannels(result, false);
                    loadGuide();
                    showNotice("Provider saved \u2022 " + result.size() + " channels loaded.");
                });
            });
        });
    }

    private EditText field(LinearLayout form, String hint, String value, boolean secret) {
        EditText view = new EditText(this);
        view.setSingleLine(true);
        view.setHint(hint);
        view.setText(value);
        view.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        form.addView(view);
        return view;
    }

    private static boolean validUrl(String url) {
        try {
            java.net.URI uri = new java.net.URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns a load failure into text for the screen; the exception type is checked before the
     * message codes.
     */
    private static String reason(Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage();
        if (e instanceof UnknownHostException) return "Can't find that server. Check the address.";
        if (e instanceof ConnectException) return "Can't connect to that server.";
        if (e instanceof SocketTimeoutException) return "The server did not answer in time.";
        if (message.equals("XTREAM_AUTH_REJECTED")) return "The provider rejected this user name or password.";
        // The rest of the code is lower-cased, so "XTREAM_ACCOUNT_EXPIRED" reads "The provider
        // says this account is expired."
        if (message.startsWith("XTREAM_ACCOUNT_")) return "The provider says this account is "
                + message.substring("XTREAM_ACCOUNT_".length()).toLowerCase(Locale.ROOT) + ".";
        if (message.startsWith("XTREAM_HTTP_") || message.startsWith("Playlist HTTP ")) {
            // Every non-digit is stripped, so "Playlist HTTP 403" becomes "403".
            return "The provider answered HTTP " + message.replaceAll("\\D", "") + ".";
        }
        return message.isEmpty() ? "Could not load channels." : "Could not load channels: " + message;
    }

    /** Loads the provider's live channels and caches them as an M3U file; none is an error. */
    private List<Channel> downloadLineup(boolean asXtream, String host, String user, String pass,
                                         String url) throws IOException {
        List<Channel> loaded;
        String text;
        if (asXtream) {
            loaded = XtreamApi.loadLive(host, user, pass);
            // The account's channels are written out as M3U text, so the cache is always M3U and
            // later starts read it with the playlist parser.
            text = XtreamApi.serializeM3u(loaded);
        } else {
            text = PlaylistRepository.download(url);
            loaded = PlaylistRepository.parse(text);
        }
        // An empty result throws before the cache is written, so an empty answer never replaces a
        // good cache.
        if (loaded.isEmpty()) throw new IOException("The playlist has no channels.");
        writeCache(text);
        return loaded;
    }

    private void writeCache(String text) {
        try {
            Files.write(cacheFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Without a cache the next start downloads the lineup again.
        }
    }

    // ---------------------------------------------------------------- lineup loading

    /** Plays Fox News from the cached playlist while the full lineup is still being prepared. */
    private void startQuickFox() {
        // The cache path is taken on the UI thread; only the scan runs on the worker.
        File cache = cacheFile();
        if (!QuickFoxPolicy.eligible(prefs.getBoolean("startup_fox_news", true), sourceUrl(),
                sourceUrl(), sourceUrl())) return;
        io.execute(() -> {
            Channel found = null;
            try {
                found = QuickFoxScanner.scan(cache);
            } catch (IOException ignored) { }
            final Channel fox = found;
            runOnUiThread(() -> {
                // Dropped if the full lineup has already been applied, because the full lineup
                // decides what plays.
                if (fox == null || destroyed || !full.isEmpty()) return;
                quickFox = fox;
                play(fox.url);
                // The provider's own number is shown, because smart numbering isn't prepared yet.
                showBanner(fox, fox.number);
            });
        });
    }

    /** Reads the cached lineup, or downloads it when there is none or when asked to. */
    private void loadLineup(boolean download) {
        // The loading text appears only when nothing is on screen yet; a reload runs quietly.
        if (full.isEmpty()) showStatus("Loading channels\u2026");
        // Settings are read on the UI thread and handed to the worker as final values.
        final boolean asXtream = xtream();
        final String host = prefs.getString("xtream_host", ""), user = prefs.getString("xtream_user", ""),
                pass = prefs.getString("xtream_pass", ""), url = prefs.getString("playlist_url", "");
        io.execute(() -> {
            List<Channel> loaded = null;
            String failure = null;
            try {
                File cache = cacheFile();
                if (!download && cache.isFile()) {
                    loaded = PlaylistRepository.parse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
                }
                // A cache that is missing, unreadable as channels, or empty falls through to a
                // download.
                if (loaded == null || loaded.isEmpty()) loaded = downloadLineup(asXtream, host, user, pass, url);
            } catch (Exception e) {
                failure = reason(e);
            }
            final List<Channel> result = loaded;
            final String message = failure;
            runOnUiThread(() -> {
                if (destroyed) return;
                if (message != null) {
                    // With nothing loaded, the error stays on screen with a hint. With channels
                    // already showing, the status is cleared and a notice is shown instead.
                    showStatus(full.isEmpty() ? message + "\nPress INFO for Admin Settings." : "");
                    if (!full.isEmpty()) showNotice(message);
                    return;
                }
                showStatus("");
                // A forced reload passes keepPlaying as true, so the current channel carries over
                // into the new playlist.
                applyChannels(result, download);
                if (download) showNotice("Channels reloaded \u2022 " + result.size() + " channels.");
            });
        });
    }

    private void loadGuide() {
        String url = prefs.getString("epg_url", "");
        // With no guide URL, the current guide is kept and nothing is queued.
        if (url.isEmpty()) return;
        io.execute(() -> {
            try {
                EpgRepository loaded = EpgRepository.download(url);
                runOnUiThread(() -> {
                    // The new guide is swapped in on the UI thread, so the guide never reads a
                    // half-built one.
                    epg = loaded;
                    // Clearing the set lets channels the new XMLTV guide still lacks ask for their
                    // short guide again.
                    shortGuideTried.clear();
                    guide.invalidate();
                });
            } catch (Exception e) {
                runOnUiThread(() -> showNotice("The TV guide could not be loaded."));
            }
        });
    }

    /**
     * Takes a new playlist: prepares the lineups and keeps the playing channel (or the Quick Fox
     * channel) by identity; otherwise starts on Fox News or the last channel.
     */
    private void applyChannels(List<Channel> channels, boolean keepPlaying) {
        // The identity of the playing channel, or else of the quick-play channel, is taken before
        // full is replaced, because playing indexes the old list.
        String keep = playing >= 0 && playing < full.size() ? full.get(playing).identity()
                : quickFox != null ? quickFox.identity() : null;
        full = channels;
        fullIndex.clear();
        for (int i = 0; i < full.size(); i++) fullIndex.put(full.get(i), i);
        // The old previous index points into the old list and means nothing in the new one.
        previousPlaying = -1;
        prepare(prefs.getString("live_category", "smart:my"));
        // Finds the kept identity in the new playlist; a negative result is treated as not found.
        int resumed = TvResumePolicy.previousAfterRefresh(keep, prepared.allIdentityLookup, full.size());
        // The channel is carried over only on a reload or while quick play runs; a plain load from
        // the cache goes to the start rules below.
        if (resumed >= 0 && (keepPlaying || quickFox != null)) {
            playing = resumed;
            quickFox = null;
            // When the stream URL is unchanged, playback isn't restarted and only the banner is
            // refreshed.
            if (!full.get(resumed).url.equals(activeUrl)) tune(resumed);
            else showBanner(full.get(resumed), displayNumber(full.get(resumed)));
            return;
        }
        quickFox = null;
        int start = -1;
        // Start order: the preferred start channel when that option is on, then the saved last
        // channel, then the first channel of the lineup. For example, with the option off and a
        // last channel gone from the playlist, the first lineup entry plays.
        if (prefs.getBoolean("startup_fox_news", true)) start = prepared.preferredFoxIndex;
        if (start < 0) {
            start = TvResumePolicy.previousAfterRefresh(prefs.getString("last_channel", ""),
                    prepared.allIdentityLookup, full.size());
        }
        if (start < 0 && !lineup.isEmpty()) start = lineup.get(0);
        // An empty lineup and no match leaves nothing tuned.
        if (start >= 0) tune(start);
    }

    /** Indexes the playlist for a lineup key, then fills in the profile's lists. */
    private void prepare(String category) {
        // Recents go in as a set for preparing the lineups; refreshProfileLists decodes them again
        // as an ordered list.
        prepared = PreparedChannels.prepare(full, category, favoriteIds(),
                new HashSet<>(RecentlyWatched.decode(prefs.getString("recent_channels", ""))),
                prefs.getString("my_cable_custom", ""));
        refreshProfileLists();
    }

    /** Rebuilds favourites, recents and My Cable against the prepared identities. */
    private void refreshProfileLists() {
        profileIndex = ProfileChannelIndex.create(full, prepared.allIdentityLookup, prepared.defaultMyIndices,
                favoriteIds(), RecentlyWatched.decode(prefs.getString("recent_channels", "")),
                PersonalLineup.decode(prefs.getString("my_cable_custom", "")));
        String key = prepared.categoryKey;
        // My Cable and Favorites come from the profile index; every other key uses the indices
        // prepare() computed.
        lineup = SmartLineup.MY.equals(key) ? profileIndex.myCable
                : "favorites".equals(key) ? profileIndex.favorites : prepared.indices;
        // An empty My Cable or Favorites lineup falls back to the prepared indices; the English
        // lineup may stay empty.
        if (lineup.isEmpty() && !"english".equals(key)) lineup = prepared.indices;
        lineupChannels = new ArrayList<>(lineup.size());
        for (int index : lineup) lineupChannels.add(full.get(index));
        // Clamps the highlight into range. With an empty lineup, min gives -1 and max lifts it
        // back to 0, so highlightedChannel() has to check the bound.
        highlighted = Math.max(0, Math.min(highlighted, lineupChannels.size() - 1));
        guide.invalidate();
    }

    private Set<String> favoriteIds() {
        // A copy, because the set returned by getStringSet must not be modified and toggleFavorite
        // edits it.
        return new HashSet<>(prefs.getStringSet("favorite_channels", Collections.emptySet()));
    }

    // ---------------------------------------------------------------- watching

    private void play(String url) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // Any ".m3u8" in the URL, in any case, marks the stream as HLS; other URLs are left to the
        // player to detect.
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        activeUrl = url;
        player.setMediaItem(item.build());
        player.prepare();
        player.play();
        // Restores the keep-screen-on hold that the sleep timer may have released.
        playerView.setKeepScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Plays a playlist index and remembers it as the last and a recent channel. */
    private void tune(int index) {
        if (index < 0 || index >= full.size()) return;
        // The previous channel changes only when a different channel is tuned, so re-tuning the
        // same one keeps the way back.
        if (index != playing && playing >= 0) previousPlaying = playing;
        playing = index;
        testMode = false;
        // Clearing the trigger lets onStart resume playback again after the timer has fired.
        if (SleepTimerPolicy.wasTriggered()) SleepTimerPolicy.clearTrigger();
        Channel channel = full.get(index);
        play(channel.url);
        String identity = channel.identity();
        // The channel is recorded as the last channel and pushed onto the recents list; apply()
        // writes in the background.
        prefs.edit().putString("last_channel", identity)
                .putString("recent_channels", RecentlyWatched.encode(RecentlyWatched.record(
                        RecentlyWatched.decode(prefs.getString("recent_channels", "")), identity)))
                .apply();
        tvProfiles.captureActive();
        // The guide highlight follows the tuned channel when it is in the current lineup.
        int position = lineup.indexOf(index);
        if (position >= 0) highlighted = position;
        showBanner(channel, displayNumber(channel));
        loadShortGuide(Collections.singletonList(channel));
    }

    private void showBanner(Channel channel, String number) {
        String station = GuideLabels.station(channel.name);
        // Retro mode shows only the number and station; otherwise the current programme goes on a
        // second line.
        banner.setText(prefs.getBoolean("retro_surf_enabled", true)
                ? LiveChannelExtras.retroLabel(number, station)
                : number + "  " + station + "\n" + epg.now(channel));
        banner.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideBanner);
        handler.postDelayed(hideBanner, 5000L);
    }

    private void surf(int step) {
        if (lineup.isEmpty()) return;
        int position = lineup.indexOf(playing);
        // The position wraps at both ends with floorMod: in a lineup of 10, DOWN from position 0
        // gives 9 and UP from 9 gives 0. A channel outside the lineup jumps to position 0.
        int next = position < 0 ? 0 : Math.floorMod(position + step, lineup.size());
        tune(lineup.get(next));
    }

    private void previousChannel() {
        // A negative result means there is no previous channel to go back to.
        int back = LiveChannelExtras.previous(previousPlaying, playing, full.size());
        if (back < 0) showNotice("No previous channel yet.");
        else tune(back);
    }

    /** For Xtream channels, the provider's short guide fills in what XMLTV lacks. */
    private void loadShortGuide(List<Channel> channels) {
        // Only account-based providers have a short guide.
        if (!xtream()) return;
        final String host = prefs.getString("xtream_host", ""), user = prefs.getString("xtream_user", ""),
                pass = prefs.getString("xtream_pass", "");
        long now = System.currentTimeMillis();
        for (Channel channel : channels) {
            // The add runs only when XMLTV lacks a current programme, and it returns false for an
            // identity already tried, so each channel is requested once.
            if (epg.at(channel, now) != null || !shortGuideTried.add(channel.identity())) continue;
            io.execute(() -> {
                try {
                    List<EpgRepository.Programme> found = XtreamShortEpg.load(host, user, pass, channel);
                    runOnUiThread(() -> {
                        // Stored under the channel's identity. A failed fetch leaves the identity
                        // marked as tried, so it isn't asked again until a new guide loads.
                        epg.putShortGuide(channel.identity(), found);
                        guide.invalidate();
                    });
                } catch (Exception ignored) {
                    // The guide shows "Program details unavailable" for this channel.
                }
            });
        }
    }

    private void playTestVideo() {
        testMode = true;
        // Plays a video bundled with the app; playing is left as it was, so BACK can return to the
        // same channel.
        play("android.resource://" + getPackageName() + "/" + R.raw.sample_video);
        showNotice("Test video \u2022 BACK returns to live TV.");
    }

    // ---------------------------------------------------------------- keys

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        // The first DOWN of each OK press records whether the guide was already open. OK on live
        // TV opens the guide on DOWN, and the matching UP is then swallowed below.
        if (ok && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            okInGuide = guide.getVisibility() == View.VISIBLE;
        }
        if (guide.getVisibility() == View.VISIBLE && ok) {
            long held = event.getEventTime() - event.getDownTime();
            // Ignores every event of an OK press that began on live TV.
            if (!okInGuide) return true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A long press is recognised while the key is still down, once repeats have run
                // for HOLD_MS; okHeld keeps further repeats from toggling again.
                if (event.getRepeatCount() > 0 && held >= HOLD_MS && !okHeld) {
                    okHeld = true;
                    toggleFavorite(highlightedChannel());
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // On release, nothing happens if the long press already acted. Otherwise a hold of
                // HOLD_MS or more with no repeats toggles the favourite, and a short press tunes.
                if (!okHeld) {
                    if (held >= HOLD_MS) toggleFavorite(highlightedChannel());
                    else watchHighlighted();
                }
                okHeld = false;
            }
            return true;
        }
        // Only DOWN events are handled from here on; UP events of other keys pass through.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        // Guide keys that guideKey doesn't handle fall through to the default handling.
        if (guide.getVisibility() == View.VISIBLE) return guideKey(code) || super.dispatchKeyEvent(event);
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // UP moves to the next position in the lineup, DOWN to the one before.
                surf(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                surf(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                previousChannel();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MENU:
                showMainMenu();
                return true;
            case KeyEvent.KEYCODE_INFO:
                openAdmin();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                openGuide();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // BACK on live TV is always consumed, so it never closes the activity directly.
                onLiveBack();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    private void onLiveBack() {
        if (testMode) {
            testMode = false;
            // Leaving the test video re-tunes the last channel, or simply stops when nothing was
            // tuned.
            if (playing >= 0) tune(playing);
            else player.stop();
            return;
        }
        // The policy returns how many more BACK presses are needed; at zero the exit dialog is
        // shown.
        int left = exitPolicy.back(SystemClock.elapsedRealtime());
        if (left > 0) {
            showNotice("Press BACK " + left + " more time" + (left == 1 ? "" : "s") + " to exit.");
            return;
        }
        dialog("Exit Classic Cable?")
                .setPositiveButton("YES", (d, w) -> finish())
                .setNegativeButton("NO", (d, w) -> {})
                .show();
    }

    // ---------------------------------------------------------------- guide

    private void openGuide() {
        if (lineupChannels.isEmpty()) {
            showNotice("No channels yet. Press INFO to set up your provider.");
            return;
        }
        int position = lineup.indexOf(playing);
        // The guide opens on the tuned channel when it is in the lineup, otherwise on the previous
        // highlight clamped to the lineup.
        highlighted = position >= 0 ? position : Math.min(highlighted, lineupChannels.size() - 1);
        guide.resetTime();
        guide.setVisibility(View.VISIBLE);
        // The banner is hidden so it doesn't cover the guide.
        banner.setVisibility(View.GONE);
        loadVisibleShortGuide();
    }

    private void loadVisibleShortGuide() {
        // Requests short guides for about the rows on screen: three above the highlight and eight
        // rows in all. A highlight of 10 in a lineup of 12 gives positions 7 to 11.
        int first = Math.max(0, highlighted - 3);
        loadShortGuide(lineupChannels.subList(first, Math.min(lineupChannels.size(), first + 8)));
    }

    private boolean guideKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP and DOWN stop at the ends of the list instead of wrapping, unlike surfing on
                // live TV.
                highlighted = Math.max(0, highlighted - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                highlighted = Math.min(lineupChannels.size() - 1, highlighted + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT and RIGHT move the guide's time window and don't need new short guides.
                guide.shiftTime(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                guide.shiftTime(1);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // BACK closes the guide and leaves the current channel playing.
                guide.setVisibility(View.GONE);
                return true;
            default:
                return false;
        }
        loadVisibleShortGuide();
        guide.invalidate();
        return true;
    }

    private Channel highlightedChannel() {
        // Null for an empty lineup or a highlight out of range, so the favourite toggle can ignore
        // it.
        return highlighted >= 0 && highlighted < lineupChannels.size() ? lineupChannels.get(highlighted) : null;
    }

    private void watchHighlighted() {
        Channel channel = highlightedChannel();
        if (channel == null) return;
        // lineup and lineupChannels share positions, so this is the highlighted channel's playlist
        // index.
        int index = lineup.get(highlighted);
        guide.setVisibility(View.GONE);
        // The policy decides whether the channel already playing should just continue; in that
        // case only the banner is shown.
        if (GuideTunePolicy.keepPlaying(index, playing, channel.url, activeUrl,
                player.getPlaybackState(), SleepTimerPolicy.wasTriggered())) {
            showBanner(channel, displayNumber(channel));
        } else {
            tune(index);
        }
    }

    @Override public List<Channel> channels() { return lineupChannels; }
    @Override public int highlightedIndex() { return highlighted; }
    /**
     * The tuned channel's position in the lineup, or -1 when it isn't in it.
     */
    @Override public int tunedIndex() { return lineup.indexOf(playing); }
    @Override public EpgRepository epg() { return epg; }

    @Override public boolean isFavorite(Channel channel) {
        // Reads the saved favourites on every call, so a toggle shows up on the next redraw.
        return channel != null && favoriteIds().contains(channel.identity());
    }

    /** The lineup number the guide shows: the smart number, else the provider's own. */
    @Override public String displayNumber(Channel channel) {
        Integer index = fullIndex.get(channel);
        // A channel not in the current playlist, such as the quick-play channel, or a lineup not
        // yet prepared, falls back to the provider's number; so does a channel with no smart
        // number.
        String number = index == null || prepared == null ? null : prepared.smartIndex.numberFor(index);
        return number != null ? number : channel.number;
    }

    // ---------------------------------------------------------------- favourites and My Cable

    private Channel current() {
        return playing >= 0 && playing < full.size() ? full.get(playing) : null;
    }

    private void toggleFavorite(Channel channel) {
        if (channel == null) return;
        Set<String> ids = favoriteIds();
        String id = channel.identity();
        // add() returns false when the id is already present, and then the id is removed instead.
        boolean added = ids.add(id);
        if (!added) ids.remove(id);
        // commit() writes synchronously, so the profile copy that follows sees the new set.
        prefs.edit().putStringSet("favorite_channels", ids).commit();
        tvProfiles.captureActive();
        // Rebuilds the lineups so a Favorites lineup gains or loses the channel at once.
        refreshProfileLists();
        showNotice((added ? "\u2605 Added to Favorites: " : "Removed from Favorites: ")
                + GuideLabels.station(channel.name));
    }

    private void editMyCable(Consumer<PersonalLineup> edit, String done) {
        Channel channel = current();
        // Every My Cable edit needs a tuned channel; the edit lambdas below rely on current() not
        // being null.
        if (channel == null) {
            showNotice("Tune a channel first.");
            return;
        }
        // The saved lineup is decoded, changed by the caller's edit and written back as a whole.
        PersonalLineup personal = PersonalLineup.decode(prefs.getString("my_cable_custom", ""));
        edit.accept(personal);
        prefs.edit().putString("my_cable_custom", personal.encode()).commit();
        tvProfiles.captureActive();
        refreshProfileLists();
        showNotice(done + GuideLabels.station(channel.name));
    }

    /** Swaps the current channel with its neighbour in the My Cable order. */
    private void moveInMyCable(int step) {
        Channel channel = current();
        List<String> order = new ArrayList<>();
        // The order is the My Cable lineup as currently resolved, by identity.
        for (int index : profileIndex.myCable) order.add(full.get(index).identity());
        int at = channel == null ? -1 : order.indexOf(channel.identity());
        if (at < 0) {
            showNotice("This channel is not in My Cable lineup.");
            return;
        }
        int to = at + step;
        if (to < 0 || to >= order.size()) {
            showNotice(step < 0 ? "Already first in My Cable lineup." : "Already last in My Cable lineup.");
            return;
        }
        // Swaps two neighbours and saves the whole order. For example, [A, B, C] with B tuned and
        // a step of -1 becomes [B, A, C].
        Collections.swap(order, at, to);
        editMyCable(p -> p.setOrder(order), step < 0 ? "Moved up: " : "Moved down: ");
    }

    private void showMyCableMenu() {
        if (!ready()) return;
        choose("My Cable Lineup", new LinkedHashMap<String, Runnable>() {{
            // current() is safe inside these lambdas, because editMyCable has already returned
            // early when nothing is tuned.
            put("Put this channel first", () -> editMyCable(p -> p.add(current().identity()), "First in My Cable: "));
            put("Hide this channel", () -> editMyCable(p -> p.hide(current().identity()), "Hidden from My Cable: "));
            put("Move this channel up", () -> moveInMyCable(-1));
            put("Move this channel down", () -> moveInMyCable(1));
        }});
    }

    // ---------------------------------------------------------------- menu

    private void showMainMenu() {
        Map<String, Runnable> entries = new LinkedHashMap<>();
        // Simple mode hides My Cable, search, numbers, roulette, profiles, themes and updates, and
        // groups the library under one entry.
        boolean simple = prefs.getBoolean("simple_menu", false);
        entries.put("TV Guide", this::openGuide);
        entries.put("Lineups & Categories", this::showLineups);
        entries.put("Favorites: add or remove this channel", () -> toggleFavorite(current()));
        if (!simple) entries.put("My Cable Lineup", this::showMyCableMenu);
        entries.put("Recent Channels", this::showRecents);
        if (!simple) {
            entries.put("Search Channels", this::searchChannels);
            entries.put("Go to Channel Number", this::goToNumber);
            entries.put("\uD83C\uDFB2 Western Roulette", this::westernRoulette);
        }
        Map<String, Runnable> library = new LinkedHashMap<>();
        String[] sections = {"Movies", "TV Shows", "Continue Watching", "Movie & TV Watchlist", "New Since Last Visit"};
        for (int i = 0; i < sections.length; i++) {
            // Sections are numbered from 1 in the order above, so Movies is 1 and New Since Last
            // Visit is 5.
            final int section = i + 1;
            library.put(sections[i], () -> startActivity(new Intent(this, LibraryActivity.class).putExtra("section", section)));
        }
        if (simple) entries.put("Movies & Shows", () -> choose("Movies & Shows", library));
        else entries.putAll(library);
        entries.put("Sleep Timer", this::showSleepTimer);
        if (!simple) {
            entries.put("Profiles", this::showProfiles);
            entries.put("Appearance / Theme", this::showThemes);
        }
        entries.put("Remote Help", this::showHelp);
        if (!simple) entries.put("Check for Software Updates", updates::openManual);
        entries.put("Admin Settings", this::openAdmin);
        entries.put("Exit", () -> dialog("Exit Classic Cable?")
                .setPositiveButton("YES", (d, w) -> finish()).setNegativeButton("NO", (d, w) -> {}).show());
        // The menu title names the active profile.
        choose("Classic Cable \u2022 " + tvProfiles.active().name, entries);
    }

    /** Whether the lineup is prepared; says so when it is not. */
    private boolean ready() {
        // Shows the notice and reports false while the lineup hasn't been prepared.
        if (prepared == null) showNotice("Channels are still loading.");
        return prepared != null;
    }

    private void showLineups() {
        if (!ready()) return;
        Map<String, Runnable> entries = new LinkedHashMap<>();
        // Whether Favorites was among the categories when the lineup was prepared.
        boolean listed = ChannelCategories.exists(prepared.categories, "favorites");
        for (ChannelCategories.Category category : prepared.categories) {
            // Favourites added since the lineup was prepared are offered too.
            if (!listed && "english".equals(category.key) && !profileIndex.favorites.isEmpty()) {
                entries.put("\u2605 Favorites", () -> switchLineup("favorites"));
            }
            // A check mark marks the lineup being surfed.
            String label = (category.key.equals(prepared.categoryKey) ? "\u2713 " : "") + category.title;
            entries.put(label, () -> switchLineup(category.key));
        }
        choose("Lineups & Categories", entries);
    }

    private void switchLineup(String key) {
        // The tuned channel's identity is taken before preparing, so it can be found again in the
        // new lineup.
        String keep = current() == null ? null : current().identity();
        prepare(key);
        // Saves the key prepare() settled on, not necessarily the requested one.
        prefs.edit().putString("live_category", prepared.categoryKey).apply();
        tvProfiles.captureActive();
        int resumed = TvResumePolicy.previousAfterRefresh(keep, prepared.allIdentityLookup, full.size());
        if (resumed >= 0) playing = resumed;
        int position = lineup.indexOf(playing);
        highlighted = Math.max(position, 0);
        // When the tuned channel isn't in the new lineup, the first channel of the new lineup is
        // tuned.
        if (position < 0 && !lineup.isEmpty()) tune(lineup.get(0));
        showNotice("Lineup: " + titleOf(prepared.categoryKey) + " \u2022 " + lineup.size() + " channels");
    }

    private String titleOf(String key) {
        for (ChannelCategories.Category category : prepared.categories) if (category.key.equals(key)) return category.title;
        // An unknown key is shown as the key itself.
        return key;
    }

    private void showRecents() {
        if (!ready()) return;
        // Refreshes first, so the recents map matches the latest saved list.
        refreshProfileLists();
        Map<String, Runnable> entries = new LinkedHashMap<>();
        for (String id : RecentlyWatched.decode(prefs.getString("recent_channels", ""))) {
            Integer index = profileIndex.recents.get(id);
            // Recents that are no longer in the playlist are skipped.
            if (index == null) continue;
            entries.put(displayNumber(full.get(index)) + "  " + GuideLabels.station(full.get(index).name), () -> tune(index));
        }
        if (entries.isEmpty()) showNotice("No recent channels yet.");
        else choose("Recent Channels", entries);
    }

    private void searchChannels() {
        if (!ready()) return;
        askText("Search Channels", "Type part of a channel name.", "", InputType.TYPE_CLASS_TEXT, query -> {
            if (query.isEmpty()) {
                showNotice("Type a channel name to search.");
                return;
            }
            Map<String, Runnable> entries = new LinkedHashMap<>();
            // Shows at most 40 matches, in the order the search index ranks them.
            for (int index : prepared.searchIndex.search(query, 40)) {
                entries.put(displayNumber(full.get(index)) + "  " + GuideLabels.station(full.get(index).name), () -> tune(index));
            }
            if (entries.isEmpty()) showNotice("No channels match \u201C" + query + "\u201D.");
            else choose("Channels matching \u201C" + query + "\u201D", entries);
        });
    }

    private void goToNumber() {
        askText("Go to Channel Number", "Enter the number shown in the guide.", "", InputType.TYPE_CLASS_NUMBER, number -> {
            for (Channel channel : lineupChannels) {
                // The typed text must equal the shown number exactly, so "07" doesn't find "7",
                // and only the current lineup is searched.
                if (displayNumber(channel).equals(number)) {
                    tune(fullIndex.get(channel));
                    return;
                }
            }
            showNotice("Channel " + number + " is not in this lineup.");
        });
    }

    private void westernRoulette() {
        if (!ready()) return;
        // Picks from the smart section's channels; a negative pick means that section is empty.
        int pick = WesternRoulette.choose(prepared.smartIndex.indices(SmartLineup.WEST),
                playing, full.size(), random);
        if (pick < 0) showNotice("No Western, rodeo or country channels in your lineup.");
        else tune(pick);
    }

    private void showSleepTimer() {
        final int[] values = {0, 15, 30, 60, 90, 120};
        final String[] labels = {"Off / Cancel timer", "15 minutes", "30 minutes",
                "60 minutes", "90 minutes", "120 minutes"};
        long remaining = SleepTimerPolicy.remaining(SystemClock.elapsedRealtime());
        dialog("Sleep Timer")
                .setMessage(remaining > 0 ? "Remaining: " + ((remaining + 59_999L) / 60_000L) + " min"
                        : "Playback stops when the timer finishes. The app stays open.")
                .setItems(labels, (d, index) -> {
                    // A value of 0 cancels the timer.
                    SleepTimerPolicy.setMinutes(values[index], SystemClock.elapsedRealtime());
                    handler.removeCallbacks(sleepCheck);
                    // The first check runs four seconds later and then re-posts itself while the
                    // timer lasts.
                    if (values[index] > 0) handler.postDelayed(sleepCheck, 4000L);
                    showNotice(values[index] > 0 ? "Sleep timer set \u2022 " + values[index] + " minutes"
                            : "Sleep timer cancelled");
                })
                .setNegativeButton("CLOSE", (d, w) -> {})
                .show();
    }

    private void showHelp() {
        StringBuilder text = new StringBuilder();
        // Each entry is its title line, its text and a blank line; trim() drops the blank line
        // after the last one.
        for (String[] entry : TvRemoteHelp.ENTRIES) text.append(entry[0]).append('\n').append(entry[1]).append("\n\n");
        info("Remote Help", text.toString().trim());
    }

    private void showThemes() {
        CableTheme[] choices = CableTheme.OPTIONS;
        CharSequence[] labels = new CharSequence[choices.length];
        int checked = 0;
        for (int i = 0; i < choices.length; i++) {
            // Identity comparison works because themes are shared instances; an unmatched theme
            // leaves the first choice checked.
            if (choices[i] == theme()) checked = i;
            labels[i] = choices[i].name + "  \u2014  " + choices[i].description();
        }
        dialog("Appearance \u2022 " + tvProfiles.active().name)
                .setSingleChoiceItems(labels, checked, (d, index) -> {
                    // When the theme can't be saved, the dialog stays open so another choice can
                    // be tried.
                    if (!ThemePreferences.select(prefs, tvProfiles, choices[index].id)) {
                        showNotice("Could not save that theme. Try again.");
                        return;
                    }
                    d.dismiss();
                    applyTheme();
                    showNotice("Theme: " + choices[index].name);
                })
                .setNegativeButton("CANCEL", (d, w) -> {})
                .show();
    }

    // ---------------------------------------------------------------- profiles

    private void showProfiles() {
        Map<String, Runnable> entries = new LinkedHashMap<>();
        for (TvProfileCatalog.Profile profile : tvProfiles.all()) {
            boolean active = profile.id.equals(tvProfiles.activeId());
            entries.put(profile.avatar + "  " + profile.name + (active ? "  (watching)" : ""), () -> profileActions(profile));
        }
        entries.put("+ Create profile", () -> askText("New profile", "Name", "", InputType.TYPE_CLASS_TEXT, name -> {
            TvProfileCatalog.Profile created = tvProfiles.create(name);
            // create() returns null when the name is refused.
            showNotice(created == null ? "Could not create that profile." : "Created profile " + created.name);
        }));
        choose("Profiles", entries);
    }

    private void profileActions(TvProfileCatalog.Profile profile) {
        choose(profile.avatar + "  " + profile.name, new LinkedHashMap<String, Runnable>() {{
            put("Switch to this profile", () -> switchProfile(profile.id));
            put("Rename", () -> askText("Rename profile", "Name", profile.name, InputType.TYPE_CLASS_TEXT,
                    name -> showNotice(tvProfiles.rename(profile.id, name) ? "Profile renamed." : "Could not rename that profile.")));
            put("Change avatar", () -> {
                String[] avatars = {"\uD83E\uDD20", "\uD83D\uDC64", "\u2b50", "\uD83D\uDCFA"};
                dialog("Avatar").setItems(avatars, (d, which) -> showNotice(tvProfiles.changeAvatar(profile.id, avatars[which])
                        ? "Avatar changed." : "Could not change the avatar.")).show();
            });
            put("Delete", () -> showNotice(tvProfiles.delete(profile.id) ? "Deleted profile " + profile.name
                    : "This profile can't be deleted (the watching profile, Dad and Guest stay)."));
        }});
    }

    private void switchProfile(String id) {
        if (!tvProfiles.switchTo(id)) {
            showNotice("Could not switch profile.");
            return;
        }
        // The new profile's keys are now active, so its theme is applied first.
        applyTheme();
        if (!full.isEmpty()) {
            prepare(prefs.getString("live_category", "smart:my"));
            // Unlike the start after loading, the profile's last channel comes before the
            // preferred start channel here, and then the first lineup channel.
            int start = TvResumePolicy.previousAfterRefresh(prefs.getString("last_channel", ""),
                    prepared.allIdentityLookup, full.size());
            if (start < 0 && prefs.getBoolean("startup_fox_news", true)) start = prepared.preferredFoxIndex;
            if (start < 0 && !lineup.isEmpty()) start = lineup.get(0);
            previousPlaying = -1;
            if (start >= 0) tune(start);
        }
        showNotice("Now watching as " + tvProfiles.active().name);
    }

    // ---------------------------------------------------------------- admin settings

    private void openAdmin() {
        String pin = prefs.getString("admin_pin", "");
        // With no PIN set, Admin Settings opens directly.
        if (pin.isEmpty()) {
            showAdmin();
            return;
        }
        askText("Admin PIN", "Enter the admin PIN.", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                entered -> {
                    // Compares with the PIN saved when the answer arrives.
                    if (entered.equals(prefs.getString("admin_pin", ""))) showAdmin();
                    else showNotice("Wrong PIN.");
                });
    }

    private String onOff(String key, boolean fallback) {
        return prefs.getBoolean(key, fallback) ? "ON" : "OFF";
    }

    private void toggle(String key, boolean fallback) {
        // Flips the saved value, copies it into the profile and reopens the menu so the label
        // shows the new state.
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, fallback)).commit();
        tvProfiles.captureActive();
        showAdmin();
    }

    private void showAdmin() {
        Map<String, Runnable> entries = new LinkedHashMap<>();
        entries.put(prefs.getString("admin_pin", "").isEmpty() ? "Set admin PIN" : "Change or clear admin PIN", () ->
                askText("Admin PIN", "Digits only. Leave empty to remove the PIN.", "", InputType.TYPE_CLASS_NUMBER, pin -> {
                    // Digits only; an empty answer is allowed and removes the PIN.
                    if (!pin.matches("[0-9]*")) {
                        showNotice("The PIN must be digits.");
                        return;
                    }
                    prefs.edit().putString("admin_pin", pin).commit();
                    showNotice(pin.isEmpty() ? "Admin PIN removed." : "Admin PIN saved.");
                }));
        entries.put("TV provider setup", () -> showProviderSetup(false));
        entries.put("Start on Fox News: " + onOff("startup_fox_news", true), () -> toggle("startup_fox_news", true));
        entries.put("Retro channel surfing: " + onOff("retro_surf_enabled", true), () -> toggle("retro_surf_enabled", true));
        entries.put("Simple menu: " + onOff("simple_menu", false), () -> toggle("simple_menu", false));
        entries.put("OMDb API key (Rotten Tomatoes)", () -> askText("OMDb API key", "Used for Rotten Tomatoes scores.",
                prefs.getString("omdb_api_key", ""), InputType.TYPE_CLASS_TEXT, key -> {
                    prefs.edit().putString("omdb_api_key", key).commit();
                    showNotice("OMDb key saved.");
                }));
        entries.put("OpenSubtitles API key", () -> askText("OpenSubtitles API key", "Used for English subtitles on demand.",
                prefs.getString("opensubtitles_api_key", ""), InputType.TYPE_CLASS_TEXT, key -> {
                    prefs.edit().putString("opensubtitles_api_key", key).commit();
                    // A key of the wrong shape is still saved, with a warning.
                    showNotice(key.isEmpty() || EnglishSubtitleService.validKey(key) ? "OpenSubtitles key saved."
                            : "Saved, but that does not look like an OpenSubtitles key.");
                }));
        entries.put("Automatic online subtitles: " + onOff("auto_external_captions", false), () -> toggle("auto_external_captions", false));
        // Counts taken from the guide now loaded, against the lineup being surfed.
        entries.put("Guide status", () -> info("Guide status", "XMLTV programmes: " + epg.xmltvProgrammes()
                + "\nXMLTV channels: " + epg.xmltvChannelCount()
                + "\nLineup channels with a programme now: " + epg.matchingNowCount(lineupChannels, System.currentTimeMillis())
                + " of " + lineupChannels.size()));
        entries.put("Reload channels", () -> {
            if (hasProvider()) {
                // A forced download keeps the current channel and reloads the guide as well.
                loadLineup(true);
                loadGuide();
            } else showProviderSetup(false);
        });
        entries.put("Test video", this::playTestVideo);
        entries.put("Connect this TV (cloud)", () -> startActivity(new Intent(this, CloudPairingActivity.class)));
        // The cloud entries appear only when a token of valid shape is saved.
        if (CloudDeviceVault.validToken(CloudDeviceVault.token(prefs))) {
            entries.put("Cloud sync: " + onOff("cloud_sync_enabled", false), () -> toggle("cloud_sync_enabled", false));
            entries.put("Sync now", () -> runCloudSync(true));
            entries.put("Disconnect cloud", this::disconnectCloud);
        }
        choose("Admin Settings", entries);
    }

    // ---------------------------------------------------------------- cloud

    private boolean cloudSyncOn() {
        // Needs both the switch and a saved token of valid shape.
        return prefs.getBoolean("cloud_sync_enabled", false) && CloudDeviceVault.validToken(CloudDeviceVault.token(prefs));
    }

    private void disconnectCloud() {
        // The token is read before it is cleared, so the worker can still use it to revoke this
        // device.
        String token = CloudDeviceVault.token(prefs);
        CloudDeviceVault.clear(prefs);
        SharedPreferences.Editor edit = prefs.edit().putBoolean("cloud_sync_enabled", false);
        // The per-profile sync bases are removed, so a later pairing starts again from this TV's
        // own state.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(CLOUD_BASE)) edit.remove(key);
        edit.commit();
        // Runs after the local credential is already gone; its outcome is not checked.
        io.execute(() -> CloudPairingClient.revokeSelf(token));
        showNotice("This TV is disconnected from the cloud.");
    }

    /**
     * One pass for the active profile: stage the local state over the remote one, plan, push when
     * allowed, apply a merged state locally, and forget the credential when the server refuses it.
     */
    private void runCloudSync(boolean userInitiated) {
        if (!cloudSyncOn()) {
            if (userInitiated) showNotice("Turn on cloud sync first.");
            return;
        }
        // Token, profile and local state are captured on the UI thread, so this pass keeps syncing
        // the same profile even if the user switches.
        final String token = CloudDeviceVault.token(prefs);
        final String profile = tvProfiles.activeId();
        final JSONObject local = tvProfiles.cloudSafeProfileState(profile);
        io.execute(() -> {
            String result;
            JSONObject apply = null;
            try {
                String path = CloudSyncTransport.profilePath(profile);
                CloudSyncTransport.Reply remote = CloudSyncTransport.exchange("GET", path, null, token);
                // A refused credential is thrown as a SecurityException, so the handler below can
                // forget it.
                if (remote.needsRePair()) throw new SecurityException();
                if (!remote.succeeded()) throw new IOException("HTTP " + remote.status);
                // A missing revision counts as 0.
                long revision = remote.data.optLong("revision", 0L);
                JSONObject remoteState = remote.data.optJSONObject("state");
                // The base is the state this TV last synced; before the first sync it is this TV's
                // own state at revision 0, so a profile the cloud already holds is merged in.
                JSONObject base = new JSONObject(prefs.getString(CLOUD_BASE + profile, "{}"));
                CloudSyncOutbox.stageWithBase(prefs, profile, base.optLong("revision", 0L),
                        base.has("state") ? base.getJSONObject("state") : local, local, true);
                // The plan compares the staged local change with the remote revision and state.
                CloudSyncPlanner.Plan plan = CloudSyncPlanner.evaluate(prefs, profile, true, revision, remoteState);
                if (plan.canPush()) {
                    // base_revision tells the server which revision the merge was made against;
                    // the nonce ties the reply to this staged change.
                    CloudSyncTransport.Reply pushed = CloudSyncTransport.exchange("PUT", path, new JSONObject()
                            .put("state", plan.nextState).put("base_revision", plan.remoteRevision)
                            .put("nonce", plan.nonce), token);
                    if (pushed.needsRePair()) throw new SecurityException();
                    // The server changed since the GET, so nothing is acknowledged or applied and
                    // the next sync starts over.
                    if (pushed.needsReconcile()) {
                        result = "The cloud changed meanwhile. Sync again.";
                    } else if (!pushed.succeeded()) {
                        throw new IOException("HTTP " + pushed.status);
                    } else {
                        CloudSyncOutbox.acknowledge(prefs, profile, plan.nonce);
                        // The pushed state becomes the new base. Its revision comes from the
                        // reply, or else the remote revision plus one, so 7 becomes 8.
                        prefs.edit().putString(CLOUD_BASE + profile, new JSONObject()
                                .put("revision", pushed.data.optLong("revision", plan.remoteRevision + 1))
                                .put("state", plan.nextState).toString()).commit();
                        // The merged state is applied locally only when the plan says it differs
                        // from this TV's state.
                        if (plan.requiresLocalApply) apply = plan.nextState;
                        result = "Cloud sync complete.";
                    }
                } else if (plan.status == CloudSyncPlanner.Status.CONFLICT) {
                    // On a conflict the staged change is dropped and nothing is written on either
                    // side.
                    CloudSyncOutbox.cancel(prefs, profile);
                    result = "Cloud sync conflict: " + String.join(", ", plan.conflicts) + ". Nothing was changed.";
                } else if (plan.status == CloudSyncPlanner.Status.STALE_REMOTE) {
                    result = "The cloud copy is older than this TV's. Try again later.";
                } else {
                    result = "Nothing to sync.";
                }
            } catch (SecurityException refused) {
                // The credential is dropped, which also turns sync off through cloudSyncOn().
                CloudDeviceVault.clear(prefs);
                result = "The cloud no longer accepts this TV. Connect it again in Admin Settings.";
            } catch (Exception e) {
                result = "Cloud sync failed. Check the connection.";
            }
            final String message = result;
            final JSONObject merged = apply;
            runOnUiThread(() -> {
                if (destroyed) return;
                if (merged != null) applyCloudState(merged);
                // Background passes stay silent unless they changed something on this TV.
                if (userInitiated || merged != null) showNotice(message);
            });
        });
    }

    /** Writes a merged cloud state into the active profile's keys. */
    private void applyCloudState(JSONObject state) {
        SharedPreferences.Editor edit = prefs.edit();
        JSONArray favorites = state.optJSONArray("favorites");
        if (favorites != null) {
            Set<String> ids = new HashSet<>();
            // Only favourites that pass the identity check are kept. A missing array leaves the
            // saved favourites as they are; an empty one clears them.
            for (int i = 0; i < favorites.length(); i++) if (PersonalLineup.valid(favorites.optString(i))) ids.add(favorites.optString(i));
            edit.putStringSet("favorite_channels", ids);
        }
        JSONObject lineupState = state.optJSONObject("lineup");
        // The lineup object is stored as JSON text under the My Cable key.
        if (lineupState != null) edit.putString("my_cable_custom", lineupState.toString());
        JSONArray recent = state.optJSONArray("recent_channels");
        if (recent != null) edit.putString("recent_channels", recent.toString());
        // These strings are copied only when present, so a state without them leaves the saved
        // values.
        for (String key : new String[]{"last_channel", "live_category"}) {
            if (state.has(key)) edit.putString(key, state.optString(key));
        }
        // An unknown theme id is ignored, so a synced state can't select a theme that doesn't
        // exist.
        if (CableTheme.valid(state.optString("theme_id"))) edit.putString("theme_id", state.optString("theme_id"));
        for (String key : new String[]{"startup_fox_news", "simple_menu"}) {
            if (state.has(key)) edit.putBoolean(key, state.optBoolean(key));
        }
        // Every key is written in one commit, before the profile copy is taken.
        edit.commit();
        tvProfiles.captureActive();
        applyTheme();
        // The lists are rebuilt only once a lineup is prepared; the channel that is playing keeps
        // playing.
        if (prepared != null) refreshProfileLists();
    }
}
