/*
 * Downloads an APK with the system DownloadManager into the app's external Downloads folder and
 * installs it when the download finishes. onStartCommand passes the URL from the intent to
 * initDownManager. That method stores the DownloadManager in a field, enqueues the request and
 * registers a completion receiver. When the receiver gets a completion broadcast, it looks up the
 * file, checks that the archive's package name and signatures match the installed app, and only
 * then launches the installer. Each start replaces the earlier receiver, and onDestroy unregisters
 * the current one.
 */
package com.dalvera.jsfy.mobilehospital.upgrade;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.dalvera.jsfy.mobilehospital.base.AppConstants;

import java.util.Arrays;

public class UpgradeService extends Service {

    /**
     * Assigned in initDownManager and queried by the receiver, so it is set before any receiver is
     * registered.
     */
    DownloadManager oDownloadMannager = null;

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {
            // 检查是否下载完成
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // 获取下载包ID值
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // 构造查询参数
                DownloadManager.Query oDLQuery = new DownloadManager.Query();
                oDLQuery.setFilterById(id);
                // 查询下载状态
                Cursor oCursor = oDownloadMannager.query(oDLQuery);

                // moveToFirst returns false on an empty cursor, so an unknown ID installs nothing,
                // but the cursor is still closed.
                if (oCursor.moveToFirst()) {
                    String sFileName = oCursor.getString(oCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                    // A null local filename or a package/signature mismatch skips installation.
                    if (null != sFileName && hasSameSignature(context, sFileName)) {
                        String sFileLocation = "file://" + sFileName;// 文件路径
                        installAPK(Uri.parse(sFileLocation));// 安装APK
                    }
                }
                oCursor.close();
            }
        }

        /**
         * 确认下载的APK与当前应用包名及签名一致.
         */
        private boolean hasSameSignature(Context context, String archivePath) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            // An unreadable or unsigned archive yields false before the installed package is read.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Both the package name and the whole signature array must match; Arrays.equals
                // compares them element by element in order.
                return context.getPackageName().equals(archive.packageName)
                        && Arrays.equals(installed.signatures, archive.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * 安装APK的方法.
         */
        private void installAPK(Uri urlAPK) {
            Intent intentInstall = new Intent();
            // NEW_TASK is needed because the installer is started from the application context,
            // not an activity.
            intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentInstall.setAction(Intent.ACTION_VIEW);
            // This MIME type routes the intent to the system package installer.
            intentInstall.setDataAndType(urlAPK, "application/vnd.android.package-archive");
            getApplicationContext().startActivity(intentInstall);
        }
    }

    DownloadCompleteReceiver oCompleteReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @SuppressLint("NewApi")
    private void initDownManager(String url) {
        try {
            oDownloadMannager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        } catch (Exception e) {
        }
        // 创建下载任务
        if (oCompleteReceiver != null) {
            // The receiver from an earlier start is unregistered first, so repeated starts do not
            // leave several receivers registered.
            unregisterReceiver(oCompleteReceiver);
        }
        oCompleteReceiver = new DownloadCompleteReceiver();
        DownloadManager.Request oDownloadRequest = new DownloadManager.Request(Uri.parse(url));
        oDownloadRequest.setTitle(AppConstants.APK_FILE_NAME);

        // 允许移动网络和wifi下载
        oDownloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // 下载过程中通知栏有通知消息
        oDownloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // 显示下载界面
        oDownloadRequest.setVisibleInDownloadsUi(true);
        try {
            // 保存到应用外部存储的下载目录
            oDownloadRequest.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, AppConstants.APK_FILE_NAME);
        } catch (Exception e) {
            // On failure a toast is shown and the request is still enqueued, with no custom
            // destination.
            Toast.makeText(getApplicationContext(), "文件路径无法被创建或找到", Toast.LENGTH_LONG).show();
        }
        // 将下载请求防如队列
        oDownloadMannager.enqueue(oDownloadRequest);
        // 注册下载完成广播，系统通过DownloadManager.ACTION_DOWNLOAD_COMPLETE进行广播
        registerReceiver(oCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 获取apk文件下载地址
        String apkUrl = intent.getStringExtra("downloadUrl");
        initDownManager(apkUrl);
        // If the process is killed, the system restarts the service with the same intent, which
        // enqueues the download again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // 退出时注销广播接收器
        if (oCompleteReceiver != null) {
            // Unregistered here so the receiver does not outlive the service.
            unregisterReceiver(oCompleteReceiver);
        }

        super.onDestroy();
    }
}
