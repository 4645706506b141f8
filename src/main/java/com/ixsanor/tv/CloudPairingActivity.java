/*
 * Runs a television's cloud pairing screen. Start requests a session on a single background
 * executor and shows its QR image and display code. A main-thread handler then polls for phone
 * approval every four seconds until approval, expiry or destruction. After approval, Confirm
 * exchanges the session for a device credential, stores it and switches the screen to a connected
 * state. The fields current, approved, paired, busy, destroyed and expiresAt are changed only on
 * the main thread: background tasks hand results back through runOnUiThread, and each callback
 * rechecks destroyed and, where it matters, that the session is still current.
 */
package com.ixsanor.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudPairingActivity extends Activity {
    /**
     * Delay between approval polls, in milliseconds; used both for the first poll after a session
     * arrives and for every reschedule.
     */
    private static final long POLL_MS = 4_000L;
    private static final int BG = 0xff0a1420, PANEL = 0xff122a3b, EDGE = 0xff31536a;
    private static final int TEXT = 0xfff3f7fa, MUTED = 0xffa7c0cf, ACCENT = 0xff91d5ed;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every network call in submission order, so a cancel queued by expire
     * runs only after any poll already on the queue.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private CloudPairingClient.Session current;
    private TextView title, code, status, countdown, qrHint, approvedBy; private ImageView qr;
    private Button start, confirm, cancel;
    /**
     * busy blocks repeat presses of Start or Confirm while a request is in flight; approved ends
     * polling; paired is terminal; destroyed turns every late callback into a no-op.
     */
    private boolean approved = false, paired = false, destroyed = false, busy = false;
    /**
     * Deadline on the elapsedRealtime clock, which wall-clock changes do not move; zero until a
     * session arrives.
     */
    private long expiresAt = 0L;
    private final Runnable poll = new Runnable() { @Override public void run() { pollStatus(); } };
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (current != null && !paired) {
            // Adding 999 before the integer division rounds up to whole seconds: 4001 ms left
            // gives 5, exactly 1000 ms gives 1. A large negative difference, such as -2000 ms,
            // gives -1, which Math.max clamps to 0.
            long remaining = Math.max(0, (expiresAt - SystemClock.elapsedRealtime() + 999L) / 1000L);
            countdown.setText(String.format(Locale.US, "Code expires in %d:%02d", remaining / 60, remaining % 60));
            // expire clears current, so later ticks skip this block until a new session is shown.
            if (remaining == 0L) expire();
        }
        // The tick reschedules itself every second for the life of the screen; onDestroy also
        // removes any pending run.
        if (!destroyed) ui.postDelayed(this, 1000L);
    }};

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep the screen on and keep the pairing code out of recents and screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        buildScreen();
        // Starts the countdown loop at once; until a session exists, each run only reschedules
        // itself.
        ui.post(tick);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 1.5, 1 dp gives 1.5 + 0.5 =
     * 2 px.
     */
    private int dp(float value) {
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }

    /**
     * The radius is given in dp; the stroke width is always 1 dp.
     */
    private GradientDrawable rounded(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView value = new TextView(this);
        value.setText(text); value.setTextColor(color); value.setTextSize(size); value.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return value;
    }

    /**
     * Builds a fresh background on every focus change: a lighter fill and a white outline when
     * focused, so remote D-pad focus is visible. Primary buttons use the accent fill with dark
     * text.
     */
    private Button action(String text, boolean primary) {
        Button value = new Button(this);
        value.setAllCaps(false); value.setText(text); value.setTextSize(16); value.setTextColor(primary ? BG : TEXT);
        value.setBackground(rounded(primary ? ACCENT : 0xff214258, primary ? ACCENT : EDGE, 10));
        value.setMinHeight(dp(52));
        value.setOnFocusChangeListener((view, focused) -> value.setBackground(rounded(
                focused ? (primary ? 0xffb5e9f5 : 0xff375d73) : primary ? ACCENT : 0xff214258,
                focused ? Color.WHITE : primary ? ACCENT : EDGE, 10)));
        return value;
    }

    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setBackgroundColor(BG); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.setPadding(dp(34), dp(18), dp(34), dp(16));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        setContentView(scroll);

        TextView heading = label("CLASSIC CABLE  /  SECURE SETUP", 13, ACCENT, true);
        root.addView(heading);
        title = label("Connect this television", 32, TEXT, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, dp(58)); titleParams.topMargin = dp(4);
        root.addView(title, titleParams);
        TextView explanation = label("Use your phone to approve this TV. Your provider account stays on this device. You can disconnect cloud access later.", 16, MUTED, false);
        root.addView(explanation);

        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.HORIZONTAL); body.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2); bodyParams.topMargin = dp(12);
        root.addView(body, bodyParams);

        LinearLayout qrPanel = new LinearLayout(this); qrPanel.setOrientation(LinearLayout.VERTICAL); qrPanel.setGravity(Gravity.CENTER);
        qrPanel.setPadding(dp(22), dp(20), dp(22), dp(20)); qrPanel.setBackground(rounded(PANEL, EDGE, 18));
        // Size the QR panel relative to the screen, within fixed bounds.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example at 1920×1080 px with density 2: dp(410) is 820 and 0.43 × 1920 is 825, so the
        // panel is 820 px wide.
        int panelWidth = Math.min(dp(410), (int) (metrics.widthPixels * 0.43f));
        // Same screen: dp(300) is 600, 0.30 × 1920 is 576 and 0.40 × 1080 is 432, so the smallest,
        // 432, is kept; it is above the dp(170) = 340 floor.
        int qrSize = Math.max(dp(170), Math.min(dp(300), Math.min((int) (metrics.widthPixels * 0.30f), (int) (metrics.heightPixels * 0.40f))));
        body.addView(qrPanel, new LinearLayout.LayoutParams(panelWidth, -2));
        qr = new ImageView(this); qr.setContentDescription("QR code for private family TV setup");
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER); qr.setBackground(rounded(Color.WHITE, 0xffb4d9e7, 10));
        qr.setPadding(dp(10), dp(10), dp(10), dp(10));
        qrPanel.addView(qr, new LinearLayout.LayoutParams(qrSize, qrSize));
        // INVISIBLE, not GONE, keeps the square's space reserved, so the layout does not shift
        // when the bitmap appears.
        qr.setVisibility(View.INVISIBLE);
        qrHint = label("Choose Start pairing to generate a five-minute QR code.", 16, MUTED, false); qrHint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, dp(60)); hintParams.topMargin = dp(14);
        qrPanel.addView(qrHint, hintParams);
        code = label("— — — — — —", 34, TEXT, true); code.setGravity(Gravity.CENTER); code.setLetterSpacing(0.14f);
        qrPanel.addView(code);
        countdown = label("", 14, ACCENT, false); countdown.setGravity(Gravity.CENTER);
        qrPanel.addView(countdown);

        LinearLayout steps = new LinearLayout(this); steps.setOrientation(LinearLayout.VERTICAL); steps.setPadding(dp(34), dp(8), dp(10), dp(8));
        // Zero width with weight 1 lets the steps column take whatever row width the QR panel
        // leaves.
        body.addView(steps, new LinearLayout.LayoutParams(0, -2, 1f));
        steps.addView(label("1   Scan the QR code with your phone", 20, TEXT, true));
        TextView two = label("2   Match the six-digit number on both screens", 20, TEXT, true);
        LinearLayout.LayoutParams afterOne = new LinearLayout.LayoutParams(-1, -2); afterOne.topMargin = dp(22);
        steps.addView(two, afterOne);
        TextView three = label("3   Confirm this device using your TV remote", 20, TEXT, true);
        LinearLayout.LayoutParams afterTwo = new LinearLayout.LayoutParams(-1, -2); afterTwo.topMargin = dp(22);
        steps.addView(three, afterTwo);
        status = label("Cloud pairing is optional. Normal television viewing will continue to work without it.", 16, MUTED, false);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2); statusParams.topMargin = dp(26);
        steps.addView(status, statusParams);
        approvedBy = label("", 15, ACCENT, false);
        LinearLayout.LayoutParams approvedParams = new LinearLayout.LayoutParams(-1, -2); approvedParams.topMargin = dp(12);
        steps.addView(approvedBy, approvedParams);

        LinearLayout buttons = new LinearLayout(this); buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(-1, dp(62)); buttonRowParams.topMargin = dp(18);
        root.addView(buttons, buttonRowParams);
        start = action("Start pairing", true); confirm = action("Confirm TV pairing", true); cancel = action("Return to television", false);
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(0, dp(56), 1); startParams.rightMargin = dp(12); buttons.addView(start, startParams);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(56), 1); confirmParams.rightMargin = dp(12); buttons.addView(confirm, confirmParams);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(56), 1));
        // Stays hidden until a poll reports approval.
        confirm.setVisibility(View.GONE);
        start.setOnClickListener(view -> begin());
        confirm.setOnClickListener(view -> confirm());
        cancel.setOnClickListener(view -> finish());
        // Gives the remote an initial focus target.
        start.requestFocus();
    }

    /**
     * Start stays disabled after a successful request; only a failed request or expire enables it
     * again.
     */
    private void begin() {
        if (busy || destroyed || paired) return;
        busy = true; start.setEnabled(false); status.setText("Requesting a secure pairing code…");
        network.execute(() -> {
            try {
                CloudPairingClient.Session session = CloudPairingClient.start("Classic Cable TV");
                // The QR bitmap is rendered on the worker thread as well, so the main thread only
                // installs it.
                Bitmap bitmap = CloudQrRenderer.render(session.qrToken, 410);
                runOnUiThread(() -> {
                    // onDestroy has shut the executor down, so the late session is withdrawn on a
                    // thread of its own.
                    if (destroyed) { new Thread(() -> CloudPairingClient.cancel(session)).start(); return; }
                    // Clears any approval left from an earlier session.
                    current = session; approved = false;
                    // Example: expires_in_seconds of 300 sets the deadline 300 000 ms ahead, so
                    // the next tick shows 5:00.
                    expiresAt = SystemClock.elapsedRealtime() + (session.expiresSeconds * 1000L);
                    qr.setImageBitmap(bitmap); qr.setVisibility(View.VISIBLE); qrHint.setText("Scan this QR with your phone");
                    code.setText(session.code); countdown.setVisibility(View.VISIBLE);
                    status.setText("On your phone, verify the same six-digit number and approve this television.");
                    // Removing the poll before posting keeps at most one poll pending.
                    busy = false; ui.removeCallbacks(poll); ui.postDelayed(poll, POLL_MS);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    busy = false; start.setEnabled(true);
                    status.setText("Cloud service unavailable. Your TV still works normally. You can retry later.");
                });
            }
        });
    }

    /**
     * Captures the session being polled; if expire or a new session replaces current before the
     * reply arrives, the reply is ignored.
     */
    private void pollStatus() {
        CloudPairingClient.Session sessionAtStart = current;
        // No further request once approved or paired, which ends the polling loop.
        if (destroyed || sessionAtStart == null || paired || approved) return;
        network.execute(() -> {
            try {
                CloudPairingClient.Approval result = CloudPairingClient.status(sessionAtStart);
                runOnUiThread(() -> {
                    if (destroyed || current != sessionAtStart || paired) return;
                    // Only "approved" moves on; "pending" reschedules the next poll.
                    if (result.requiresConfirmation()) {
                        approved = true; qrHint.setText("Approved on phone — confirm with TV remote.");
                        status.setText("The household owner approved this request. Choose Confirm TV pairing to connect.");
                        approvedBy.setText("Household: " + result.household + "    Profile: " + result.profile);
                        confirm.setVisibility(View.VISIBLE); confirm.requestFocus();
                    } else ui.postDelayed(poll, POLL_MS);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (destroyed || current != sessionAtStart || paired) return;
                    // A failed poll after the deadline switches to the expired state; before the
                    // deadline it keeps polling.
                    if (SystemClock.elapsedRealtime() >= expiresAt) expire();
                    else { status.setText("Still checking for approval. Make sure your phone has completed the pairing request."); ui.postDelayed(poll, POLL_MS); }
                });
            }
        });
    }

    /**
     * Requires an approved, current session and no request in flight.
     */
    private void confirm() {
        CloudPairingClient.Session sessionAtStart = current;
        if (sessionAtStart == null || !approved || busy || destroyed || paired) return;
        busy = true; confirm.setEnabled(false); status.setText("Securing this device…");
        network.execute(() -> {
            try {
                CloudPairingClient.Credential credential = CloudPairingClient.confirm(sessionAtStart);
                // Preferences are opened and written on the worker thread.
                android.content.SharedPreferences preferences = getSharedPreferences("classic_cable_prefs", MODE_PRIVATE);
                boolean saved = CloudDeviceVault.save(preferences, credential.deviceId, credential.token);
                // If storing fails, the newly issued token is sent for server-side revocation
                // before the failure is raised and reported.
                if (!saved) {
                    CloudPairingClient.revokeSelf(credential.token);
                    throw new IllegalStateException("Key storage unavailable");
                }
                runOnUiThread(() -> {
                    // If the screen was destroyed by now, the credential is already saved but the
                    // UI is left untouched.
                    if (destroyed) return;
                    // Clearing current and setting paired stops ticks and polls and stops
                    // onDestroy from cancelling the finished session.
                    current = null; paired = true; ui.removeCallbacks(poll); qr.setVisibility(View.INVISIBLE);
                    code.setText("CONNECTED"); qrHint.setText("Secure device pairing completed");
                    countdown.setText(""); approvedBy.setText(""); confirm.setVisibility(View.GONE); start.setVisibility(View.GONE);
                    cancel.setText("Return to TV");
                    status.setText("This television is paired. Cloud syncing will remain off until separately enabled in settings.");
                    cancel.requestFocus();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    // approved stays true, so Confirm can be retried with the same session.
                    busy = false; confirm.setEnabled(true);
                    status.setText("Could not securely save pairing. Your TV settings are unchanged. Return and retry later.");
                });
            }
        });
    }

    /**
     * Runs on the main thread, from a tick that reaches zero or from a poll failing past the
     * deadline. Resets the screen for a fresh Start and asks the server to cancel the old session
     * in the background.
     */
    private void expire() {
        CloudPairingClient.Session expiredSession = current;
        current = null; approved = false;
        busy = false; ui.removeCallbacks(poll); qr.setImageDrawable(null); qr.setVisibility(View.INVISIBLE);
        code.setText("EXPIRED"); countdown.setText(""); qrHint.setText("This pairing code has expired.");
        approvedBy.setText(""); confirm.setVisibility(View.GONE);
        start.setVisibility(View.VISIBLE); start.setEnabled(true); start.requestFocus();
        status.setText("Generate a new QR code to try again.");
        if (expiredSession != null) network.execute(() -> CloudPairingClient.cancel(expiredSession));
    }

    @Override protected void onDestroy() {
        // Passing null removes every pending tick and poll.
        destroyed = true; ui.removeCallbacksAndMessages(null);
        CloudPairingClient.Session session = current; current = null;
        if (session != null && !paired) {
            // The cancel is queued before shutdown, and shutdown still runs tasks already queued,
            // so the withdrawal is sent.
            try { network.execute(() -> CloudPairingClient.cancel(session)); } catch (Exception ignored) {}
        }
        network.shutdown();
        super.onDestroy();
    }
}
