/*
 * Shows a web app in a WebView with pull-to-refresh, a progress bar and a loading dialog, and
 * starts an update check when the activity is created. On API 23 and above the check waits until
 * overlay permission is granted, because the update dialog opens as a system alert window. The
 * findViewById hook must run before setEventListener and loadData, since both use mWebView, which
 * it assigns. setEventListener installs the page clients, settings and JavaScript bridges. The
 * isPageLoading flag is written by the page-load callbacks and read by onRefresh, so a swipe never
 * restarts a load that is still running.
 */
package com.dalvera.jsfy.mobilehospital.ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dalvera.jsfy.mobilehospital.R;
import com.dalvera.jsfy.mobilehospital.base.BaseActivity;
import com.dalvera.jsfy.mobilehospital.base.BasePreference;
import com.dalvera.jsfy.mobilehospital.js.Console;
import com.dalvera.jsfy.mobilehospital.js.MapCall;
import com.dalvera.jsfy.mobilehospital.js.UpgradeAPK;
import com.dalvera.jsfy.mobilehospital.ui.dialog.ProgressAlertDialog;
import com.dalvera.jsfy.mobilehospital.upgrade.UpgradeApp;
import com.dalvera.jsfy.mobilehospital.widget.MyWebView;

public class MainActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = MainActivity.class.getSimpleName();
    private SwipeRefreshLayout mSwipeLayout;
    private SeekBar mSeekBar;
    private MyWebView mWebView;
    /**
     * True from onPageStarted until onPageFinished or onReceivedError; onRefresh ignores swipes
     * while it is set.
     */
    private boolean isPageLoading;
    /**
     * Shown and dismissed only for URLs ending in /pages/index.html, not for other pages.
     */
    private ProgressAlertDialog loadingDialog;

    /**
     * -1 means no earlier back press has been recorded; see onKeyDown for the 3000 ms window.
     */
    private long lastGoBackTime = -1L;
    private long currentGoBackTime;
    /**
     * Request code that onActivityResult matches to tell the overlay-settings return apart from
     * other results.
     */
    private final static int ALERT_WINDOW_PERMISSION_CODE = 100;
    private UpgradeApp oUpgradeApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LOLLIPOP_MR1 is API 22, so this branch covers API 23 and later, where overlay permission
        // must be granted at runtime and Settings.canDrawOverlays exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            sdk23Permission();
        } else {
            oUpgradeApp = new UpgradeApp(this);
            oUpgradeApp.doUpgradeApp();

        }

    }

    /**
     * Without overlay permission it opens the system overlay settings screen for this package and
     * leaves the update check to onActivityResult; with permission it starts the check at once.
     */
    public void sdk23Permission() {
        if (!Settings.canDrawOverlays(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "当前无权限使用悬浮窗，请授权！", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, ALERT_WINDOW_PERMISSION_CODE);

        } else {
            oUpgradeApp = new UpgradeApp(this);
            oUpgradeApp.doUpgradeApp();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The permission is queried again instead of reading resultCode. If the user still denies
        // it, no update check runs and the user is not asked again.
        if (requestCode == ALERT_WINDOW_PERMISSION_CODE && Settings.canDrawOverlays(this)) {
            oUpgradeApp = new UpgradeApp(this);
            oUpgradeApp.doUpgradeApp();
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void findViewById() {
        // The layout must be set before the view lookups below, or they return null.
        setContentView(R.layout.activity_main);
        mWebView = (MyWebView) findViewById(R.id.wv_main);
        mSeekBar = (SeekBar) findViewById(R.id.sb_progress);
        // Hidden until the first onPageStarted makes it visible.
        mSeekBar.setVisibility(View.GONE);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The refresh spinner colour is RGB (2, 169, 159).
        mSwipeLayout.setColorSchemeColors(Color.rgb(0x02, 0xa9, 0x9f));
        loadingDialog = new ProgressAlertDialog(MainActivity.this, "加载中...");
    }

    @Override
    public void setEventListener() {
        configWebView();
        configWebSettings();
        configJavascriptInterface();
    }

    @Override
    public void loadData() {
        // The start URL comes from the BasePreference singleton rather than being fixed in this
        // class.
        mWebView.loadUrl(BasePreference.getInstance().getHomeAddress());
    }

    @SuppressLint("NewApi")
    private void configWebView() {
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setVerticalFadingEdgeEnabled(false);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());

        // Before KitKat, images are held back so page text renders first; onPageFinished turns
        // image loading on once a page has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookie control exists only on API 21 and later.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        mWebView.setSwipeLayout(mSwipeLayout);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configWebSettings() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // KITKAT_WATCH is API 20, so setMixedContentMode runs on API 21 and later, where
        // compatibility mode lets some HTTP resources load inside HTTPS pages.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Fixes text scaling at 100 percent, so page text does not follow the system font-size
        // setting.
        settings.setTextZoom(100);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE sends normal page loads to the network even though app cache and DOM
        // storage are enabled.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        // 支持定位
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(this.getDatabasePath("GeolocationDatabase").getPath());

        settings.setDomStorageEnabled(true);
        // 1024 * 1024 * 8 = 8,388,608 bytes, i.e. 8 MiB of app cache.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCachePath);
        settings.setAllowFileAccess(true);

    }

    private void configJavascriptInterface() {
        // Page scripts reach these objects as window.myConsole, window.UpgradeObject and
        // window.mapCall.
        mWebView.addJavascriptInterface(new Console(), "myConsole");
        mWebView.addJavascriptInterface(new UpgradeAPK(this), "UpgradeObject");
        mWebView.addJavascriptInterface(new MapCall(this), "mapCall");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first; only at the first page does the
        // double-press exit logic apply.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 3秒内连按两次返回键才退出
            currentGoBackTime = System.currentTimeMillis();
            // First press at t=10000 stores 10000 and shows a toast; a press at 12000 (2000 ms
            // later) falls through to the default back handling; a press at 14000 instead (4000 ms
            // later) restarts the window.
            if (lastGoBackTime == -1L || (currentGoBackTime - lastGoBackTime) > 3000) {
                lastGoBackTime = currentGoBackTime;
                Toast.makeText(MainActivity.this, "再点一次后退出", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Delegates to the default, so the WebView loads every URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setPageLoading(true);
            // Progress is reset to 0 so a new load does not start from the last page's value.
            mSeekBar.setProgress(0);
            mSeekBar.setVisibility(View.VISIBLE);
            if (url.endsWith("/pages/index.html")) {
                loadingDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setPageLoading(false);
            // INVISIBLE keeps the bar's space in the layout after the first load, unlike the GONE
            // set in findViewById.
            mSeekBar.setVisibility(View.INVISIBLE);
            // Completes the pre-KitKat image deferral set in configWebView.
            if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
            }
            if (url.endsWith("/pages/index.html")) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Clears the loading flag so a later swipe can reload and the refresh spinner stops.
            setPageLoading(false);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handler cancels a load whose SSL certificate has an error.
            super.onReceivedSslError(view, handler, error);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is shown directly on the seek bar.
            mSeekBar.setProgress(newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Every origin is granted geolocation; the false retain flag stops the grant from
            // being stored, so the prompt comes back on each request.
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public void onRefresh() {
        // A swipe during a load does nothing here; the spinner is cleared when that load ends
        // through setPageLoading(false).
        if (!isPageLoading) {
            mWebView.reload();
        }
    }

    public boolean isPageLoading() {
        return isPageLoading;
    }

    /**
     * Ending a load also stops the refresh spinner, whether it was started by a swipe or not.
     */
    public void setPageLoading(boolean isPageLoading) {
        this.isPageLoading = isPageLoading;
        if (!isPageLoading && mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
    }

}
