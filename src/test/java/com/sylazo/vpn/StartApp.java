/*
 * main runs the nested Screens class through JUnitCore so the Robolectric runner sets up the
 * Android environment, then prints each failure's trace. The single start method chains setup and
 * then run on the splash until MainActivity is requested, followed by show. It then repeats run
 * and show for MainActivity. run returns the intent that started the target so it can be replayed.
 * show walks the views for text, collects the dialogs owned by the activity, and hands them to
 * save, which paints everything into one bitmap.
 */
package com.sylazo.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sylazo.vpn.ui.MainActivity;
import com.sylazo.vpn.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, with the backend stand-in on this machine, an online network and the VPN
 * permission granted: Robolectric launches the launcher activity (SplashActivity) through the real
 * application class, the main looper is idled in real time so the splash flow runs on, and when the splash starts
 * MainActivity that is launched too. For each screen it prints the visible texts (dialogs included) and saves a
 * PNG under target/ (splash.png, main.png). Not a test (surefire does not pick it up); see README for the command.
 * Settings (system properties): start.splash.seconds (default 30), start.main.seconds (default 10).
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screens.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "StartApp: done" : "StartApp: failed");
        // The exit code lets scripts see the outcome: 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * At xhdpi, two pixels per dp, the 360 by 740 dp screen gives a 720 by 1480 pixel window;
     * native graphics makes draw produce real pixels for the saved PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screens {
        /**
         * Each step sleeps 100 ms of real time and idles 100 ms of looper time, so the default 30
         * s splash limit is 300 steps.
         */
        private static final long STEP_MS = 100;
        private final File out = new File(System.getProperty("start.out", "target"));

        @Test
        public void start() throws Exception {
            backend.BackendServer server = Host.startBackend();
            System.out.println("backend stand-in at " + server.baseUrl());
            Host.allowNetwork();
            Host.grantVpnPermission();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Seconds are converted to milliseconds here; a null result means MainActivity was
            // never asked for.
            Intent next = run(splash, Long.getLong("start.splash.seconds", 30) * 1000, MainActivity.class);
            show("SplashActivity", splash, "splash.png");
            if (next == null) {
                System.out.println("(MainActivity was not started)");
                return;
            }
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // With no stop class the loop always runs the full time and returns null.
            run(main, Long.getLong("start.main.seconds", 10) * 1000, null);
            show("MainActivity", main, "main.png");
        }

        /** Idles the main looper in real time for up to millis; stops early when stopAt is started. */
        private Intent run(Activity activity, long millis, Class<?> stopAt) throws InterruptedException {
            String toast = null;
            // A limit that is not a multiple of the step rounds up: 250 ms makes three steps.
            for (long t = 0; t < millis; t += STEP_MS) {
                Thread.sleep(STEP_MS);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                Host.driveServices();
                String latest = ShadowToast.getTextOfLatestToast();
                // Only a change of text is printed, so the same toast shown twice in a row appears
                // once.
                if (latest != null && !latest.equals(toast)) {
                    System.out.println("[toast] " + latest);
                    toast = latest;
                }
                // Drains this activity's recorded starts, printing each, and returns at the first
                // match, leaving any later ones queued.
                for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("[started] " + i);
                    if (stopAt != null && i.getComponent() != null && stopAt.getName().equals(i.getComponent().getClassName())) {
                        return i;
                    }
                }
            }
            return null;
        }

        private void show(String title, Activity activity, String file) throws Exception {
            System.out.println("=== " + title + (activity.isFinishing() ? " (finishing)" : "") + " ===");
            View decor = activity.getWindow().getDecorView();
            printTexts(decor);
            List<View> dialogs = new ArrayList<>();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // getShownDialogs lists every dialog shown in the test, so hidden ones and those
                // of other activities are filtered out.
                if (d.isShowing() && d.getWindow() != null && owner(d.getContext()) == activity) {
                    System.out.println("--- dialog ---");
                    printTexts(d.getWindow().getDecorView());
                    dialogs.add(d.getWindow().getDecorView());
                }
            }
            out.mkdirs();
            File png = new File(out, file);
            save(decor, dialogs, png);
            System.out.println("(saved " + png.getPath() + ")");
        }

        private static void printTexts(View v) {
            // isShown also needs every ancestor to be visible, so a hidden container skips its
            // whole subtree.
            if (!v.isShown()) return;
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                CharSequence text = tv.getText();
                if ((text == null || text.length() == 0) && v instanceof EditText) text = tv.getHint();
                if (text != null && text.length() > 0) {
                    System.out.println("  " + v.getClass().getSimpleName() + idName(v) + ": " + text);
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
            }
        }

        private static Activity owner(Context c) {
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            return c instanceof Activity ? (Activity) c : null;
        }

        private static String idName(View v) {
            try {
                // Ids without a resource entry, such as generated ones, throw and print no name.
                return v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return "";
            }
        }

        /** Draws the window, and any dialogs centred over it on a dimmed background, into a PNG. */
        private static void save(View decor, List<View> dialogs, File png) throws Exception {
            // A view not yet laid out has size 0, and createBitmap rejects a zero width or height.
            int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // White comes first, so transparent parts of the window come out white rather than
            // clear.
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            for (View d : dialogs) {
                // The dim covers the whole canvas before each dialog, so with two dialogs the
                // first one is dimmed under the second.
                canvas.drawColor(0x99000000);
                canvas.save();
                // Centres the dialog: a 600 px wide dialog in a 720 px window is shifted 60 px
                // right.
                canvas.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
            }
            try (OutputStream os = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
    }
}
