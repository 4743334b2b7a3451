/*
 * Checks a remote server for a newer app version and offers a download dialog when one exists. The
 * constructor reads the installed version name and code. doUpgradeApp then posts the version name
 * and APK type through an HttpRequestThread whose callback parses the reply. If the server flags
 * an update and its version index is higher than the installed version code, a non-cancelable
 * system alert dialog appears. Its confirm button starts UpgradeService with the download URL and
 * finishes the activity; its cancel button dismisses the dialog, and for a forced update also
 * finishes the activity.
 */
package com.dalvera.jsfy.mobilehospital.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvera.jsfy.mobilehospital.R;
import com.dalvera.jsfy.mobilehospital.base.AppConstants;
import com.dalvera.jsfy.mobilehospital.utils.HttpRequestThread;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeApp {

    private Activity activityMain;
    /**
     * Defaults "0" and "0.0.0" remain if the package lookup fails.
     */
    private String curVersionCode;
    private String curVersionName;
    private String sNeedUpgrade;
    private String sLastVerName;
    private String sLastVerCode;
    private String sLastDownloadURL;
    private String sLastVerDescription;
    /**
     * "2" marks a forced update; the dialog and the cancel handler both check it.
     */
    private String sLastVerType;

    /**
     * Kept so a second call does not open another dialog while one is showing.
     */
    private AlertDialog dlgUpgrade;

    public UpgradeApp(Activity activityMain) {
        this.curVersionCode = "0";
        this.curVersionName = "0.0.0";
        this.sNeedUpgrade = "";
        this.sLastVerName = "";
        this.sLastVerCode = "";
        this.sLastDownloadURL = "";
        this.sLastVerDescription = "";
        this.sLastVerType = "";
        this.dlgUpgrade = null;

        this.activityMain = activityMain;
        // The version is read here so doUpgradeApp can send it in the request body.
        this.getCurrentVerionInfo();

    }

    public void doUpgradeApp() {
        JSONObject jsonData = null;
        String sPostData;
        // With version name 1.2.0 and APK type X the body is {"currentVersion" : "1.2.0",
        // "apkType" : "X"}; on a JSONException jsonData stays null and is passed as is.
        sPostData = "{" + "\"currentVersion\" : \"" + this.curVersionName + "\", " + "\"apkType\" : \"" + AppConstants.APK_VERSION_TYPE + "\"" + "}";
        try {
            jsonData = new JSONObject(sPostData);
        } catch (JSONException e) {

        }

        // The request runs in the background, and its result comes back through
        // httpCallbackGetLastVersion.
        HttpRequestThread httpUpgradeThread = new HttpRequestThread("https://upgrade.hospital.example/CheckUpgradeNewFY.do", httpCallbackGetLastVersion, jsonData,
                activityMain.getApplicationContext());
        httpUpgradeThread.start();

    }

    /*
     * 获取目前版本信息
     */
    protected void getCurrentVerionInfo() {
        try {
            PackageManager manager = activityMain.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activityMain.getPackageName(), 0);
            this.curVersionName = info.versionName;
            // The integer version code is stored as text and parsed back to an int for the
            // comparison in the callback.
            this.curVersionCode = Integer.toString(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {

        }

    }

    /*
     * 检查升级的回调(异步调用),如果有更新,调用升级对话框
     */
    protected HttpRequestThread.HttpRequestCallback httpCallbackGetLastVersion = new HttpRequestThread.HttpRequestCallback() {
        @Override
        public void callbackSucceed(JSONObject jsonData) {
            try {
                // The server nests its payload as a JSON string under "content", which is why it
                // is parsed a second time.
                String sContent = jsonData.getString("content");
                JSONObject jsonContent = new JSONObject(sContent);
                // get().toString() turns numbers and strings alike into text for the checks below.
                sNeedUpgrade = jsonContent.get("isUpdateNeeded").toString();
                sLastDownloadURL = jsonContent.get("versionUrl").toString();
                sLastVerName = jsonContent.get("version").toString();
                sLastVerCode = jsonContent.get("versionIndex").toString();
                sLastVerDescription = jsonContent.get("strUpdateDescription").toString();
                sLastVerType = jsonContent.get("versionType").toString();

                // With isUpdateNeeded "1", versionIndex "12" and installed versionCode 10, 12 > 10
                // shows the dialog; "0", or an index of 10 or less, shows nothing.
                if (!sNeedUpgrade.equals("0")) {
                    if (Integer.valueOf(sLastVerCode) > Integer.parseInt(curVersionCode)) {
                        showUpgradeDialog(sLastVerName, sLastVerDescription, sLastDownloadURL, sLastVerType);

                    }

                }

            } catch (JSONException e) {
                // A malformed reply is swallowed, and no dialog appears.
                e.getMessage();
            }

        }

        @Override
        public void callbackFailed() {
        }
    };

    protected void showUpgradeDialog(String version, String strUpdateDescription, String versionUrl, String versionType) {
        // A new dialog is built only when none is currently showing.
        if (dlgUpgrade == null || dlgUpgrade.isShowing() == false) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activityMain);
            dlgUpgrade = dlgBuilder.create();
            LayoutInflater inflater = LayoutInflater.from(activityMain);
            View view = inflater.inflate(R.layout.fragment_update_dialog, null, false);

            Button cancelBt = (Button) view.findViewById(R.id.bt_update_cancel);// 取消按钮
            cancelBt.setOnClickListener(listener);
            Button btSubmit = (Button) view.findViewById(R.id.bt_update_do);// 确定按钮
            btSubmit.setOnClickListener(listener);

            TextView tvVersionName = (TextView) view.findViewById(R.id.tv_version_num);// 版本名称
            tvVersionName.setText(version);

            TextView infoTv = (TextView) view.findViewById(R.id.tv_update_intro);// 信息内容
            infoTv.setText(strUpdateDescription);
            // The download URL rides on the confirm button's tag and is read back in onClick.
            btSubmit.setTag(versionUrl);


            // Only forced updates ("2") show the extra notice text.
            if(versionType.equals("2")){
                TextView tvUpdateForceInfo = (TextView)view.findViewById(R.id.tv_force_info);
                tvUpdateForceInfo.setVisibility(View.VISIBLE);
            }

            dlgUpgrade.setView(view, 0, 0, 0, 0);
            // TYPE_SYSTEM_ALERT places the dialog above other windows; this is what needs the
            // overlay permission MainActivity asks for on API 23 and above.
            dlgUpgrade.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // Back presses and outside taps cannot close it, so only the two buttons can.
            dlgUpgrade.setCancelable(false);
            dlgUpgrade.show();
        }
    }

    protected View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_update_do:
                    dlgUpgrade.dismiss();

                    // 创建下载任务,downloadUrl就是下载链接
                    Intent itUpgradeService = new Intent( activityMain, UpgradeService.class);
                    // The URL comes from the tag set in showUpgradeDialog.
                    itUpgradeService.putExtra("downloadUrl", v.getTag().toString());

                    // 启动下载服务
                    activityMain.startService(itUpgradeService);
                    // The activity closes while the download continues in the started service.
                    activityMain.finish();

                    break;
                case R.id.bt_update_cancel:
                    // 强制更新时取消即退出应用
                    if(sLastVerType.equals("2")){
                        activityMain.finish();
                    }
                    dlgUpgrade.dismiss();

                    break;
                default:
                    break;
            }
        }
    };

}
