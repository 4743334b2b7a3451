/*
 * Drives MainActivity under Robolectric through its web view's shadow. It calls the WebViewClient
 * and WebChromeClient callbacks by hand to act out page loads, then checks the progress bar,
 * loading dialog, pull-to-refresh and back key. Every page load shows the bar, but only loading
 * the home URL shows the ProgressAlertDialog. pull() produces a real drag gesture instead of
 * calling onRefresh, so the swipe layout's own enable and refresh handling is part of what is
 * tested.
 */
package com.dalvera.jsfy.mobilehospital.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvera.jsfy.mobilehospital.R;
import com.dalvera.jsfy.mobilehospital.base.AppConstants;
import com.dalvera.jsfy.mobilehospital.base.BasePreference;
import com.dalvera.jsfy.mobilehospital.js.Console;
import com.dalvera.jsfy.mobilehospital.js.MapCall;
import com.dalvera.jsfy.mobilehospital.js.UpgradeAPK;
import com.dalvera.jsfy.mobilehospital.ui.dialog.ProgressAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The default home address. Page callbacks given this URL count as the index page.
     */
    private static final String INDEX = AppConstants.HOME_URL;

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private SeekBar bar;
    private SwipeRefreshLayout swipe;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv_main);
        shadowWebView = shadowOf(webView);
        bar = activity.findViewById(R.id.sb_progress);
        swipe = activity.findViewById(R.id.swipe_container);
    }

    @Test
    public void startLoadsHomeUrlWithTheThreeBridges() {
        assertEquals(INDEX, shadowWebView.getLastLoadedUrl());
        // The default home address must use HTTPS.
        assertTrue(INDEX.startsWith("https://"));
        assertTrue(shadowWebView.getJavascriptInterface("myConsole") instanceof Console);
        assertTrue(shadowWebView.getJavascriptInterface("UpgradeObject") instanceof UpgradeAPK);
        assertTrue(shadowWebView.getJavascriptInterface("mapCall") instanceof MapCall);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void startLoadsStoredHomeAddress() {
        // A stored home address overrides the default for activities created after it is set.
        BasePreference.getInstance().setHomeAddress("http://mobile.hospital.example/other.html");
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://mobile.hospital.example/other.html",
                shadowOf((WebView) other.findViewById(R.id.wv_main)).getLastLoadedUrl());
    }

    @Test
    public void indexPageLoadingShowsBarAndDialogUntilFinished() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Called by hand because the shadow web view fires no page callbacks itself. It must set
        // the loading flag, show the bar at 0 and show the loading dialog.
        client.onPageStarted(webView, INDEX, null);
        assertTrue(activity.isPageLoading());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressAlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("加载中...", ((TextView) dialog.findViewById(R.id.refreshing_tv)).getText().toString());
        // The frame animation runs because ProgressAlertDialog.onStart started it when the dialog
        // was shown.
        assertTrue(((AnimationDrawable) ((ImageView) dialog.findViewById(R.id.refreshing_img)).getDrawable()).isRunning());

        // Chrome-client progress goes straight to the bar: 60 in, 60 shown.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, bar.getProgress());

        client.onPageFinished(webView, INDEX);
        assertFalse(activity.isPageLoading());
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherPageShowsNoDialogAndAnErrorEndsLoading() {
        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageStarted(webView, "http://mobile.hospital.example/pages/list.html", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A URL other than the index shows the bar, but no dialog has been shown at all in this
        // test.
        assertNull(ShadowDialog.getLatestDialog());
        // A load error clears the loading flag, just as onPageFinished does.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", "http://mobile.hospital.example/pages/list.html");
        assertFalse(activity.isPageLoading());
    }

    @Test
    public void pullReloadsUnlessLoadingAndSpinnerStopsWhenLoadingEnds() throws Exception {
        // The drag must leave the spinner running and cause exactly one reload.
        pull();
        assertTrue(swipe.isRefreshing());
        assertEquals(1, shadowWebView.getReloadInvocations());

        shadowWebView.getWebViewClient().onPageStarted(webView, INDEX, null);
        // While a page is loading, onRefresh must not reload again, so the count stays at 1.
        activity.onRefresh();
        assertEquals(1, shadowWebView.getReloadInvocations());

        // Finishing the load stops the spinner that the pull started.
        shadowWebView.getWebViewClient().onPageFinished(webView, INDEX);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void swipeLayoutPullsOnlyAtTheTop() {
        // MyWebView.onScrollChanged disables pulling at offset 300 and enables it again at 0.
        webView.scrollTo(0, 300);
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void backGoesBackInHistory() {
        // With history, back navigates the web view once and keeps the activity.
        shadowWebView.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryAsksOnceThenCloses() {
        // Without history, the first press only shows a toast, and the second, right after it,
        // finishes the activity.
        pressBack();
        assertEquals("再点一次后退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sending both halves of the press makes the test pass whichever half the activity reacts to.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Drags a finger down the swipe layout, as a user pulls to refresh, and ends the spinner's animation, which
     * Robolectric does not draw.
     */
    private void pull() throws Exception {
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 10 and moves down in steps of 50 to 760, 16 moves in all. It lifts
        // at 800, a 790-pixel pull, far enough for the layout to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 10; y <= 800; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        // Runs two seconds' worth of posted and delayed main-looper work so the layout's scheduled
        // steps complete.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // View.onAnimationEnd is protected, so it is reached by reflection. It is called on each
        // child except the web view, which is the spinner. SwipeRefreshLayout sends onRefresh from
        // the spinner's animation-end listener, so the reload checked after pull() depends on this
        // call.
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) != webView) {
                onAnimationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }
}
