/*
 * Runs the on-demand side of a full-screen TV app: it browses a provider's movie and series
 * catalogue and plays titles in an ExoPlayer that sits under the browsing UI. Every page is
 * rebuilt into one vertical content layout by startPage, and BACK pops a stack of Runnables that
 * redraw earlier pages. Network calls run on one worker thread, and their results are posted back
 * to the UI thread, where they are dropped if screenVersion has moved on. While a title plays, the
 * watching flag and playbackGeneration decide whether retries, progress saves, subtitle downloads
 * and sleep-timer stops may still act. Resume points, durations, the watchlist, watched flags,
 * history and "new" discoveries are kept in SharedPreferences and scoped by provider, and where
 * shown by profile.
 */
package com.ixsanor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns a single worker thread and a main-thread handler that onDestroy shuts down and clears, so
 * no background result or posted task should be relied on after destruction.
 */
public final class LibraryActivity extends Activity {
    /**
     * Grid screens start a new horizontal row whenever a card's offset within the page is a
     * multiple of this, so a 24-title page becomes six rows of four.
     */
    private static final int TITLE_COLUMNS = 4;
    private static final int SHOWS_PER_PAGE = 24;
    /**
     * Movies page in blocks of 40 and everything else in blocks of 24, chosen by pageSize(kind).
     */
    private static final int MOVIES_PER_PAGE = 40;
    /**
     * With 18 categories per page, 40 categories give (40 + 17) / 18 = 3 pages holding 18, 18 and
     * 4.
     */
    private static final int CATEGORY_PAGE_SIZE = 18;

