package com.ixsanor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the TV's part for tests and the start runner: starts an activity as the system would,
 * sends remote keys, picks dialog entries by label, types into fields and reads the screen.
 */
final class TvHost {
    static final String PROVIDER = "http://127.0.0.1:8800";
    final ActivityController<? extends Activity> controller;
    final Activity activity;

    private static final java.util.List<TvHost> OPEN = new java.util.ArrayList<>();

    /** Set by the start command: while the host waits, the TV's clock follows real time (tests move it themselves). */
    static boolean realClock;
    private static long clockAt;

    private TvHost(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        OPEN.add(this);
    }

    /** Ends every activity a test started, so no player or worker outlives the test. */
    static void closeAll() {
        for (TvHost host : OPEN) {
            try {
                host.controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // Destroyed by the test itself.
            }
        }
        OPEN.clear();
    }

    /** The player behind the activity's PlayerView. */
    androidx.media3.common.Player player() {
        return findPlayer(activity.getWindow().getDecorView());
    }

    private static androidx.media3.common.Player findPlayer(View view) {
        if (view instanceof androidx.media3.ui.PlayerView) return ((androidx.media3.ui.PlayerView) view).getPlayer();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.media3.common.Player found = findPlayer(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The launcher, as the home screen starts it. */
    static TvHost launch() {
        // A TV is never in touch mode, so buttons take the remote's focus.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        return new TvHost(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    static TvHost start(Class<? extends Activity> type, Intent intent) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return new TvHost(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the UI thread until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Robolectric's System.currentTimeMillis is the TV's clock; the wait is in real time.
        long end = java.time.Instant.now().toEpochMilli() + timeoutMs;
        while (true) {
            if (realClock) followRealTime();
            else shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (java.time.Instant.now().toEpochMilli() > end) return false;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Moves the TV's clock on by the real time passed since the last call, in slices, so delayed work runs on time. */
    private static void followRealTime() {
        long now = java.time.Instant.now().toEpochMilli();
        if (clockAt == 0) clockAt = now;
        for (; clockAt + 10 <= now; clockAt += 10) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean waitForText(String text, long timeoutMs) {
        return waitFor(() -> screen().contains(text), timeoutMs);
    }

    /** The showing dialog of this activity, if any. */
    Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest == null || !latest.isShowing()) return null;
        android.content.Context owner = latest.getContext();
        while (owner != activity && owner instanceof android.content.ContextWrapper) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return owner == activity ? latest : null;
    }

    void key(int code) {
        Dialog dialog = dialog();
        long now = SystemClock.uptimeMillis();
        if (dialog != null) {
            View focused = dialog.getCurrentFocus();
            if (code == KeyEvent.KEYCODE_BACK) dialog.onBackPressed();
            else if (focused != null && (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP)) {
                View next = focused.focusSearch(code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : View.FOCUS_UP);
                if (next != null) next.requestFocus();
            } else {
                dialog.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                dialog.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
            }
        } else {
            boolean handled = activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
            int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View focused = activity.getCurrentFocus();
            // What the system does with an arrow key that nothing on screen took: move the focus.
            if (!handled && direction != 0 && focused != null) {
                View next = focused.focusSearch(direction);
                if (next != null) next.requestFocus();
            }
        }
        waitFor(() -> true, 0);
    }

    /** OK held for about a second: the first press, a repeat and the release. */
    void holdOk() {
        long down = SystemClock.uptimeMillis();
        int ok = KeyEvent.KEYCODE_DPAD_CENTER;
        activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, ok, 0));
        activity.dispatchKeyEvent(new KeyEvent(down, down + 1000, KeyEvent.ACTION_DOWN, ok, 1));
        activity.dispatchKeyEvent(new KeyEvent(down, down + 1100, KeyEvent.ACTION_UP, ok, 0));
        waitFor(() -> true, 0);
    }

    /** Picks the first entry or button of the showing dialog, else a button on screen, whose label contains the text. */
    void choose(String label) {
        Dialog dialog = dialog();
        if (dialog == null) {
            View button = findButton(activity.getWindow().getDecorView(), label);
            if (button == null) throw new AssertionError("No choice " + label + "\n" + screen());
            button.performClick();
            waitFor(() -> true, 0);
            return;
        }
        if (!(dialog instanceof AlertDialog)) throw new AssertionError("No dialog for " + label + "\n" + screen());
        AlertDialog alert = (AlertDialog) dialog;
        ListView list = alert.getListView();
        if (list != null) {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (String.valueOf(adapter.getItem(i)).contains(label)) {
                    list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                    waitFor(() -> true, 0);
                    return;
                }
            }
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE
                    && alert.getButton(which).getText().toString().contains(label)) {
                alert.getButton(which).performClick();
                waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("No choice " + label + "\n" + screen());
    }

    /** Types into the focused field of the showing dialog. */
    void type(String text) {
        Dialog dialog = dialog();
        View focused = dialog == null ? activity.getCurrentFocus() : dialog.getCurrentFocus();
        if (!(focused instanceof EditText)) throw new AssertionError("No field has focus\n" + screen());
        ((EditText) focused).setText(text);
    }

    /** Types into the dialog field whose hint contains the text. */
    void fill(String hint, String text) {
        EditText field = find(dialog().getWindow().getDecorView(), hint);
        if (field == null) throw new AssertionError("No field " + hint + "\n" + screen());
        field.requestFocus();
        field.setText(text);
    }

    /** The innermost clickable view whose text contains the label. */
    private static View findButton(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        if (!view.isClickable()) return null;
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString().contains(label) ? view : null;
    }

    private static EditText find(View view, String hint) {
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible text of the activity, then of the showing dialog. */
    String screen() {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), out);
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                ListAdapter adapter = ((AlertDialog) dialog).getListView().getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) out.append("- ").append(adapter.getItem(i)).append('\n');
            }
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view instanceof ListView) return;
        if (view instanceof GuideView) {
            GuideView.Source guide = (GuideView.Source) view.getContext();
            out.append("[guide]\n");
            for (int i = Math.max(0, guide.highlightedIndex() - 3); i < Math.min(guide.channels().size(), guide.highlightedIndex() + 5); i++) {
                Channel channel = guide.channels().get(i);
                out.append(i == guide.highlightedIndex() ? "> " : "  ").append(guide.displayNumber(channel)).append("  ")
                        .append(channel.name).append(guide.isFavorite(channel) ? " \u2605" : "").append("  ")
                        .append(guide.epg().now(channel)).append('\n');
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isFocused() ? "> " : "").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
