package com.ixsanor.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app under Robolectric as the TV would, with the steps given in
 * -Dsteps (separated by ";"): UP, DOWN, LEFT, RIGHT, OK, HOLD_OK, BACK, INFO, MENU, PREV, a dialog
 * choice by label ("choose:Label"), text for the focused field ("type:text") and a wait for
 * network results ("wait:seconds" or "wait:text to see"). It prints the screen after each step and
 * saves a screenshot to -Dshot (default target/screen.png). Activities the app starts are started
 * in turn, and a finished one returns to the one below. The app's clock follows real time, as on
 * a TV. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class TvRemote {
    @Test
    public void run() throws Exception {
        TvHost.realClock = true;
        TvHost tv = TvHost.launch();
        java.util.ArrayDeque<TvHost> opened = new java.util.ArrayDeque<>();
        System.out.println("== start\n" + tv.screen());
        for (String raw : System.getProperty("steps", "").split(";")) {
            String step = raw.trim();
            if (step.isEmpty()) continue;
            if (step.startsWith("choose:")) tv.choose(step.substring(7));
            else if (step.startsWith("type:")) tv.type(step.substring(5));
            else if (step.startsWith("wait:") && step.substring(5).matches("\\d+")) {
                long wait = 1000L * Integer.parseInt(step.substring(5)), until = java.time.Instant.now().toEpochMilli() + wait;
                TvHost.waitFor(() -> java.time.Instant.now().toEpochMilli() > until, wait + 1000);
            } else if (step.startsWith("wait:")) tv.waitForText(step.substring(5), 30_000);
            else if (step.equals("HOLD_OK")) tv.holdOk();
            else tv.key(code(step));
            android.content.Intent next = org.robolectric.Shadows.shadowOf(tv.activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().startsWith("com.ixsanor.tv.")) {
                opened.push(tv);
                tv = TvHost.start(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next);
            } else if (tv.activity.isFinishing() && !opened.isEmpty()) {
                tv.controller.pause().stop().destroy();
                tv = opened.pop();
            }
            System.out.println("== " + step + "\n" + tv.screen());
        }
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        View decor = tv.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = tv.dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + shot.getAbsolutePath());
    }

    private static int code(String name) {
        switch (name) {
            case "OK": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "UP": case "DOWN": case "LEFT": case "RIGHT": return KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name);
            case "PREV": return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            default: return KeyEvent.keyCodeFromString("KEYCODE_" + name);
        }
    }
}