    /**
     * Closed in onDestroy, after which no poster loads may be started.
     */
    private final TvPosterLoader posters = new TvPosterLoader();
    /**
     * Keyed by detailKey ("kind:id"). An entry starts as the listing's summary object and is later
     * merged in place with provider details, so every holder of that object sees the update.
     */
    private final Map<String, MediaLibraryApi.Details> detailsCache = new HashMap<>();
    /**
     * Maps "kind:categoryId#page" to the item id last opened on that page, so returning to the
     * page refocuses the same card instead of the first one.
     */
    private final Map<String, String> selectedPosters = new HashMap<>();
    /**
     * Per-category sort choice keyed by cacheKey. It lives only as long as the activity; a missing
     * entry falls back to VodSortPolicy.defaultMode for the category name.
     */
    private final Map<String, Integer> categorySortModes = new HashMap<>();
    /**
     * Category keys entered through enterTitles whose freshness has not yet been checked.
     * renderTitles removes the key before checking, so paging or re-sorting the same category
     * never runs the check twice.
     */
    private final Set<String> pendingFreshVisits = new HashSet<>();
    /**
     * The ids judged new by the last freshness check of each category, reused to badge cards on
     * every page of that category.
     */
    private final Map<String, Set<String>> freshTitles = new HashMap<>();
    private TvProfiles tvProfiles;
    private FrameLayout root;
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView playbackMessage;
    private ScrollView scroll;
    private LinearLayout content;
    private SharedPreferences prefs;
    private String host;
    private String user;
    private String pass;
    /**
     * Detail keys whose provider fetch has started or succeeded. A failed fetch removes its key so
     * the next visit tries again, while a running or finished fetch is not repeated.
     */
    private final Set<String> detailLoaded = new HashSet<>();
    /**
     * A single thread, so catalogue loads, detail lookups and subtitle downloads run one after
     * another; a slow download can delay the next page's load.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Navigation history: code pushes a redraw action before moving forward, back() pops and runs
     * it, and showHome clears it because home is the root.
     */
    private final ArrayDeque<Runnable> previousPages = new ArrayDeque<>();
    /**
     * Category lists by kind (1 movies, 2 shows), never evicted, so a second visit renders without
     * a network call.
     */
    private final Map<Integer, List<MediaLibraryApi.Category>> categoryCache =
            new HashMap<>();
    /**
     * An access-ordered LinkedHashMap that evicts its eldest entry once size exceeds 4, so at most
     * four category listings stay in memory. Because get() counts as access, visiting A, B, C, D,
     * then A, then E drops B rather than A.
     */
    private final Map<String, List<MediaLibraryApi.Item>> listingCache =
            new LinkedHashMap<String, List<MediaLibraryApi.Item>>(5, 0.75f, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<String, List<MediaLibraryApi.Item>> eldest) {
                    return size() > 4;
                }
            };
    /**
     * Derived from host and user in onCreate, and used to keep one account's history, progress and
     * shelves apart from another's.
     */
    private String providerId = "";

    /**
     * Incremented by every startPage. Background callbacks capture it first and ignore their
     * result if it has changed, so a late response never draws over a newer page.
     */
    private int screenVersion = 0;
    /**
     * True from startVideo until back() or a sleep-timer stop. Player listeners, recovery tasks,
     * progress saving and key handling all check it.
     */
    private boolean watching = false;
    private String resumeKey = "";
    private String currentTitle = "";
    /**
     * The view focused when playback was chosen; back() refocuses it only if it is still attached,
     * otherwise it falls back to a fixed child of the page.
     */
    private View returnToSelection;
    private boolean appForeground = true;
    /**
     * Set when a recovery was due while the activity was in the background; onStart consumes it
     * and reconnects instead of simply resuming.
     */
    private boolean videoNeedsReconnect = false;
    private Runnable videoRetryTask;
    /**
     * Counts retries since the last rendered frame. onRenderedFirstFrame and startVideo reset it,
     * and VodRecoveryPolicy.shouldRetry decides how many are allowed.
     */
    private int videoRecoveryAttempts = 0;
    /**
     * Bumped whenever playback is stopped, reloaded or replaced. Retry tasks capture it and do
     * nothing if it has changed, which voids retries belonging to an earlier load.
     */
    private int playbackGeneration = 0;
    private String currentVideoUrl = "";
    /**
     * Parallel lists: a downloaded subtitle file and its release name are always appended
     * together, so one index addresses both. Caption choice n maps to index n - 1.
     */
    private final ArrayList<File> englishSubtitleFiles = new ArrayList<>();
    private final ArrayList<String> englishSubtitleNames = new ArrayList<>();
    private File captionsDir;
    private int captionChoice = 0; // -1 off, 0 embedded/default, 1+ downloaded.
    /**
     * Set once the viewer picks captions, which stops a later download from being applied
     * automatically over that choice.
     */
    private boolean userChoseCaptions = false;
    private boolean subtitleLookupBusy = false;
    private String currentSubtitleImdbId = "";
    private VodWatchHistory.Entry currentVod;
    /**
     * Incremented for each new video and on back(). Download callbacks compare it with the value
     * they captured and discard files that belong to an abandoned session.
     */
    private int subtitleSessionId = 0;
    /**
     * Millisecond shift applied to the selected downloaded subtitle file. It is reset whenever a
     * different caption choice is made.
     */
    private int captionOffsetMs = 0;
    /**
     * Remembers the category page, so BACK from a listing returns to the same page of categories
     * rather than the first.
     */
    private int currentCategoryPage = 0;
    /**
     * Polls the sleep timer every 4 seconds while the app is in the foreground. On expiry it saves
     * progress before clearing watching (saveProgress needs watching to be true), bumps the
     * generation to void pending retries, and lets the screen turn off.
     */
    private final Runnable sleepCheck = new Runnable() {
        @Override public void run() {
            if (!appForeground || player == null) return;
            if (SleepTimerPolicy.consumeExpired(SystemClock.elapsedRealtime())) {
                if (watching) {
                    saveProgress();
                    cancelVodRecovery();
                    playbackGeneration++;
                    player.pause();
                    player.stop();
                    watching = false;
                    scroll.setVisibility(View.VISIBLE);
                }
                playerView.setKeepScreenOn(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                playbackMessage.setText("Sleep timer finished \u2022 Video stopped.");
                playbackMessage.setVisibility(View.VISIBLE);
                return;
            }
            // The loop reposts only while a timer is active, so cancelling the timer ends polling
            // after the next tick.
            if (SleepTimerPolicy.active()) handler.postDelayed(this, 4000L);
        }
    };

    /**
     * Kind 1 (movies) gets 40 per page; shows and any other kind get 24.
     */
    private static int pageSize(int kind) {
        return kind == MediaLibraryApi.MOVIES ? MOVIES_PER_PAGE : SHOWS_PER_PAGE;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("classic_cable_prefs", MODE_PRIVATE);
        tvProfiles = new TvProfiles(prefs);
        host = prefs.getString("xtream_host", "");
        user = prefs.getString("xtream_user", "");
        pass = prefs.getString("xtream_pass", "");
        providerId = VodWatchHistory.providerKey(host, user);
        // Records the first provider seen as the owner of old unscoped progress keys, once.
        // savedProgress later falls back to "progress_" keys only for that provider.
        if (!prefs.contains("vod_legacy_owner")) {
            prefs.edit().putString("vod_legacy_owner", providerId).apply();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky full screen, so the system bars stay hidden while remote navigation
        // happens.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        buildUi();

        captionsDir = new File(getCacheDir(), "english-subtitles");
        // Removes stale subtitle files from earlier sessions, measured against the current
        // wall-clock time.
        EnglishSubtitleService.cleanup(captionsDir, System.currentTimeMillis());
        player = new ExoPlayer.Builder(this).build();
        // Prefers English text tracks and selects text by default, so embedded English captions
        // appear without a menu choice.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon().setPreferredTextLanguage("en")
                .setSelectTextByDefault(true).build());
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            // A rendered frame means playback recovered, so any pending retry is cancelled and the
            // retry count starts again from zero.
            @Override public void onRenderedFirstFrame() {
                if (!watching) return;
                if (videoRetryTask != null) handler.removeCallbacks(videoRetryTask);
                videoRetryTask = null;
                videoRecoveryAttempts = 0;
                videoNeedsReconnect = false;
                playbackMessage.setVisibility(View.GONE);
            }
            // Errors after leaving playback are ignored; while watching, the error code name is
            // passed on for the failure message.
            @Override public void onPlayerError(PlaybackException error) {
                if (watching) scheduleVodRecovery(error.getErrorCodeName());
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (!watching) return;
                if (state == Player.STATE_BUFFERING) {
                    playbackMessage.setText("Loading " + currentTitle + "\u2026\nBACK: Library");
                    playbackMessage.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_ENDED) {
                    saveProgress();
                    markCurrentWatched();
                    playbackMessage.setText("Finished \u2713 Watched. Press BACK for the library.");
                    playbackMessage.setVisibility(View.VISIBLE);
                }
            }
        });

        // Home is always drawn first and clears the stack; the pushes below then make BACK from a
        // deep-linked section return home. Section 3 pushes nothing, so BACK from it empties the
        // stack and finishes.
        showHome();
        int section = getIntent().getIntExtra("section", 0);
        if (section == MediaLibraryApi.MOVIES || section == MediaLibraryApi.SERIES) {
            enterCategoryList(section);
        } else if (section == MediaLibraryApi.CONTINUE) {
            showContinueWatching();
        } else if (section == MediaLibraryApi.WATCHLIST) {
            previousPages.push(this::showHome);
            showWatchlist();
        } else if (section == MediaLibraryApi.NEW) {
            previousPages.push(this::showHome);
            showNewSinceLastVisit();
        }
    }

    /**
     * A retry due while stopped is cancelled but remembered through videoNeedsReconnect, so
     * onStart reconnects instead of the retry firing in the background. Progress is saved before
     * the player pauses.
     */
    @Override protected void onStop() {
        appForeground = false;
        handler.removeCallbacks(sleepCheck);
        saveProgress();
        if (videoRetryTask != null) {
            handler.removeCallbacks(videoRetryTask);
            videoRetryTask = null;
            videoNeedsReconnect = true;
        }
        if (player != null) player.pause();
        super.onStop();
    }

    @Override protected void onStart() {
        super.onStart();
        appForeground = true;
        // If the sleep timer ran out while in the background, stop instead of resuming.
        handler.removeCallbacks(sleepCheck);
        if (SleepTimerPolicy.consumeExpired(SystemClock.elapsedRealtime())) {
            if (player != null) player.stop();
            watching = false;
            scroll.setVisibility(View.VISIBLE);
            playbackMessage.setText("Sleep timer finished \u2022 Playback stopped.");
            playbackMessage.setVisibility(View.VISIBLE);
            return;
        } else if (SleepTimerPolicy.active()) {
            handler.postDelayed(sleepCheck, 4000L);
        }
        // A timer that already fired (for example through sleepCheck before the app left the
        // foreground) blocks automatic resume until a new title clears it in startVideo.
        if (SleepTimerPolicy.wasTriggered()) return;
        if (player != null && watching) {
            if (videoNeedsReconnect) {
                videoNeedsReconnect = false;
                // The reconnect position comes from VodRecoveryPolicy.resumeAt, which combines the
                // player's current position with the stored resume point.
                tryVodReconnect(VodRecoveryPolicy.resumeAt(player.getCurrentPosition(),
                        savedProgress(resumeKey)), playbackGeneration);
            } else {
                // After a stop or an error the player is idle and must be prepared again before
                // play() will do anything.
                if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
                player.play();
            }
        }
    }

    /**
     * Saves progress while the player still exists, then clears every posted task (sleepCheck,
     * saveTick, retries) before releasing it. shutdownNow interrupts the worker; pending UI
     * callbacks check isFinishing or isDestroyed before drawing.
     */
    @Override protected void onDestroy() {
        saveProgress();
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        cancelVodRecovery();
        posters.close();
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels and rounds half up: 39dp at density 1.5 is 58.5 + 0.5 = 59 pixels.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounded 8dp rectangle. A stroke colour of 0 means no border, so a fully transparent border
     * can never be requested.
     */
    private GradientDrawable bg(int color, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(8));
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    private CableTheme activeTheme() {
        return CableTheme.of(prefs.getString("theme_id", "classic"));
    }

    /**
     * Focused views get the theme's focused fill with a 2dp outline in place of the 1dp border;
     * the theme is re-read from prefs on every call, so a theme change shows on the next draw.
     */
    private GradientDrawable focusBg(boolean active) {
        CableTheme theme = activeTheme();
        GradientDrawable s = bg(active ? theme.focused : theme.row,
                active ? theme.outline : theme.border);
        if (active) s.setStroke(dp(2), theme.outline);
        return s;
    }

    /**
     * Text sizes are in scaled pixels. Bold uses the medium sans-serif family rather than a bold
     * style.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        view.getPaint().setTextSkewX(0f);
        view.setPadding(dp(6), dp(3), dp(6), dp(3));
        return view;
    }

    /**
     * Stacks three layers: the player at the bottom, the scrolling browser (with an opaque drawer
     * colour) over it, and the message banner on top. Playback shows video by hiding the scroll
     * view, not by removing views.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(activeTheme().background);
        setContentView(root);

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setKeepScreenOn(true);
        root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(activeTheme().drawer);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(38), dp(20), dp(38), dp(42));
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        playbackMessage = text("", 20, 0xffffffff, true);
        playbackMessage.setGravity(Gravity.CENTER);
        playbackMessage.setBackground(bg(0xeb1f3448, 0));
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mp.setMargins(dp(16), 0, dp(16), dp(36));
        root.addView(playbackMessage, mp);
        playbackMessage.setVisibility(View.GONE);
    }

    /**
     * Each page starts with brand, heading, optional subtitle and a Back button, so when a
     * subtitle is given the Back button is child 3, which back() and drawDetails rely on.
     * Incrementing screenVersion here voids any load still running for the previous page.
     */
    private void startPage(String title, String subtitle) {
        screenVersion++;
        scroll.setVisibility(View.VISIBLE);
        playbackMessage.setVisibility(View.GONE);
        content.removeAllViews();
        root.setBackgroundColor(activeTheme().background);
        scroll.setBackgroundColor(activeTheme().drawer);

        TextView brand = text("CLASSIC CABLE  /  ON DEMAND", 13, activeTheme().outline, true);
        content.addView(brand);
        TextView heading = text(title, 28, activeTheme().heading, true);
        content.addView(heading);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView secondary = text(subtitle, 15, 0xffadc1d1, false);
            content.addView(secondary);
        }
        Button back = addButton("\u25C0  Back", this::back);
        back.setTextSize(15f);
        back.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(39)));
        scroll.scrollTo(0, 0);
    }

    /**
     * Single-line, ellipsized, left-aligned buttons; the focus listener swaps fill and text colour
     * so the remote's focus position is visible.
     */
    private Button makeButton(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextSize(16.5f);
        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        button.getPaint().setTextSkewX(0f);
        button.setTextColor(0xffe7edf2);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dp(14), 0, dp(10), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        button.setBackground(focusBg(false));
        button.setOnFocusChangeListener((v, hasFocus) -> {
            button.setBackground(focusBg(hasFocus));
            button.setTextColor(hasFocus ? 0xffffffff : 0xffe7edf2);
        });
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Appends a full-width 46dp button to the current page's content and returns it, for focusing.
     */
    private Button addButton(String label, Runnable action) {
        Button button = makeButton(label, action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(46));
        lp.setMargins(0, dp(3), 0, dp(3));
        content.addView(button, lp);
        return button;
    }

    /**
     * Upper-cases with the root locale so the header text does not change with the device
     * language.
     */
    private void section(String label) {
        TextView view = text(label.toUpperCase(Locale.ROOT), 12, 0xff9eb8c8, true);
        view.setLetterSpacing(0.075f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        lp.bottomMargin = dp(6);
        content.addView(view, lp);
    }

    private void note(String label) {
        content.addView(text(label, 16, 0xffbed0dd, false));
    }

    private void focus(Button button) {
        if (button != null) button.requestFocus();
    }

    /**
     * Three cases: leave playback, go back one page, or finish. While watching, progress is saved
     * before watching is cleared because saveProgress returns early when watching is false; the
     * generation and subtitle session are bumped so retries and downloads still in flight discard
     * themselves.
     */
    private void back() {
        if (watching) {
            saveProgress();
            cancelVodRecovery();
            playbackGeneration++;
            watching = false;
            subtitleSessionId++; // Abandon any lookup or download still finishing in the background.
            subtitleLookupBusy = false;
            handler.removeCallbacks(saveTick);
            player.pause();
            player.stop();
            scroll.setVisibility(View.VISIBLE);
            playbackMessage.setVisibility(View.GONE);
            if (returnToSelection != null && returnToSelection.isAttachedToWindow()) {
                returnToSelection.requestFocus();
            } else if (content.getChildCount() > 3) {
                content.getChildAt(3).requestFocus();
            }
        } else if (!previousPages.isEmpty()) {
            // The popped Runnable redraws the earlier page; some of those redraws push again when
            // the viewer moves forward from them.
            previousPages.pop().run();
        } else {
            // An empty stack means the home page is showing, so BACK leaves the activity for live
            // TV.
            finish();
        }
    }

    /**
     * Always starts at the first category page, with home pushed so BACK from the category list
     * returns home.
     */
    private void enterCategoryList(int kind) {
        currentCategoryPage = 0;
        previousPages.push(this::showHome);
        showCategoryList(kind);
    }

    /**
     * Home is the root, so the history is cleared before drawing; the Continue button is focused
     * even though the rail inserted after it may hold the resume posters.
     */
    private void showHome() {
        previousPages.clear();
        startPage("What would you like to watch?",
                "Use the remote arrows and OK. BACK returns to live television.");
        addButton("\u25C8  Change Appearance / Theme  \u2022  " + activeTheme().name,
                this::showThemePicker);
        Button continueButton = addButton("\u25B6  Continue Watching", () -> {
            previousPages.push(this::showHome);
            showContinueWatching();
        });
        focus(continueButton);
        renderContinueRail();
        addButton("\u2605  My Movie & TV Watchlist", () -> {
            previousPages.push(this::showHome);
            showWatchlist();
        });
        addButton("\u2726  New Since Your Last Visit", () -> {
            previousPages.push(this::showHome);
            showNewSinceLastVisit();
        });
        addButton("\u23F2  Sleep Timer", this::showSleepTimerDialog);
        addButton("\u25A3  Movies", () -> enterCategoryList(MediaLibraryApi.MOVIES));
        addButton("\u25A4  TV Shows", () -> enterCategoryList(MediaLibraryApi.SERIES));
        addButton("Return to Live TV", this::finish);
    }

    private List<VodShelf.Entry> watchlist() {
        return VodShelf.decode(prefs.getString("vod_watchlist", ""));
    }

    /**
     * Stored ids are scoped per provider through VodWatched.id, so the same "movie_42" watched on
     * one account does not show as watched on another.
     */
    private boolean isWatched(String id) {
        List<String> ids = VodWatched.decode(prefs.getString("vod_watched", ""));
        return ids.contains(VodWatched.id(providerId, id));
    }

    /**
     * An id that fails VodWatched.valid is ignored. After each write tvProfiles.captureActive() is
     * called, as after the other shelf and history writes in this class.
     */
    private void setWatched(String id, boolean watched) {
        String owned = VodWatched.id(providerId, id);
        if (!VodWatched.valid(owned)) return;
        List<String> ids = VodWatched.decode(prefs.getString("vod_watched", ""));
        prefs.edit().putString("vod_watched",
                VodWatched.encode(VodWatched.set(ids, owned, watched))).apply();
        tvProfiles.captureActive();
    }

    /**
     * Only the current title, and only if it belongs to the account now signed in.
     */
    private void markCurrentWatched() {
        if (currentVod != null && currentVod.valid() &&
                providerId.equals(currentVod.provider)) {
            setWatched(currentVod.key, true);
        }
    }

    /**
     * Builds the duration key from profile, provider and progress key; profile "p1", provider
     * "abc" and "movie_42" give "profiles_v1_duration_p1_abc_movie_42".
     */
    private String durationKey(String progressKey) {
        return "profiles_v1_duration_" + tvProfiles.activeId() + "_" +
                providerId + "_" + progressKey;
    }

    /**
     * Builds at most 24 entries: new discoveries in listing order first, then earlier stored
     * entries for this provider that are not already included. Entries from other providers are
     * not carried over. With 30 new ids the first 24 fill the list and nothing older is kept.
     */
    private void recordNewDiscoveries(int kind, List<MediaLibraryApi.Item> items,
            Set<String> newIds) {
        List<VodShelf.Entry> fresh = new ArrayList<>();
        for (MediaLibraryApi.Item item : items) {
            if (item == null || !newIds.contains(item.id)) continue;
            VodShelf.Entry entry = VodShelf.fromItem(providerId, item, kind);
            if (entry.valid() && !VodShelf.contains(fresh, providerId, entry.key)) fresh.add(entry);
            if (fresh.size() >= 24) break;
        }
        List<VodShelf.Entry> retained = VodShelf.decode(prefs.getString("vod_new_items", ""));
        for (VodShelf.Entry entry : retained) {
            if (fresh.size() >= 24) break;
            if (entry.provider.equals(providerId) &&
                    !VodShelf.contains(fresh, providerId, entry.key)) fresh.add(entry);
        }
        prefs.edit().putString("vod_new_items", VodShelf.encode(fresh)).apply();
    }

    /**
     * Shows up to eight recent titles from this provider that have at least 30 seconds saved; with
     * none the whole section is omitted.
     */
    private void renderContinueRail() {
        List<VodWatchHistory.Entry> entries = VodWatchHistory.decode(
                prefs.getString("vod_recent", ""));
        List<VodWatchHistory.Entry> visible = new ArrayList<>();
        for (VodWatchHistory.Entry entry : entries) {
            if (entry.valid() && entry.provider.equals(providerId) &&
                    savedProgress(entry.key) >= VodWatchHistory.MIN_RESUME_MS) visible.add(entry);
            if (visible.size() >= 8) break;
        }
        if (visible.isEmpty()) return;
        section("Pick Up Where You Left Off");
        note("Highlight a poster and press OK to resume.");
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFillViewport(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(row, new FrameLayout.LayoutParams(-2, -2));
        for (VodWatchHistory.Entry entry : visible) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(9), dp(9), dp(9), dp(9));
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(focusBg(false));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(dp(160), dp(238));
            cardLp.setMargins(dp(5), dp(5), dp(5), dp(5));
            row.addView(card, cardLp);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(-1, dp(153)));
            posters.load(entry.poster, image, 130, 153);
            TextView title = text(entry.title, 13, 0xffeaf4fa, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(title, new LinearLayout.LayoutParams(-1, dp(41)));
            long position = savedProgress(entry.key);
            long duration = prefs.getLong(durationKey(entry.key), 0L);
            // Progress is position * 100 / duration, capped at 100; 45 of 90 minutes gives 50.
            // Without a stored duration the bar stays at 0.
            ProgressBar progress = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgress(duration > 0L
                    ? (int) Math.min(100L, position * 100L / duration) : 0);
            progress.setProgressTintList(
                    ColorStateList.valueOf(activeTheme().outline));
            card.addView(progress, new LinearLayout.LayoutParams(-1, dp(4)));
            // Whole minutes, rounded down: 2,730,000 ms shows "45m watched".
            card.addView(text(position / 60_000L + "m watched", 11,
                    0xffafc3d4, false));
            card.setOnClickListener(v -> resumeRecent(entry));
            card.setOnFocusChangeListener((v, focused) -> card.setBackground(focusBg(focused)));
        }
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(255));
        rowLp.topMargin = dp(8);
        content.addView(scroller, rowLp);
    }

    private void showWatchlist() { showWatchlist(0); }

    /**
     * Page count is a ceiling division, at least 1, and the requested page is clamped into range:
     * 50 entries give (50 + 23) / 24 = 3 pages, and a request for page 5 shows the last one.
     */
    private void showWatchlist(int requestedPage) {
        List<VodShelf.Entry> provider = new ArrayList<>();
        for (VodShelf.Entry entry : watchlist()) {
            if (entry.provider.equals(providerId)) provider.add(entry);
        }
        int pageSize = 24;
        int pages = Math.max(1, (provider.size() + pageSize - 1) / pageSize);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        startPage("My Watchlist", provider.size() + " saved movies and shows \u2022 Page " +
                (page + 1) + " of " + pages);
        if (provider.isEmpty()) {
            note("Nothing saved yet. Browse a movie or TV show and choose Save to Watchlist.");
            focus(addButton("Browse Movies", () -> enterCategoryList(MediaLibraryApi.MOVIES)));
            addButton("Browse TV Shows", () -> enterCategoryList(MediaLibraryApi.SERIES));
            return;
        }
        if (page > 0) addButton("\u25C0  Previous watchlist page", () -> showWatchlist(page - 1));
        View first = null;
        LinearLayout row = null;
        // Walks only this page's slice; a new four-card row starts whenever the offset within the
        // page is a multiple of TITLE_COLUMNS.
        for (int i = page * pageSize; i < Math.min(provider.size(), (page + 1) * pageSize); i++) {
            if ((i - page * pageSize) % TITLE_COLUMNS == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                content.addView(row, new LinearLayout.LayoutParams(-1, dp(263)));
            }
            VodShelf.Entry entry = provider.get(i);
            View card = posterCard(entry.asItem(), entry.kind, false, () -> {
                previousPages.push(this::showWatchlist);
                showDetails(entry.asItem(), entry.kind);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, dp(250), 1f);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(card, lp);
            if (first == null) first = card;
        }
        if (page + 1 < pages) addButton("Next watchlist page \u25B6", () -> showWatchlist(page + 1));
        if (first != null) first.requestFocus();
    }

    /**
     * Shows at most 24 stored discoveries for this provider, all badged as new. An empty list
     * explains that a first category visit only sets the baseline.
     */
    private void showNewSinceLastVisit() {
        List<VodShelf.Entry> provider = new ArrayList<>();
        for (VodShelf.Entry entry : VodShelf.decode(prefs.getString("vod_new_items", ""))) {
            if (entry.provider.equals(providerId)) provider.add(entry);
        }
        startPage("New Since Your Last Visit",
                "Recently discovered additions in categories you've visited before.");
        if (provider.isEmpty()) {
            note("Nothing new discovered yet. Visit a movie or show category, then return later. First visit establishes the baseline.");
            focus(addButton("Browse Movies", () -> enterCategoryList(MediaLibraryApi.MOVIES)));
            return;
        }
        View first = null;
        LinearLayout row = null;
        for (int i = 0; i < provider.size() && i < 24; i++) {
            if (i % TITLE_COLUMNS == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                content.addView(row, new LinearLayout.LayoutParams(-1, dp(263)));
            }
            VodShelf.Entry entry = provider.get(i);
            View card = posterCard(entry.asItem(), entry.kind, true, () -> {
                previousPages.push(this::showNewSinceLastVisit);
                showDetails(entry.asItem(), entry.kind);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(250), 1f);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(card, lp);
            if (first == null) first = card;
        }
        if (first != null) first.requestFocus();
    }

    /**
     * A choice of 0 cancels the timer. Remaining time rounds up to whole minutes, so 61 seconds
     * left shows "2 min".
     */
    private void showSleepTimerDialog() {
        final int[] values = {0, 15, 30, 60, 90, 120};
        final String[] labels = {"Off / Cancel timer", "15 minutes", "30 minutes",
                "60 minutes", "90 minutes", "120 minutes"};
        long remaining = SleepTimerPolicy.remaining(SystemClock.elapsedRealtime());
        new AlertDialog.Builder(this)
                .setTitle("Sleep Timer")
                .setMessage(remaining > 0 ? "Remaining: " +
                        ((remaining + 59_999L) / 60_000L) + " min" :
                        "Playback stops when the timer finishes. The app stays open.")
                .setItems(labels, (dialog, index) -> {
                    SleepTimerPolicy.setMinutes(values[index], SystemClock.elapsedRealtime());
                    handler.removeCallbacks(sleepCheck);
                    if (values[index] > 0) {
                        // Polling is only started in the foreground; onStart starts it otherwise.
                        if (appForeground) handler.postDelayed(sleepCheck, 4000L);
                        playbackMessage.setText("Sleep timer set \u2022 " + values[index] + " minutes");
                    } else {
                        playbackMessage.setText("Sleep timer cancelled");
                    }
                    playbackMessage.setVisibility(View.VISIBLE);
                    // Hides the confirmation after 3 seconds unless a title is loaded but paused,
                    // where it stays up.
                    handler.postDelayed(() -> {
                        if (!watching) playbackMessage.setVisibility(View.GONE);
                        else if (player.isPlaying()) playbackMessage.setVisibility(View.GONE);
                    }, 3000L);
                })
                .setNegativeButton("CLOSE", (dialog, which) -> {})
                .show();
    }

    /**
     * Preselects the active theme. A failed save leaves the dialog open and adds a note to the
     * page; success redraws home, because colours are read from prefs whenever views are built.
     */
    private void showThemePicker() {
        CableTheme[] choices = CableTheme.OPTIONS;
        CharSequence[] labels = new CharSequence[choices.length];
        String active = activeTheme().id;
        int checked = 0;
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].id.equals(active)) checked = i;
            labels[i] = choices[i].name + "  \u2014  " + choices[i].description();
        }
        new AlertDialog.Builder(this)
                .setTitle("Appearance \u2022 " + tvProfiles.active().name)
                .setMessage("Choose a color scheme for this profile. The movie browser will update immediately.")
                .setSingleChoiceItems(labels, checked, (dialog, index) -> {
                    if (index < 0 || index >= choices.length) return;
                    if (!ThemePreferences.select(prefs, tvProfiles, choices[index].id)) {
                        note("Could not save that theme. Try again.");
                        return;
                    }
                    dialog.dismiss();
                    showHome();
                })
                .setNegativeButton("CANCEL", (dialog, which) -> {})
                .show();
    }

    private void showCategoryList(int kind) {
        showCategoryList(kind, currentCategoryPage);
    }

    /**
     * A cached list renders at once without a network call; otherwise a loading note is shown and
     * the list is fetched on the worker thread.
     */
    private void showCategoryList(int kind, int requestedPage) {
        currentCategoryPage = Math.max(0, requestedPage);
        String label = kind == MediaLibraryApi.MOVIES ? "Movies" : "TV Shows";
        startPage(label, "Choose a category.");
        int version = screenVersion;
        List<MediaLibraryApi.Category> cached = categoryCache.get(kind);
        if (cached != null) { renderCategories(kind, cached, currentCategoryPage); return; }

        note("Loading " + label.toLowerCase(Locale.ROOT) + " categories\u2026");
        // Runs after the loading note is added, so without an account the page shows both notes.
        if (!validSource()) {
            note("Movies and TV shows require an Xtream account. Use Admin Setup in Live TV.");
            return;
        }
        io.execute(() -> {
            List<MediaLibraryApi.Category> loaded = new ArrayList<>();
            String error = null;
            try { loaded = MediaLibraryApi.categories(host, user, pass, kind); }
            catch (Exception e) { error = problem(e); }
            List<MediaLibraryApi.Category> finalItems = loaded;
            String finalError = error;
            runOnUiThread(() -> {
                // The page may have changed while loading, or the activity may be finishing;
                // either way the result is not drawn.
                if (version != screenVersion || isFinishing()) return;
                // After a failure the empty list is rendered but not cached, so a later visit
                // asks again; it leads to the "Browse All" branch, with the error note below it.
                if (finalError == null) categoryCache.put(kind, finalItems);
                renderCategories(kind, finalItems, currentCategoryPage);
                if (finalError != null) {
                    note("Provider categories unavailable: " + finalError
                            + "\nYou can still try All " + label + ".");
                }
            });
        });
    }

    /**
     * Draws one page of categories, two buttons per row, under headings from
     * LibraryCategoryOrder.rank: 0 is "New releases", 1 and 2 are English-language, and anything
     * higher is "Other". A heading is emitted each time the rank differs from the previous
     * category's, so each run of equal rank gets its own heading.
     */
    private void renderCategories(int kind, List<MediaLibraryApi.Category> items,
            int requestedPage) {
        String label = kind == MediaLibraryApi.MOVIES ? "Movies" : "TV Shows";
        int pages = Math.max(1, (items.size() + CATEGORY_PAGE_SIZE - 1) /
                CATEGORY_PAGE_SIZE);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        currentCategoryPage = page;
        startPage(label, "New releases and English categories come first \u2022 Page " +
                (page + 1) + " of " + pages);
        if (items.isEmpty()) {
            addButton("\u25B6  Continue Watching",
                    () -> enterContinueFromCategory(kind));
            focus(addButton("Browse All " + label, () -> enterTitles(kind, "", "All " + label)));
            note("Your provider did not supply named categories.");
            return;
        }
        // Shortcuts appear only on the first page, so later pages hold just categories and paging
        // buttons.
        if (page == 0) {
            addButton("\u25B6  Continue Watching",
                    () -> enterContinueFromCategory(kind));
            addButton("\u2605  Watchlist", () -> {
                previousPages.push(() -> showCategoryList(kind));
                showWatchlist();
            });
            addButton("\u2726  New Since Last Visit", () -> {
                previousPages.push(() -> showCategoryList(kind));
                showNewSinceLastVisit();
            });
        }
        // Paging calls renderCategories with the same list instead of showCategoryList, so moving
        // between pages never reloads.
        if (page > 0) {
            focus(addButton("\u25C0  Previous categories",
                    () -> renderCategories(kind, items, page - 1)));
        }
        // For 40 categories, page 2 covers indices 36 to 39.
        int start = page * CATEGORY_PAGE_SIZE;
        int end = Math.min(items.size(), start + CATEGORY_PAGE_SIZE);
        LinearLayout row = null;
        Button firstButton = null;
        int previousRank = -1;
        int buttonsInRow = 0;
        for (int index = start; index < end; index++) {
            MediaLibraryApi.Category category = items.get(index);
            int rank = LibraryCategoryOrder.rank(category.title);
            if (rank != previousRank) {
                previousRank = rank;
                row = null;
                buttonsInRow = 0;
                section(rank == 0 ? "New releases"
                        : rank <= 2 ? "English-language categories" : "Other provider categories");
            }
            if (row == null || buttonsInRow == 2) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(50));
                content.addView(row, rowLp);
                buttonsInRow = 0;
            }
            Button button = makeButton(category.title,
                    () -> enterTitles(kind, category.id, category.title));
            LinearLayout.LayoutParams buttonLp =
                    new LinearLayout.LayoutParams(0, dp(43), 1f);
            buttonLp.setMargins(dp(3), dp(2), dp(3), dp(2));
            row.addView(button, buttonLp);
            buttonsInRow++;
            if (firstButton == null) firstButton = button;
        }
        section("Browse everything");
        addButton("\u25A3  All " + label, () -> enterTitles(kind, "", "All " + label));
        if (page + 1 < pages) {
            addButton("Next categories  \u25B6",
                    () -> renderCategories(kind, items, page + 1));
        }
        // The first category is focused only on page 0; on later pages the Previous button focused
        // above keeps focus.
        if (firstButton != null && page == 0) focus(firstButton);
    }

    /**
     * Marks the category for one freshness check and pushes the category list; since
     * currentCategoryPage is kept, BACK returns to the same page.
     */
    private void enterTitles(int kind, String categoryId, String name) {
        pendingFreshVisits.add(cacheKey(kind, categoryId));
        previousPages.push(() -> showCategoryList(kind));
        showTitles(kind, categoryId, name, 0);
    }

    /**
     * Kind plus category id; "All Movies" uses the empty id, giving "1:".
     */
    private String cacheKey(int kind, String categoryId) { return kind + ":" + categoryId; }

    /**
     * A cached listing is drawn at once. Otherwise it is loaded, and a failure replaces the page
     * with the error and a retry button instead of caching anything.
     */
    private void showTitles(int kind, String categoryId, String categoryName, int page) {
        String label = kind == MediaLibraryApi.MOVIES ? "MOVIES" : "TV SHOWS";
        startPage(label + " / " + categoryName,
                "Select a title. Pages show up to " + pageSize(kind) + " titles.");
        int version = screenVersion;
        List<MediaLibraryApi.Item> cached = listingCache.get(cacheKey(kind, categoryId));
        if (cached != null) {
            renderTitles(kind, categoryId, categoryName, page, cached);
            return;
        }

        note("Loading titles from your TV service\u2026");
        io.execute(() -> {
            List<MediaLibraryApi.Item> loaded = new ArrayList<>();
            String error = null;
            try { loaded = MediaLibraryApi.items(host, user, pass, kind, categoryId); }
            catch (Exception e) { error = problem(e); }
            List<MediaLibraryApi.Item> finalItems = loaded;
            String finalError = error;
            runOnUiThread(() -> {
                if (version != screenVersion || isFinishing()) return;
                if (finalError != null) {
                    startPage(label + " / " + categoryName, "Could not load titles.");
                    note(finalError);
                    focus(addButton("TRY AGAIN", () -> showTitles(
                            kind, categoryId, categoryName, page)));
                    return;
                }
                listingCache.put(cacheKey(kind, categoryId), finalItems);
                renderTitles(kind, categoryId, categoryName, page, finalItems);
            });
        });
    }

    /**
     * The dialog index is stored directly as the sort mode (0 newest added, 1 title, 2 provider
     * order), and a new choice always redraws from the first page.
     */
    private void chooseLibrarySort(int kind, String categoryId, String name,
            List<MediaLibraryApi.Item> source) {
        String[] modes = {"Newest added to this TV service", "Title (A\u2013Z)",
                "Original provider order"};
        int checked = categorySortModes.getOrDefault(cacheKey(kind, categoryId),
                VodSortPolicy.defaultMode(name));
        new AlertDialog.Builder(this)
                .setTitle("Sort " + name)
                .setSingleChoiceItems(modes, checked, (dialog, which) -> {
                    categorySortModes.put(cacheKey(kind, categoryId), which);
                    dialog.dismiss();
                    renderTitles(kind, categoryId, name, 0, source);
                })
                .setNegativeButton("CANCEL", (dialog, which) -> {})
                .show();
    }

    /**
     * Builds one focusable card with poster, title, year/rating line and an overlay badge for
     * watched and/or new. Watched state is looked up under "movie_" or "series_" plus the item id.
     */
    private View posterCard(final MediaLibraryApi.Item item, final int kind,
                            boolean fresh, final Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setClickable(true);
        card.setPadding(dp(8), dp(8), dp(8), dp(8));
        card.setBackground(focusBg(false));

        FrameLayout imageBox = new FrameLayout(this);
        LinearLayout.LayoutParams imageBoxLp = new LinearLayout.LayoutParams(-1, dp(158));
        card.addView(imageBox, imageBoxLp);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(bg(0xff243548, 0));
        imageBox.addView(image, new FrameLayout.LayoutParams(-1, -1));

        TextView name = text(item.title, 15, 0xffeaf3f9, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(-1, dp(49));
        nameLp.topMargin = dp(4);
        card.addView(name, nameLp);

        String year = item.summary.displayYear();
        String rating = item.summary.rating;
        // The bullet appears only when both parts exist: "1999  •  ★ 7.5", or just "★ 7.5" without
        // a year.
        TextView meta = text(year +
                (rating.isEmpty() ? "" : ((year.isEmpty() ? "" : "  \u2022  ") + "\u2605 " + rating)),
                12, 0xffafc3d3, false);
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(meta, new LinearLayout.LayoutParams(-1, dp(25)));

        final String watchedId = (kind == MediaLibraryApi.MOVIES ? "movie_" : "series_") + item.id;
        String badge = (isWatched(watchedId) ? "\u2713 WATCHED  " : "") +
                (fresh ? "\u2726 NEW" : "");
        if (!badge.isEmpty()) {
            TextView watched = text(badge, 12, 0xffffe69c, true);
            watched.setSingleLine(true);
            watched.setBackground(bg(0xed102337, 0));
            FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(
                    -2, dp(26), Gravity.BOTTOM | Gravity.LEFT);
            imageBox.addView(watched, wp);
        }

        // Falls back to the poster from the summary details when the listing item has none.
        String poster = item.poster.isEmpty() ? item.summary.poster : item.poster;
        posters.load(poster, image, 170, 230);

        card.setOnFocusChangeListener((v, focused) -> {
            card.setBackground(focusBg(focused));
            if (focused) {
                name.setTextColor(0xffffffff);
            }
            else {
                name.setTextColor(0xffeaf3f9);
            }
        });
        card.setOnClickListener(v -> action.run());
        return card;
    }

    /**
     * Sorts, pages and draws one category's titles. The freshness check runs here only on the
     * first render after enterTitles; its result is then reused for badges on every page.
     */
    private void renderTitles(int kind, String categoryId, String categoryName, int requestedPage,
                              List<MediaLibraryApi.Item> items) {
        String key = cacheKey(kind, categoryId);
        int sortMode = categorySortModes.getOrDefault(key,
                VodSortPolicy.defaultMode(categoryName));
        List<MediaLibraryApi.Item> ordered = VodSortPolicy.sorted(items, sortMode);
        int size = pageSize(kind);
        // 100 movies at 40 per page give 3 pages, and page index 2 shows items 80 to 99 in five
        // rows.
        int pages = Math.max(1, (ordered.size() + size - 1) / size);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        String kindName = kind == MediaLibraryApi.MOVIES ? "Movies" : "TV Shows";
        startPage(kindName + " / " + categoryName,
                ordered.size() + " titles  \u2022  Page " + (page + 1) +
                        " of " + pages + "  \u2022  " + VodSortPolicy.title(sortMode));
        // The page header is still drawn for an empty listing, so the count and Back button show
        // before the note.
        if (items.isEmpty()) {
            note("No titles were returned for this category.");
            return;
        }
        // Compares the listing with the stored per-category state for this provider and kind,
        // using the current time in seconds, then saves the updated state; ids found new are also
        // recorded for the "New Since Your Last Visit" page.
        if (pendingFreshVisits.remove(key)) {
            VodFreshness.Result fresh = VodFreshness.check(
                    prefs.getString("vod_seen_categories", ""),
                    VodFreshness.key(providerId, kind, categoryId), items,
                    System.currentTimeMillis() / 1000L);
            freshTitles.put(key, fresh.newIds);
            prefs.edit().putString("vod_seen_categories", fresh.updatedState).apply();
            if (!fresh.newIds.isEmpty()) recordNewDiscoveries(kind, items, fresh.newIds);
            tvProfiles.captureActive();
        }
        Set<String> fresh = freshTitles.getOrDefault(key, Collections.emptySet());
        if (!fresh.isEmpty()) {
            note("\u2726  " + fresh.size() + " titles newly added since your last visit.");
        }
        // Sorting uses the unsorted source list, so every sort starts from the provider's original
        // order.
        addButton("\u21C5  Sort: " + VodSortPolicy.title(sortMode) + "  \u25B6",
                () -> chooseLibrarySort(kind, categoryId, categoryName, items));
        // Mode 0 sorts by added date; the note reports how many titles have one, according to
        // VodSortPolicy.known.
        if (sortMode == VodSortPolicy.NEWEST) {
            int known = VodSortPolicy.known(items);
            note(known == 0 ? "Provider doesn't publish added dates; keeping its original order." :
                    known + " titles have a catalog-added date. Missing dates appear at the end.");
        }
        // Paging goes through showTitles, which re-reads the listing cache and refetches if the
        // listing has since been evicted.
        if (page > 0) {
            addButton("\u25C0  Previous page", () -> showTitles(
                    kind, categoryId, categoryName, page - 1));
        }

        int start = page * size;
        int end = Math.min(ordered.size(), start + size);
        // Per page, so the focus to restore is looked up only among this page's cards.
        String selectionKey = cacheKey(kind, categoryId) + "#" + page;
        String rememberedId = selectedPosters.get(selectionKey);
        LinearLayout row = null;
        View first = null;
        View remembered = null;
        for (int index = start; index < end; index++) {
            if ((index - start) % TITLE_COLUMNS == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(258));
                rowLp.topMargin = dp(5);
                content.addView(row, rowLp);
            }
            MediaLibraryApi.Item item = ordered.get(index);
            View card = posterCard(item, kind, fresh.contains(item.id), () ->
                    enterDetails(item, kind, categoryId, categoryName, page));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0, dp(248), 1f);
            cardLp.setMargins(dp(5), dp(4), dp(5), dp(4));
            row.addView(card, cardLp);
            if (first == null) first = card;
            if (item.id.equals(rememberedId)) remembered = card;
        }

        if (page + 1 < pages) {
            addButton("Next page  \u25B6", () -> showTitles(
                    kind, categoryId, categoryName, page + 1));
        }
        // The card opened last on this page wins over the first card, so BACK from details lands
        // where the viewer left.
        if (remembered != null) remembered.requestFocus();
        else if (first != null) first.requestFocus();
    }

    /**
     * Remembers the opened item for focus restore and pushes a redraw of the same listing page
     * before opening details.
     */
    private void enterDetails(MediaLibraryApi.Item item, int kind, String categoryId,
                              String categoryName, int page) {
        String key = cacheKey(kind, categoryId) + "#" + page;
        selectedPosters.put(key, item.id);
        previousPages.push(() -> showTitles(kind, categoryId, categoryName, page));
        showDetails(item, kind);
    }

    private String detailKey(int kind, String id) { return kind + ":" + id; }

    /**
     * Draws at once from cached or summary details, then starts at most one background fetch per
     * item for provider details and an optional external score. The UI callback merges into the
     * cached object and redraws only if the same page is still showing.
     */
    private void showDetails(MediaLibraryApi.Item item, int kind) {
        String key = detailKey(kind, item.id);
        MediaLibraryApi.Details details = detailsCache.get(key);
        if (details == null) {
            details = item.summary;
            detailsCache.put(key, details);
        }
        drawDetails(item, kind, details, false);

        int version = screenVersion;
        MediaLibraryApi.Details shown = details;
        // Checked after the first draw, so a repeat visit shows cached data without another fetch.
        if (detailLoaded.contains(key)) return;
        detailLoaded.add(key);
        io.execute(() -> {
            MediaLibraryApi.Details loaded = null;
            try { loaded = MediaLibraryApi.details(host, user, pass, kind, item.id); }
            catch (Exception ignored) { }
            final MediaLibraryApi.Details withProvider = loaded;

            // Look up a Rotten Tomatoes score through OMDb when a valid key is configured.
            String rottenTomatoes = "";
            String apiKey = prefs.getString("omdb_api_key", "");
            // A key is used only if it is 6 to 64 ASCII letters or digits; anything else skips the
            // lookup.
            if (apiKey.matches("[a-zA-Z0-9]{6,64}")) {
                // Uses provider details when they loaded, otherwise the summary already shown.
                MediaLibraryApi.Details metadata = (withProvider == null) ? shown : withProvider;
                try {
                    rottenTomatoes = MediaLibraryApi.omdbRotten(apiKey, metadata, item.title, kind);
                } catch (Exception ignored) { }
            }
            final String omdbRotten = rottenTomatoes;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                MediaLibraryApi.Details cached = detailsCache.get(key);
                if (cached == null) return;
                // A failed provider fetch clears the marker so the next visit retries.
                if (withProvider == null) detailLoaded.remove(key);
                cached.merge(withProvider);
                if (!omdbRotten.isEmpty()) cached.rotten = omdbRotten;
                // Redraws only when still on this page, not playing over it, and something new
                // arrived, so a failed fetch does not reset scroll or focus.
                if (version == screenVersion && !watching && (withProvider != null || !omdbRotten.isEmpty())) {
                    drawDetails(item, kind, cached, true);
                }
            });
        });
    }

    /**
     * Rebuilds the detail page. With refreshing set it keeps the scroll position and keeps focus
     * on Back if Back had it; Back is child 3 here because the subtitle is never empty.
     */
    private void drawDetails(MediaLibraryApi.Item item, int kind,
                             MediaLibraryApi.Details details, boolean refreshing) {
        int retainedScroll = refreshing ? scroll.getScrollY() : 0;
        boolean backWasFocused = refreshing && content.getChildCount() > 3 &&
                getCurrentFocus() == content.getChildAt(3);
        startPage(item.title, kind == MediaLibraryApi.MOVIES ? "Movie details" : "TV series details");
        LinearLayout infoRow = new LinearLayout(this);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams infoRowLp = new LinearLayout.LayoutParams(-1, -2);
        infoRowLp.topMargin = dp(8);
        content.addView(infoRow, infoRowLp);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(bg(0xff243548, 0));
        infoRow.addView(image, new LinearLayout.LayoutParams(dp(202), dp(291)));
        posters.load(details.poster.isEmpty() ? item.poster : details.poster, image, 202, 291);

        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(20), dp(3), dp(8), dp(3));
        infoRow.addView(meta, new LinearLayout.LayoutParams(0, -2, 1f));
        String facts = details.displayYear();
        if (!details.genre.isEmpty()) facts += (facts.isEmpty() ? "" : "   \u2022   ") +
                details.genre;
        if (!details.duration.isEmpty()) facts += (facts.isEmpty() ? "" : "   \u2022   ") +
                details.duration;
        if (!facts.isEmpty()) meta.addView(text(facts, 17, 0xffb7cfdd, false));
        if (!details.rating.isEmpty()) {
            meta.addView(text("\u2605  Provider rating: " + details.rating,
                    18, 0xffe2f0f5, true));
        }
        if (!details.rotten.isEmpty()) {
            meta.addView(text("Rotten Tomatoes: " + details.rotten,
                    18, 0xffe5efaf, true));
        } else {
            meta.addView(text("Rotten Tomatoes: not available for this title",
                    14, 0xff9db1bf, false));
        }
        if (!details.released.isEmpty()) meta.addView(text("Released: " +
                details.released, 14, 0xffb7cfdd, false));
        // addedAt is in seconds, so it is multiplied by 1000 for Date; 1,000,000,000 formats as
        // "Sep 9, 2001".
        if (item.addedAt > 0) meta.addView(text("Added to this TV service: " +
                new SimpleDateFormat("MMM d, yyyy", Locale.US)
                        .format(new Date(item.addedAt * 1000L)), 14, 0xffb7cfdd, false));
        if (!details.director.isEmpty()) meta.addView(text("Director: " +
                details.director, 14, 0xffb7cfdd, false));
        if (!details.cast.isEmpty()) meta.addView(text("Cast: " +
                details.cast, 14, 0xffb7cfdd, false));
        if (!details.ageRating.isEmpty()) meta.addView(text("Rated: " +
                details.ageRating, 14, 0xffb7cfdd, false));
        if (!details.plot.isEmpty()) {
            section("Synopsis");
            TextView plot = text(details.plot, 17, 0xffdae6ee, false);
            plot.setMaxLines(9);
            content.addView(plot);
        }
        // Shown only on the first draw, while the detail fetch is still running.
        if (!refreshing && !detailLoaded.contains(detailKey(kind, item.id))) {
            note("Checking your provider for more information\u2026");
        }

        section("Watch");
        if (kind == MediaLibraryApi.MOVIES) {
            content.addView(text("English subtitles are selected automatically if embedded. While watching, press DOWN for captions and alternate versions.",
                    14, 0xffadc2d1, false));
        }
        Button watchButton = addButton(kind == MediaLibraryApi.MOVIES ?
                "\u25B6  Play movie" : "\u25B6  Browse seasons & episodes",
                () -> {
                    if (kind == MediaLibraryApi.MOVIES) chooseMovie(item);
                    else enterSeasonsFromDetails(item);
                });
        // The toggle re-reads the stored watchlist before changing it, then redraws as a refresh
        // so scroll and focus stay put.
        VodShelf.Entry saved = VodShelf.fromItem(providerId, item, kind);
        boolean onWatchlist = VodShelf.contains(watchlist(), providerId, saved.key);
        addButton(onWatchlist ? "\u2605  Remove from Watchlist" : "\u2606  Save to Watchlist", () -> {
            List<VodShelf.Entry> shelf = VodShelf.toggle(watchlist(), saved);
            prefs.edit().putString("vod_watchlist", VodShelf.encode(shelf)).apply();
            tvProfiles.captureActive();
            drawDetails(item, kind, details, true);
        });
        String watchedKey = (kind == MediaLibraryApi.MOVIES ? "movie_" : "series_") + item.id;
        addButton(isWatched(watchedKey) ? "\u2713  Watched \u2022 Mark Unwatched" :
                "\u25CB  Mark as Watched", () -> {
                    setWatched(watchedKey, !isWatched(watchedKey));
                    drawDetails(item, kind, details, true);
                });
        if (backWasFocused && content.getChildCount() > 3) content.getChildAt(3).requestFocus();
        else focus(watchButton);
        // The scroll is restored after layout, by which time the rebuilt content has a height to
        // scroll through.
        if (refreshing && retainedScroll > 0) scroll.post(() -> {
            if (!isFinishing() && !isDestroyed()) scroll.scrollTo(0, retainedScroll);
        });
    }

    /**
     * Back from seasons redraws the series details; kind 2 is passed because only series open
     * seasons.
     */
    private void enterSeasonsFromDetails(MediaLibraryApi.Item item) {
        previousPages.push(() -> showDetails(item, MediaLibraryApi.SERIES));
        showSeasons(item);
    }

    private void enterSeasons(MediaLibraryApi.Item item, int kind, String categoryId,
                              String categoryName, int page) {
        previousPages.push(() -> showTitles(kind, categoryId, categoryName, page));
        showSeasons(item);
    }

    /**
     * Always fetches seasons fresh. Failure shows a retry page; success stores the map and renders
     * it.
     */
    private void showSeasons(MediaLibraryApi.Item item) {
        startPage(item.title, "Select a season.");
        int version = screenVersion;
        note("Loading seasons and episodes\u2026");
        io.execute(() -> {
            Map<Integer, List<MediaLibraryApi.Episode>> seasons = null;
            String error = null;
            try { seasons = MediaLibraryApi.seasons(host, user, pass, item.id); }
            catch (Exception e) { error = problem(e); }
            final Map<Integer, List<MediaLibraryApi.Episode>> finalSeasons = seasons;
            final String finalError = error;
            runOnUiThread(() -> {
                if (version != screenVersion || isFinishing()) return;
                if (finalError != null) {
                    startPage(item.title, "Season information unavailable.");
                    note(finalError);
                    focus(addButton("TRY AGAIN", () -> showSeasons(item)));
                    return;
                }
                seriesSeasons = finalSeasons;
                renderSeasons(item, finalSeasons);
            });
        });
    }

    private Map<Integer, List<MediaLibraryApi.Episode>> seriesSeasons;

    /**
     * One button per season in the map's iteration order; season 0 is labelled "Specials".
     */
    private void renderSeasons(final MediaLibraryApi.Item item,
                               Map<Integer, List<MediaLibraryApi.Episode>> seasons) {
        startPage(item.title, "Select a season");
        section("Seasons");
        Button first = null;
        for (Map.Entry<Integer, List<MediaLibraryApi.Episode>> entry : seasons.entrySet()) {
            final int seasonNumber = entry.getKey();
            String label = (seasonNumber == 0 ? "Specials" : "Season " + seasonNumber) +
                    "   \u2022   " + entry.getValue().size() + " episodes";
            Button button = addButton(label, () ->
                    enterEpisodes(item, seasonNumber, seasons));
            if (first == null) first = button;
        }
        focus(first);
    }

    /**
     * Pushes a redraw using the same season map, so BACK from episodes never refetches.
     */
    private void enterEpisodes(MediaLibraryApi.Item item, int season,
                               Map<Integer, List<MediaLibraryApi.Episode>> seasons) {
        previousPages.push(() -> renderSeasons(item, seasons));
        showEpisodes(item, season, seasons, 0);
    }

    /**
     * Twelve episodes per page with clamping; 25 episodes give 3 pages, and the last holds only
     * index 24. A missing season counts as zero episodes.
     */
    private void showEpisodes(MediaLibraryApi.Item item, int season,
                              Map<Integer, List<MediaLibraryApi.Episode>> seasons,
                              int requestedPage) {
        List<MediaLibraryApi.Episode> episodes = seasons.get(season);
        int count = episodes == null ? 0 : episodes.size();
        int pages = Math.max(1, (count + 12 - 1) / 12);
        int page = Math.max(0, Math.min(requestedPage, pages - 1));
        startPage(item.title + " / " + (season == 0 ? "Specials" : "Season " + season),
                count + " episodes  \u2022  Page " + (page + 1) + " of " + pages);
        if (count == 0) {
            note("No episodes.");
            return;
        }
        if (page > 0) addButton("\u25C0  Previous episodes", () -> showEpisodes(item, season, seasons, page - 1));
        View first = null;
        for (int index = page * 12; index < Math.min(count, (page + 1) * 12); index++) {
            final MediaLibraryApi.Episode episode = episodes.get(index);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(6), dp(10), dp(6));
            row.setFocusable(true);
            row.setClickable(true);
            row.setBackground(focusBg(false));
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(98));
            rowLp.topMargin = dp(4);
            content.addView(row, rowLp);

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(bg(0xff243548, 0));
            row.addView(image, new LinearLayout.LayoutParams(dp(140), dp(82)));
            posters.load(episode.poster, image, 140, 82);

            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(14), dp(3), dp(5), dp(3));
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
            String label = "Episode " + episode.number + "  \u2022  " + episode.title;
            TextView nameView = text(label, 17, 0xffe5f1f8, true);
            nameView.setMaxLines(2);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(nameView);
            // Episode watched flags use "episode_" plus the episode id, the same key playback
            // records through markCurrentWatched.
            if (isWatched("episode_" + episode.id)) {
                labels.addView(text("\u2713 WATCHED", 12, 0xffffe69c, true));
            }

            String details = episode.duration;
            if (!episode.plot.isEmpty()) details += (details.isEmpty() ? "" : "  \u2022  ") +
                    episode.plot;
            if (!details.isEmpty()) {
                TextView detailView = text(details, 13, 0xffb3c7d5, false);
                detailView.setMaxLines(2);
                detailView.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(detailView);
            }
            row.setOnClickListener(v -> chooseEpisode(item, episode));
            row.setOnFocusChangeListener((v, hasFocus) -> row.setBackground(focusBg(hasFocus)));
            if (first == null) first = row;
        }
        if (page + 1 < pages) {
            addButton("Next episodes  \u25B6", () -> showEpisodes(item, season, seasons, page + 1));
        }
        // The first row is focused only on page 0; on later pages the Previous button keeps focus.
        if (first != null && page == 0) first.requestFocus();
    }

    private void enterContinueFromCategory(int kind) {
        previousPages.push(() -> showCategoryList(kind));
        showContinueWatching();
    }

    /**
     * Unlike the home rail, this list is uncapped. It shows every recent title from this provider
     * with at least 30 seconds saved.
     */
    private void showContinueWatching() {
        startPage("Continue Watching",
                "Pick up where you left off. Only this provider's titles appear.");
        List<VodWatchHistory.Entry> recent =
                VodWatchHistory.decode(prefs.getString("vod_recent", ""));
        int inProgress = 0;
        View first = null;
        for (VodWatchHistory.Entry item : recent) {
            if (!providerId.equals(item.provider)
                    || savedProgress(item.key) < VodWatchHistory.MIN_RESUME_MS) continue;
            long position = savedProgress(item.key);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(7), dp(9), dp(7));
            row.setBackground(focusBg(false));
            row.setFocusable(true);
            row.setClickable(true);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(100));
            rowLp.topMargin = dp(5);
            content.addView(row, rowLp);

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(bg(0xff243548, 0));
            row.addView(image, new LinearLayout.LayoutParams(dp(92), dp(84)));
            posters.load(item.poster, image, 92, 84);

            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(15), dp(4), dp(4), dp(4));
            row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView title = text(item.title, 18, 0xffe8f2f8, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            // 125,000 ms reads "Resume at 2m 5s".
            String subtitle = "Resume at " + (position / 60_000L) + "m " +
                    ((position / 1000L) % 60L) + "s  \u2022  " +
                    (item.kind == MediaLibraryApi.MOVIES ? "Movie" : "Episode");
            labels.addView(text(subtitle, 14, 0xffaac7d8, false));
            row.setOnFocusChangeListener((v, focused) -> row.setBackground(focusBg(focused)));
            row.setOnClickListener(v -> resumeRecent(item));
            if (first == null) first = row;
            inProgress++;
        }
        if (inProgress == 0) {
            section("Nothing in progress yet");
            note("Start a movie or episode and watch for at least 30 seconds. It will appear here when you return.");
            addButton("Browse Movies", () -> enterCategoryList(MediaLibraryApi.MOVIES));
            addButton("Browse TV Shows", () -> enterCategoryList(MediaLibraryApi.SERIES));
        }
        if (first != null) first.requestFocus();
    }

    /**
     * Rebuilds a minimal movie or episode from the stored history entry, just enough to form the
     * stream URL. If building it throws, a note is shown instead of playing.
     */
    private void resumeRecent(VodWatchHistory.Entry item) {
        if (item == null || !item.valid() || !providerId.equals(item.provider)) return;
        try {
            String url;
            if (item.kind == MediaLibraryApi.MOVIES) {
                MediaLibraryApi.Item movie = new MediaLibraryApi.Item(
                        item.id(), item.title, "", item.extension, "");
                url = MediaLibraryApi.movieUrl(host, user, pass, movie);
            } else {
                MediaLibraryApi.Episode episode = new MediaLibraryApi.Episode(
                        item.id(), item.title, item.extension, 0, 0);
                url = MediaLibraryApi.episodeUrl(host, user, pass, episode);
            }
            chooseVideo(url, item);
        } catch (Exception ignored) {
            note("This title is no longer available from the provider.");
        }
    }

    /**
     * History key is "movie_" plus the id, kind 1, and the extension defaults to "mp4" when the
     * item gives none.
     */
    private void chooseMovie(MediaLibraryApi.Item item) {
        try {
            VodWatchHistory.Entry vod = new VodWatchHistory.Entry(providerId,
                    "movie_" + item.id, VodWatchHistory.safeTitle(item.title),
                    VodWatchHistory.safePoster(item.poster),
                    MediaLibraryApi.ext(item.extension, "mp4"), MediaLibraryApi.MOVIES);
            chooseVideo(MediaLibraryApi.movieUrl(host, user, pass, item), vod);
        } catch (Exception e) { note("Movie link unavailable."); }
    }

    /**
     * Episodes are stored as kind 2 under "episode_" plus the id, titled "Series • Episode", using
     * the series poster when the episode has none.
     */
    private void chooseEpisode(MediaLibraryApi.Item series,
                               MediaLibraryApi.Episode episode) {
        try {
            VodWatchHistory.Entry vod = new VodWatchHistory.Entry(providerId,
                    "episode_" + episode.id, VodWatchHistory.safeTitle(
                    series.title + " \u2022 " + episode.title), VodWatchHistory.safePoster(
                    episode.poster.isEmpty() ? series.poster : episode.poster),
                    MediaLibraryApi.ext(episode.extension, "mp4"),
                    MediaLibraryApi.SERIES);
            chooseVideo(MediaLibraryApi.episodeUrl(host, user, pass, episode), vod);
        } catch (Exception e) { note("Episode link unavailable."); }
    }

    /**
     * Looks up in order: the profile-scoped key, then, for the legacy owner profile only, the
     * provider-scoped key, then the old unscoped "progress_" key if this provider owns legacy
     * data. Negative values read as 0, and nothing found is 0.
     */
    private long savedProgress(String key) {
        String profileKey = tvProfiles.scopedProgressKey(providerId, key);
        if (prefs.contains(profileKey)) return Math.max(0L, prefs.getLong(profileKey, 0L));
        if (tvProfiles.isLegacyOwner()) {
            String scopedKey = VodWatchHistory.progressKey(providerId, key);
            if (prefs.contains(scopedKey)) return Math.max(0L, prefs.getLong(scopedKey, 0L));
            if (providerId.equals(prefs.getString("vod_legacy_owner", ""))) {
                return Math.max(0L, prefs.getLong("progress_" + key, 0L));
            }
        }
        return 0L;
    }

    /**
     * Focus is captured before any dialog opens, so BACK after playback returns to the card or row
     * that started it. More than 30 seconds saved offers a resume prompt; 95,000 ms shows "RESUME
     * from 1m 35s".
     */
    private void chooseVideo(String url, VodWatchHistory.Entry vod) {
        if (vod == null || !vod.valid()) return;
        final View selected = getCurrentFocus();
        long saved = savedProgress(vod.key);
        if (saved > VodWatchHistory.MIN_RESUME_MS) {
            String time = (saved / 60_000L) + "m " + ((saved / 1000L) % 60L) + "s";
            new AlertDialog.Builder(this)
                    .setTitle(vod.title)
                    .setItems(new String[]{"RESUME from " + time, "START FROM BEGINNING"},
                            (dialog, which) -> startVideo(url, vod, which == 0 ? saved : 0L, selected))
                    .setNegativeButton("CANCEL", (dialog, which) -> {})
                    .show();
        } else {
            startVideo(url, vod, 0L, selected);
        }
    }

    /**
     * Resets recovery, caption and subtitle state before loading, so nothing from the previous
     * title is attached or retried. The title is then put at the front of the recent list,
     * playback starts, progress saves every 15 seconds, and subtitle lookup begins for movies
     * only.
     */
    private void startVideo(String url, VodWatchHistory.Entry vod, long start, View selected) {
        cancelVodRecovery();
        playbackGeneration++;
        videoRecoveryAttempts = 0;
        videoNeedsReconnect = false;
        currentVideoUrl = url;
        currentTitle = vod.title;
        resumeKey = vod.key;
        currentVod = vod;
        if (SleepTimerPolicy.wasTriggered()) {
            // Starting a new title clears the finished sleep-timer state.
            SleepTimerPolicy.clearTrigger();
            playerView.setKeepScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        subtitleSessionId++;
        EnglishSubtitleService.cleanup(captionsDir, System.currentTimeMillis());
        // Must be reset before buildMovieMediaItem runs, or a downloaded file index from the
        // previous title would be attached.
        captionChoice = 0;
        captionOffsetMs = 0;
        userChoseCaptions = false;
        englishSubtitleFiles.clear();
        englishSubtitleNames.clear();
        subtitleLookupBusy = false;
        currentSubtitleImdbId = "";

        List<VodWatchHistory.Entry> recent = VodWatchHistory.decode(
                prefs.getString("vod_recent", ""));
        prefs.edit().putString("vod_recent", VodWatchHistory.encode(
                VodWatchHistory.prepend(recent, vod))).apply();
        tvProfiles.captureActive();

        returnToSelection = selected;
        watching = true;
        scroll.setVisibility(View.GONE);
        playbackMessage.setText("Loading " + vod.title + "\u2026");
        playbackMessage.setVisibility(View.VISIBLE);
        // Stopping first makes sure the new item replaces any current media before prepare.
        player.stop();
        player.setMediaItem(buildMovieMediaItem(url));
        player.prepare();
        if (start > 0) player.seekTo(start);
        player.play();
        handler.removeCallbacks(saveTick);
        handler.postDelayed(saveTick, 15000L);
        if (vod.kind == MediaLibraryApi.MOVIES) beginExternalCaptionLookup(vod);
    }

    /**
     * Builds the media item and, as a side effect, sets the player's text track rules. URLs
     * containing ".m3u8" are marked as HLS. Caption choice n attaches downloaded file n - 1, so
     * choice 2 uses index 1.
     */
    private MediaItem buildMovieMediaItem(String url) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(url);
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        int fileIndex = captionChoice - 1;
        if (fileIndex >= 0 && fileIndex < englishSubtitleFiles.size()) {
            File subtitle = englishSubtitleFiles.get(fileIndex);
            if (subtitle.isFile()) {
                if (captionOffsetMs != 0) {
                    try {
                        // When shifting fails the offset resets to 0 and the unshifted file is
                        // used.
                        subtitle = SrtOffset.shifted(subtitle, captionsDir, captionOffsetMs);
                    } catch (Exception exception) {
                        captionOffsetMs = 0;
                    }
                }
                MediaItem.SubtitleConfiguration subtitleConfiguration =
                        new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subtitle))
                        .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                        .setLanguage("en")
                        .setLabel("Classic Cable English alternative")
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build();
                builder.setSubtitleConfigurations(Collections.singletonList(subtitleConfiguration));
            }
        }
        // Choice -1 disables text tracks, 0 lets the default English track be picked, and n > 0
        // prefers the attached file by its label.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, captionChoice < 0)
                .setPreferredTextLanguage("en")
                .setPreferredTextLabels(captionChoice > 0 ?
                        new String[]{"Classic Cable English alternative"} : new String[0])
                .setSelectTextByDefault(captionChoice >= 0)
                .build());
        return builder.build();
    }

    /**
     * A side-loaded subtitle change needs a new media item, so the player is reloaded at the same
     * position and play state. The generation is bumped first so a pending retry for the old load
     * does nothing.
     */
    private void applyCaptionChoice(int choice) {
        if (!watching) return;
        if (captionChoice != choice) captionOffsetMs = 0;
        captionChoice = choice;
        userChoseCaptions = true;
        long position = Math.max(0L, player.getCurrentPosition());
        boolean playing = player.getPlayWhenReady();
        playbackGeneration++;
        cancelVodRecovery();
        try {
            player.stop();
            player.setMediaItem(buildMovieMediaItem(currentVideoUrl));
            player.prepare();
            player.seekTo(position);
            player.setPlayWhenReady(playing);
            playbackMessage.setText(choice < 0 ? "Captions off" : choice == 0 ?
                    "English embedded captions (when available)" :
                    "English captions: version " + choice);
            playbackMessage.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> {
                if (watching && player.isPlaying()) playbackMessage.setVisibility(View.GONE);
            }, 2300L);
        } catch (Exception e) {
            playbackMessage.setText("Could not apply subtitles. Press DOWN to try again.");
            playbackMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only downloaded SRT files can be shifted. The new offset is bounded by SrtOffset.bound and
     * applied by reloading with the same choice; since the choice is unchanged, applyCaptionChoice
     * keeps the offset.
     */
    private void shiftSubtitleTiming(int deltaMs) {
        if (captionChoice < 1 || captionChoice > englishSubtitleFiles.size()) {
            new AlertDialog.Builder(this)
                    .setTitle("Subtitle Sync")
                    .setMessage("Timing adjustment works for downloaded English SRT subtitles. Embedded captions cannot be shifted here. Select an English alternative first.")
                    .setPositiveButton("OK", (d, w) -> {})
                    .show();
            return;
        }
        captionOffsetMs = SrtOffset.bound(captionOffsetMs + deltaMs);
        applyCaptionChoice(captionChoice);
        // Overwrites the message applyCaptionChoice just set, which still disappears on that
        // method's delayed hide.
        playbackMessage.setText("Subtitle timing: " + SrtOffset.display(captionOffsetMs));
        playbackMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Item 0 is embedded captions, 1 is off, and items 2 up to firstTimingOption - 1 are downloads
     * mapped to choice which - 1 (item 2 is choice 1, file index 0). Three timing rows follow;
     * later status rows have no action.
     */
    private void showCaptionsMenu() {
        if (!watching) return;
        List<String> options = new ArrayList<>();
        options.add("English captions (embedded / provider, if available)");
        options.add("Captions Off");
        for (int index = 0; index < englishSubtitleFiles.size(); index++) {
            String name = englishSubtitleNames.get(index);
            options.add("English alternative " + (index + 1) + " \u2022 " + name);
        }
        final int firstTimingOption = options.size();
        options.add("\u25C0  Subtitles 0.5 seconds EARLIER");
        options.add("\u25B6  Subtitles 0.5 seconds LATER");
        options.add("\u21BA  Reset subtitle timing (" +
                SrtOffset.display(captionOffsetMs) + ")");
        if (subtitleLookupBusy) {
            options.add("Online English versions still loading\u2026");
        }
        if (englishSubtitleFiles.isEmpty() && !subtitleLookupBusy) {
            options.add(prefs.getBoolean("auto_external_captions", false) ?
                    "No online English subtitles found for this title" :
                    "Online subtitles: enable an OpenSubtitles API key in Admin Settings");
        }
        new AlertDialog.Builder(this)
                .setTitle("English Subtitles \u2022 Sync: " +
                        SrtOffset.display(captionOffsetMs))
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) applyCaptionChoice(0);
                    else if (which == 1) applyCaptionChoice(-1);
                    else if (which >= 2 && which < firstTimingOption) applyCaptionChoice(which - 1);
                    else if (which == firstTimingOption) shiftSubtitleTiming(-500);
                    else if (which == firstTimingOption + 1) shiftSubtitleTiming(500);
                    else if (which == firstTimingOption + 2) shiftSubtitleTiming(-captionOffsetMs);
                })
                .setNeutralButton("\u23F2 SLEEP TIMER", (dialog, which) -> showSleepTimerDialog())
                .setNegativeButton("CLOSE", (dialog, which) -> {})
                .show();
    }

    /**
     * Runs only when automatic captions are enabled and the key passes validKey. The ID is taken
     * from cached details or fetched, candidates are searched, and each file is downloaded in turn
     * on the worker thread. Each file is posted to the UI only if the same session and title are
     * still playing.
     */
    private void beginExternalCaptionLookup(final VodWatchHistory.Entry vod) {
        if (!prefs.getBoolean("auto_external_captions", false)) return;
        final String apiKey = prefs.getString("opensubtitles_api_key", "");
        if (!EnglishSubtitleService.validKey(apiKey)) return;
        MediaLibraryApi.Details cached = detailsCache.get(detailKey(MediaLibraryApi.MOVIES, vod.id()));
        final String cachedImdb = cached == null ? "" : cached.imdbId;
        subtitleLookupBusy = true;
        final int session = subtitleSessionId;
        io.execute(() -> {
            String imdb = cachedImdb;
            if (!EnglishSubtitleService.validImdb(imdb)) {
                try {
                    MediaLibraryApi.Details details = MediaLibraryApi.details(
                            host, user, pass, MediaLibraryApi.MOVIES, vod.id());
                    imdb = details.imdbId;
                } catch (Exception ignored) { }
            }
            List<EnglishSubtitleService.Candidate> candidates = new ArrayList<>();
            if (EnglishSubtitleService.validImdb(imdb)) {
                try { candidates = EnglishSubtitleService.search(apiKey, imdb); }
                catch (Exception ignored) { candidates = new ArrayList<>(); }
            }
            int fileIndex = 0;
            for (EnglishSubtitleService.Candidate candidate : candidates) {
                // The index is taken before each download, so file names stay distinct even when a
                // download fails.
                final int currentIndex = fileIndex++;
                File downloaded = null;
                try {
                    String name = EnglishSubtitleService.safeFilename(providerId, vod.key,
                            currentIndex);
                    downloaded = EnglishSubtitleService.download(
                            apiKey, candidate, captionsDir, name);
                } catch (Exception ignored) { }
                final File result = downloaded;
                runOnUiThread(() -> {
                    if (!watching || isFinishing() || isDestroyed() ||
                            session != subtitleSessionId || !vod.key.equals(resumeKey)) return;
                    if (result != null) {
                        englishSubtitleFiles.add(result);
                        englishSubtitleNames.add(candidate.release);
                        // Only the first downloaded version is applied automatically.
                        if (!userChoseCaptions && englishSubtitleFiles.size() == 1) {
                            applyAutoCaptionChoice(1);
                        }
                    }
                });
            }
            // Posted after every file result, so the busy flag clears only after all downloads,
            // and only if no newer session has started.
            runOnUiThread(() -> {
                if (session == subtitleSessionId) subtitleLookupBusy = false;
            });
        });
    }

    /**
     * Applies a choice without counting it as the viewer's own, so a later manual pick still
     * counts and the automatic path stays open.
     */
    private void applyAutoCaptionChoice(int choice) {
        applyCaptionChoice(choice);
        userChoseCaptions = false;
    }

    /**
     * Drops any queued retry and the deferred-reconnect flag; the retry counter is left alone.
     */
    private void cancelVodRecovery() {
        if (videoRetryTask != null) handler.removeCallbacks(videoRetryTask);
        videoRetryTask = null;
        videoNeedsReconnect = false;
    }

    /**
     * Defers to onStart when in the background, allows one pending retry at a time, and stops with
     * a final message once VodRecoveryPolicy.shouldRetry refuses. The resume position and
     * generation are captured now, so a retry that fires after a newer load or a BACK does
     * nothing.
     */
    private void scheduleVodRecovery(String reason) {
        if (!watching) return;
        if (!appForeground) {
            videoNeedsReconnect = true;
            return;
        }
        if (videoRetryTask != null) return;
        if (!VodRecoveryPolicy.shouldRetry(videoRecoveryAttempts)) {
            playbackMessage.setText("This title stopped playing (" + reason +
                    ").\nAutomatic recovery was unsuccessful.\nPress BACK for the library.");
            playbackMessage.setVisibility(View.VISIBLE);
            return;
        }
        int attempt = ++videoRecoveryAttempts;
        long resumeAt = VodRecoveryPolicy.resumeAt(player.getCurrentPosition(),
                savedProgress(resumeKey));
        int generation = playbackGeneration;
        playbackMessage.setText("Reconnecting your movie or show\u2026  (" +
                attempt + "/" + VodRecoveryPolicy.MAX_RETRIES + ")\nPress BACK for the library");
        playbackMessage.setVisibility(View.VISIBLE);
        videoRetryTask = () -> {
            videoRetryTask = null;
            if (!watching || generation != playbackGeneration) return;
            if (!appForeground) {
                videoNeedsReconnect = true;
                return;
            }
            tryVodReconnect(resumeAt, generation);
        };
        handler.postDelayed(videoRetryTask, VodRecoveryPolicy.delayMillis(attempt));
    }

    /**
     * Rechecks every condition, since it can run late from a posted task or from onStart. A reload
     * that throws shows a final message rather than retrying again.
     */
    private void tryVodReconnect(long resumeAt, int generation) {
        if (!watching || !appForeground || playbackGeneration != generation ||
                currentVideoUrl.isEmpty()) return;
        try {
            player.stop();
            player.setMediaItem(buildMovieMediaItem(currentVideoUrl));
            player.prepare();
            if (resumeAt > 0L) player.seekTo(resumeAt);
            player.play();
        } catch (Exception recoveryError) {
            playbackMessage.setText("Could not reconnect. Press BACK for the library.");
            playbackMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reschedules itself every 15 seconds only while watching, so it ends by itself after BACK or
     * a sleep stop.
     */
    private final Runnable saveTick = new Runnable() {
        @Override public void run() {
            saveProgress();
            if (watching) handler.postDelayed(this, 15000L);
        }
    };

    /**
     * Writes only the profile-scoped key. A non-positive position writes nothing, so a title that
     * has not started never overwrites an earlier resume point with 0.
     */
    private void saveProgress() {
        if (!watching || resumeKey.isEmpty() || player == null) return;
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        if (position <= 0) return;

        SharedPreferences.Editor edit = prefs.edit();
        String profileProgressKey = tvProfiles.scopedProgressKey(providerId, resumeKey);
        // The duration is stored only when known and under 24 hours; the player reports an unknown
        // duration as a negative value.
        if (duration > 0 && duration < 86_400_000L) {
            edit.putLong(durationKey(resumeKey), duration);
        }
        // Near the end, count the title as watched and clear its resume point.
        boolean watched = duration > 0 && position >= duration * 95L / 100L;
        // Within 30 seconds of the end, or at 95%, the resume point is cleared: a 100-minute title
        // counts as watched from 95 minutes, and a 2-hour title at 1:59:45 has 15 seconds left and
        // is cleared.
        if (duration > 0 && (duration - position < 30_000L || watched)) {
            edit.putLong(profileProgressKey, 0L);
        } else {
            edit.putLong(profileProgressKey, position);
        }
        edit.apply();
        if (watched) markCurrentWatched();
    }

    /**
     * Needs the library mode switch and all three credentials to be non-empty.
     */
    private boolean validSource() {
        return prefs.getBoolean("xtream_mode", false) &&
                !host.isEmpty() && !user.isEmpty() && !pass.isEmpty();
    }

    /**
     * Turns a failure into a viewer message by matching text in the exception message first
     * (401/403 before 404), then the exception type, else naming the exception class.
     */
    private String problem(Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage();
        if (message.contains("401") || message.contains("403")) {
            return "The provider did not authorize this request.";
        }
        if (message.contains("404")) return "This provider does not support this library endpoint.";
        if (message.contains("TOO_LARGE")) return "This category is too large for the device to load.";
        if (message.contains("SERIES_EPISODES")) return "No episode listings were returned.";
        if (e instanceof SocketTimeoutException) return "The TV service timed out.";
        if (e instanceof UnknownHostException) return "The TV service address could not be found.";
        return "The provider couldn't load these titles (" + e.getClass().getSimpleName() + ").";
    }

    /**
     * While watching, remote keys control playback: BACK leaves, DOWN/MENU/INFO/CAPTIONS open the
     * captions menu, OK or play/pause toggles, and LEFT/RIGHT seek. Repeats are ignored for the
     * menu and the toggle so holding a key does not stack dialogs or flip play state.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (watching) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                back();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_MENU ||
                    keyCode == KeyEvent.KEYCODE_INFO ||
                    keyCode == KeyEvent.KEYCODE_CAPTIONS) {
                if (event.getRepeatCount() == 0) showCaptionsMenu();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (event.getRepeatCount() > 0) return true;
                if (player.isPlaying()) player.pause(); else player.play();
                playbackMessage.setText(player.isPlaying() ?
                        "Playing \u2022 BACK: Library" : "Paused \u2022 OK: Play  \u2022 BACK: Library");
                playbackMessage.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> {
                    if (watching && player.isPlaying()) {
                        playbackMessage.setVisibility(View.GONE);
                    }
                }, 2600L);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Seeks 10 seconds either way, never before 0; from 4 seconds, LEFT lands at 0.
                long delta = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? 10_000 : -10_000;
                player.seekTo(Math.max(0, player.getCurrentPosition() + delta));
                playbackMessage.setText(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ?
                        "Forward 10 seconds" : "Back 10 seconds");
                playbackMessage.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> {
                    if (watching) playbackMessage.setVisibility(View.GONE);
                }, 2200L);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        // Outside playback only BACK is handled here; other keys go to the platform for normal
        // focus movement.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Routes the system back action through the same back() logic as the BACK key.
     */
    @Override public void onBackPressed() { back(); }
}
