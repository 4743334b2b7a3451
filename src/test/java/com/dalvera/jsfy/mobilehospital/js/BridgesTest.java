/*
 * Exercises the three JavaScript bridges by taking each registered object from the web view's
 * shadow and calling its methods directly, as a page would. Every test starts from a freshly
 * set-up activity with its launch intents cleared, so any activity or service seen afterwards
 * comes from the bridge call. A map app counts as installed when its data directory exists. Tests
 * create these directories, and the after-method deletes them so no test sees another's apps. The
 * upgrade cases build their release JSON from one template.
 */
package com.dalvera.jsfy.mobilehospital.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvera.jsfy.mobilehospital.R;
import com.dalvera.jsfy.mobilehospital.ui.main.MainActivity;
import com.dalvera.jsfy.mobilehospital.upgrade.UpgradeService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** The page's bridges, as MainActivity registers them on the web view. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    /**
     * The %s slot takes versionType. The tests use 1 for an optional release and 2 for a forced
     * one, and change versionIndex or isUpdateNeeded by text replacement.
     */
    private static final String RELEASE = "{\"versionIndex\":\"2\",\"isUpdateNeeded\":\"0\",\"version\":\"1.1.0\","
            + "\"strUpdateDescription\":\"修复已知问题\",\"versionUrl\":\"http://upgrade.hospital.example/app.apk\","
            + "\"versionType\":\"%s\"}";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv_main);
        // Drops the intents MainActivity started during setup, such as the one it starts for a
        // result at launch. After this, getNextStartedActivity and getNextStartedService return
        // only what a bridge started.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void removeMapApps() {
        // delete() on a directory that was never created just returns false, so this also runs
        // after tests that installed nothing.
        installed("com.baidu.BaiduMap").delete();
        installed("com.autonavi.minimap").delete();
    }

    private Object bridge(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    @Test
    public void consoleLogsEachLevelUnderTagConsole() {
        Console console = (Console) bridge("myConsole");
        console.log("l");
        console.verbose("v");
        console.debug("d");
        console.info("i");
        console.warn("w");
        console.error("e");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Console");
        // log is expected to write at INFO, and each other method at its own level, in call order
        // under the tag Console.
        int[] levels = {Log.INFO, Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        String[] messages = {"l", "v", "d", "i", "w", "e"};
        assertEquals(levels.length, logs.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], logs.get(i).type);
            assertEquals(messages[i], logs.get(i).msg);
        }
    }

    @Test
    public void getJsonInfoAnswersInstalledVersion() throws Exception {
        // getJsonInfo answers a JSON string carrying the installed version 1.0.0 and apkType 1.
        JSONObject info = new JSONObject(((UpgradeAPK) bridge("UpgradeObject")).getJsonInfo());
        assertEquals("1.0.0", info.getString("currentVersion"));
        assertEquals("1", info.getString("apkType"));
    }

    @Test
    public void upgradeMethodShowsDialogAndUpdateNowStartsDownload() {
        ((UpgradeAPK) bridge("UpgradeObject")).upgradeMethod(String.format(RELEASE, "1"));
        // With versionIndex 2 and isUpdateNeeded 0 the release counts as an update, so a dialog
        // must be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.1.0", text(dialog, R.id.tv_version_num));
        assertEquals("修复已知问题", text(dialog, R.id.tv_update_intro));
        // versionType 1 keeps the force notice hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_force_info).getVisibility());

        // Pressing update closes the dialog, starts UpgradeService with the APK address as
        // downloadUrl and finishes the activity.
        dialog.findViewById(R.id.bt_update_do).performClick();
        assertFalse(dialog.isShowing());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://upgrade.hospital.example/app.apk", service.getStringExtra("downloadUrl"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notNowClosesDialogAndClosesAppOnlyWhenForced() {
        UpgradeAPK upgrade = (UpgradeAPK) bridge("UpgradeObject");
        upgrade.upgradeMethod(String.format(RELEASE, "1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.bt_update_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Declining an optional release leaves the app open.
        assertFalse(activity.isFinishing());

        // the page may hand the release over as a quoted JSON string
        upgrade.upgradeMethod("\"" + String.format(RELEASE, "2").replace("\"", "\\\"") + "\"");
        // With versionType 2, sent here as a quoted JSON string, the force notice is visible, and
        // declining finishes the activity.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_force_info).getVisibility());
        dialog.findViewById(R.id.bt_update_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeMethodShowsNothingUnlessItsRuleHolds() {
        UpgradeAPK upgrade = (UpgradeAPK) bridge("UpgradeObject");
        // None of these three calls may show a dialog: an empty string, a release with
        // isUpdateNeeded 1, and a release whose versionIndex 1 does not count as newer.
        upgrade.upgradeMethod("");
        upgrade.upgradeMethod(String.format(RELEASE, "1").replace("\"isUpdateNeeded\":\"0\"", "\"isUpdateNeeded\":\"1\""));
        upgrade.upgradeMethod(String.format(RELEASE, "1").replace("\"versionIndex\":\"2\"", "\"versionIndex\":\"1\""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mapCallAnswersZeroWithoutMapApps() {
        // With neither data directory present, call answers 0 and starts no activity.
        assertEquals(0, ((MapCall) bridge("mapCall")).call());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mapCallPrefersBaiduMap() {
        // With both apps present, the com.baidu.BaiduMap route is chosen. It uses transit mode and
        // passes the destination as one latitude,longitude pair.
        installed("com.baidu.BaiduMap").mkdirs();
        installed("com.autonavi.minimap").mkdirs();
        assertEquals(1, ((MapCall) bridge("mapCall")).call());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", intent.getPackage());
        Uri uri = intent.getData();
        assertEquals("baidumap", uri.getScheme());
        assertEquals("32.065488,118.74775", uri.getQueryParameter("destination"));
        assertEquals("transit", uri.getQueryParameter("mode"));
    }

    @Test
    public void mapCallFallsBackToAmap() {
        // With only com.autonavi.minimap present, its route carries latitude and longitude as
        // separate dlat and dlon values, plus the destination name.
        installed("com.autonavi.minimap").mkdirs();
        assertEquals(1, ((MapCall) bridge("mapCall")).call());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", intent.getPackage());
        Uri uri = intent.getData();
        assertEquals("32.065488", uri.getQueryParameter("dlat"));
        assertEquals("118.74775", uri.getQueryParameter("dlon"));
        assertEquals("示例医院", uri.getQueryParameter("dname"));
    }

    @Test
    public void loadUrlOpensTheBrowser() {
        ((MapCall) bridge("mapCall")).loadUrl("http://mobile.hospital.example/guide.html");
        // loadUrl is expected to start a plain VIEW intent whose data is exactly the address
        // given.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://mobile.hospital.example/guide.html"), intent.getData());
    }

    /**
     * Builds the same path AmapUtil.isInstallByRead checks, so creating this directory makes a
     * package count as installed.
     */
    private static File installed(String packageName) {
        return new File(Environment.getDataDirectory(), "data/" + packageName);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
