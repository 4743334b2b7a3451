/*
 * Runs the start-up upgrade check end to end. Each test writes a release to a temporary properties
 * file, starts a local UpgradeServer serving it and points the JVM HTTP proxy properties at that
 * server. It then launches the app through Start.launch and inspects the latest AlertDialog.
 * tearDown clears the proxy properties and stops the server so no test reaches another's. The last
 * test drives UpgradeService alone against Robolectric's DownloadManager shadow.
 */
package com.dalvera.jsfy.mobilehospital.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvera.jsfy.mobilehospital.R;
import com.dalvera.jsfy.mobilehospital.Start;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stays null in tests that never call serve, which is why tearDown checks before stopping it.
     */
    private UpgradeServer server;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the upgrade server's stand-in with this release and points the network's proxy at it. */
    private void serve(String version, String versionIndex, String versionType) throws Exception {
        // TemporaryFolder deletes this file after each test, so every test can use the same name.
        File release = folder.newFile("release.properties");
        Files.write(release.toPath(), ("version=" + version + "\nversionIndex=" + versionIndex
                + "\nversionUrl=http://upgrade.hospital.example/app.apk\nstrUpdateDescription=修复已知问题\nversionType="
                + versionType + "\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which getPort reads back for the proxy
        // setting.
        server = UpgradeServer.start(0, release.getPath(), System.getProperty("javax.net.ssl.trustStore"));
        proxyTo(server.getPort());
    }

    private static void proxyTo(int port) {
        // These are the standard JVM HTTP proxy properties. Both are cleared in tearDown so later
        // tests do not route through a stopped port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void newerReleaseShowsUpdateDialog() throws Exception {
        // versionIndex 2 with versionType 1 is a newer, optional release, so the dialog shows with
        // the force notice hidden.
        serve("1.1.0", "2", "1");
        Start.launch(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1.1.0", ((TextView) dialog.findViewById(R.id.tv_version_num)).getText().toString());
        assertEquals("修复已知问题", ((TextView) dialog.findViewById(R.id.tv_update_intro)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_force_info).getVisibility());
    }

    @Test
    public void forcedReleaseShowsForceNotice() throws Exception {
        // versionType 2 marks the release as forced, so the notice is visible.
        serve("2.0.0", "3", "2");
        Start.launch(true);
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_force_info).getVisibility());
    }

    @Test
    public void releaseNotNewerShowsNoDialog() throws Exception {
        // Version 1.0.0 with index 1 does not count as newer, so no dialog may appear.
        serve("1.0.0", "1", "1");
        Start.launch(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverOutOfReachShowsNoDialog() throws Exception {
        serve("1.1.0", "2", "1"); // first, so that its keystore is there when the app trusts it
        // The proxy now points at a closed port, so the request fails. Start.launch returns once
        // the request thread ends or its deadline passes.
        server.stop();
        Start.launch(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void returnWithoutOverlayPermissionChecksNoUpgrade() throws Exception {
        serve("1.1.0", "2", "1");
        // Denying the overlay permission on return means no dialog may appear even though a newer
        // release is served.
        Start.launch(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serviceDownloadsApkAndInstallsNothingForeign() {
        Intent intent = new Intent().putExtra("downloadUrl", "http://upgrade.hospital.example/app.apk");
        // startCommand hands the service the intent that carries downloadUrl.
        Robolectric.buildService(UpgradeService.class, intent).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download must be queued, to a fixed file name in the app's external
        // downloads directory.
        assertEquals(1, downloads.getRequestCount());
        long id = 0; // Robolectric numbers the downloads from 0
        DownloadManager.Request request = downloads.getRequest(id);
        assertNotNull(request);
        assertEquals("http://upgrade.hospital.example/app.apk", shadowOf(request).getUri().toString());
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "NpAndroid_jsfy.apk").getPath(),
                shadowOf(request).getDestination().getPath());

        // Completion is broadcast for that download id, and the looper is idled so any registered
        // receiver has run. No activity may start afterwards.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
