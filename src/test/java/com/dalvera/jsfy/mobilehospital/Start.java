package com.dalvera.jsfy.mobilehospital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvera.jsfy.mobilehospital.ui.main.MainActivity;
import com.dalvera.jsfy.mobilehospital.utils.HttpRequestThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric playing Android; README's start command runs it, the test command does not.
 * It does what Android and its user do at launch: creates BaseApplication and MainActivity from the manifest,
 * grants the overlay permission that MainActivity asks for and comes back, lets the main looper run until the
 * start-up upgrade check has answered (bounded by the request's own time-outs), then prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = launch(true);
        System.out.println("web view: " + shadowOf((WebView) activity.findViewById(R.id.wv_main)).getLastLoadedUrl());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog:" + texts);
        }
    }

    /** Launches MainActivity, grants (or denies) the overlay permission it asks for and waits for the upgrade check. */
    public static MainActivity launch(boolean grant) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(grant);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        long deadline = System.currentTimeMillis() + 2L * HttpRequestThread.CONNECTION_TIMEOUT + 5000;
        while (upgradeCheckRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean upgradeCheckRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HttpRequestThread && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
