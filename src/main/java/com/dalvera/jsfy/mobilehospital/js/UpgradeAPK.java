/*
 * Bridges a WebView page and the Android app's self-update flow: page script passes the latest
 * version's details as JSON to upgradeMethod, which parses them into fields and, if they call for
 * it, shows a non-cancelable update dialog. The dialog's buttons go to one shared listener:
 * confirming starts UpgradeService with the download URL and closes the activity, while cancelling
 * closes it only for versionType "2". getJsonInfo lets the page read the installed version name
 * and build type, and the listener reads the versionType left by the latest upgradeMethod call.
 */
package com.dalvera.jsfy.mobilehospital.js;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;

import com.dalvera.jsfy.mobilehospital.R;
import com.dalvera.jsfy.mobilehospital.base.AppConstants;
import com.dalvera.jsfy.mobilehospital.ui.main.MainActivity;
import com.dalvera.jsfy.mobilehospital.upgrade.UpgradeService;

import org.json.JSONObject;

public class UpgradeAPK {
    public static final String TAG = UpgradeAPK.class.getSimpleName();
    private String versionCode;
    private String version;
    private String versionUrl;
    private String versionType;
    private String isUpdateNeeded;
    private String strUpdateDescription;

    private Context mContext;
    private AlertDialog dialog;

    public UpgradeAPK(Context context) {
        mContext = context;
    }

    /**
     * JSON keys read from the page's payload; "versionIndex" holds the integer build number that
     * is compared against the installed versionCode.
     */
    private static final String versionIndex = "versionIndex";
    private static final String updateNeeded = "isUpdateNeeded";
    private static final String updateDescription = "strUpdateDescription";
    private static final String latestVersion = "version";
    private static final String latestVersionUrl = "versionUrl";
    private static final String latestVersionType = "versionType";


    @JavascriptInterface
    public void upgradeMethod(String dataJson) {
        if (dataJson != null && !dataJson.equals("")) {

            // Unwraps JSON sent as an escaped string: a quote before "{" or after "}" is dropped,
            // \" becomes ", and four backslashes collapse to one, so the text "{\"a\":1}" in
            // quotes turns into {"a":1}.
            String parameter = dataJson.replace("\"{", "{").replace("}\"", "}").replace("\\\"", "\"").replace("\\\\\\\\", "\\");
            try {
                JSONObject mJson = new JSONObject(parameter);
                versionCode = mJson.optString(versionIndex);
                isUpdateNeeded = mJson.optString(updateNeeded);
                strUpdateDescription = mJson.optString(updateDescription);
                version = mJson.optString(latestVersion);
                versionUrl = mJson.optString(latestVersionUrl);
                versionType = mJson.optString(latestVersionType);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the value "0" leads to the version check; the dialog then opens only when the
            // remote build number is strictly greater than the installed one, e.g. 12 against 11
            // but not 11 against 11.
            if (isUpdateNeeded.equals("0")) {
                if (Integer.valueOf(versionCode) > getVersionCode(mContext)) {
                    showDialog(version, strUpdateDescription, versionUrl, versionType);
                }
            }

        }
    }

    @JavascriptInterface
    public String getJsonInfo() {
        // Returns something like {"currentVersion":"<versionName>","apkType":<APK_VERSION_TYPE>},
        // with "Unknown" as the version name when the package lookup fails.
        JSONObject json = new JSONObject();
        try {
            json.put("currentVersion", getVersionName(mContext));
            json.put("apkType", AppConstants.APK_VERSION_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    public void showDialog(String version, String strUpdateDescription, String versionUrl, String versionType) {
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated calls from the page do not stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            dialog = builder.create();
            // 要显示的View
            View v = LayoutInflater.from(mContext).inflate(R.layout.fragment_update_dialog, null, false);

            Button cancelBt = (Button) v.findViewById(R.id.bt_update_cancel);
            cancelBt.setOnClickListener(listener);

            Button submitBt = (Button) v.findViewById(R.id.bt_update_do);
            submitBt.setOnClickListener(listener);

            TextView numTv = (TextView) v.findViewById(R.id.tv_version_num);
            numTv.setText(version);

            TextView forceTv = (TextView) v.findViewById(R.id.tv_force_info);
            TextView infoTv = (TextView) v.findViewById(R.id.tv_update_intro);
            infoTv.setText(strUpdateDescription);

            // The download URL rides on the confirm button's tag so the shared listener can read
            // it from the clicked view.
            submitBt.setTag(versionUrl);

            // Type "2" marks a forced update: the notice is made visible here, and cancelling then
            // closes the activity.
            if (versionType.equals("2")) {
                forceTv.setVisibility(View.VISIBLE);
            }
            dialog.setView(v, 0, 0, 0, 0);// 设置dialog的布局，有4个参数或者2个参数(view,padding)
            // The system-alert window type is set only below Android M or once overlay permission
            // is granted; otherwise the dialog stays an ordinary one attached to the context.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(mContext)) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//使dialog可以在全局显示，还需要加上权限<uses-permission android:name="android.permission.SYSTEM_ALERT_WINDOW"/>
            }

            // Back and outside taps cannot close it, so the user must press one of the two
            // buttons.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * The casts to MainActivity require the constructor's context to be a MainActivity.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_update_do:
                    dismiss();

                    // Starts the download service first and then closes the activity, so the
                    // service keeps running after the screen is gone.
                    Intent i = new Intent(mContext, UpgradeService.class);
                    i.putExtra("downloadUrl", v.getTag().toString());
                    mContext.startService(i);
                    ((MainActivity) mContext).finish();

                    break;
                case R.id.bt_update_cancel:
                    if (versionType.equals("2")) {
                        ((MainActivity)mContext).finish();
                    }
                    dismiss();
                    break;
            }
        }

    };

    /**
     * 隐藏对话框
     */
    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * 获取版本号code
     */
    private int getVersionCode(Context context) {
        // Stays 0 if the package lookup fails, so any positive remote build number then counts as
        // newer.
        int versionCode = 0;
        try {
            //获取软件版本号
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * 获取版本号name
     */
    private String getVersionName(Context context) {
        String verName = "Unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

}
