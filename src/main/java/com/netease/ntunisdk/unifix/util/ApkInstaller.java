/*
 * Drives installation of a downloaded APK. saveVersionAndInstall records the archive's version
 * code and then calls installApk, which loosens file permissions and launches the system installer
 * through an ACTION_VIEW intent. On Android O and up, showPermissionDialog asks the user to allow
 * installs from unknown sources. Its PermissionDialogListener routes the answer to
 * handleDialogChoice. A confirmation opens the unknown-sources settings screen through
 * requestInstallPermission. A refusal exits the app when the update is forced, and otherwise
 * resets IS_EXECUTE_QUERY_UPDATE. The settings screen is started for a result tagged with
 * REQUEST_CODE_UNKNOWN_SOURCES.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ApkInstaller {

    public static final String TAG = "HandlerApkUtils";
    /**
     * Masking with 0xffff keeps the request code non-negative and within the low 16 bits.
     */
    public static final int REQUEST_CODE_UNKNOWN_SOURCES = Math.abs(-792714945) & 0xffff;

    /**
     * A confirmation always goes to the settings screen, whatever exitApp is. exitApp matters only
     * on cancel: true ends the app, and false resets IS_EXECUTE_QUERY_UPDATE to 0.
     */
    public static void handleDialogChoice(Activity activity, boolean exitApp, boolean confirmed) {
        if (confirmed) {
            requestInstallPermission(activity);
            return;
        }
        if (exitApp) {
            UniFixBase.getInstance().exitApp(activity);
        } else {
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        }
    }

    /**
     * The version stays 0 if getPackageArchiveInfo cannot parse the archive and returns null. That
     * 0 is still written before the install starts.
     */
    public static void saveVersionAndInstall(Activity mActivity, String apkPath) {
        long version = 0;
        PackageInfo packageInfo = mActivity.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (packageInfo != null) {
            // versionCode is deprecated from P, so getLongVersionCode is used there. The int cast
            // keeps only its low 32 bits, which hold versionCode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                version = packageInfo.versionCode;
            } else {
                version = (int) packageInfo.getLongVersionCode();
            }
        }

        FileUtil.writeOtherInfo(UniFixUtils.getDir(mActivity), "overlay_install_version_code", version);

        installApk(mActivity, apkPath);
    }

    /**
     * 安装apk
     *
     * @param downloadPath apk的下载路径
     */
    public static void installApk(final Activity activity, String downloadPath) {
        UniFixLog.info(TAG, "realInstall");
        UniFixLog.info(TAG, "installApk: " + downloadPath);

        // 赋予可读权限（目录755，文件644）
        try {
            // Example: for /a/dl/x.apk the directory /a/dl gets 755. With no separator in the
            // path, lastIndexOf returns -1 and substring throws. That exception is not one of the
            // two caught here, so it leaves installApk.
            String command = "chmod 755 " + downloadPath.substring(0, downloadPath.lastIndexOf(File.separator));
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(command);

            // Waiting lets the chmod finish before the installer reads the file. A failure is only
            // printed, and installation carries on.
            proc.waitFor();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }

        try {
            String command = "chmod 644 " + downloadPath;
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(command);
            proc.waitFor();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }

        Intent intent;
        File file = new File(downloadPath);
        // A missing file ends the method without launching anything.
        if (!file.exists()) {
            UniFixLog.info(TAG, "installApk: " + downloadPath);
            return;
        }

        intent = new Intent(Intent.ACTION_VIEW);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".unifix.fileProvider",
                        file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");

            }
            // The installer starts only if some activity resolves the intent; otherwise the method
            // returns without doing anything. Any throwable, such as FileProvider rejecting a path
            // outside its roots, is only logged as a warning.
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (list.size() > 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HookManager.startActivity(activity, intent);
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            UniFixLog.warn(TAG, "installApk Throwable : " + e.getMessage());
        }
    }

    /**
     * All labels come from string resources. When forced_installation or is_overlay_update is 1,
     * the cancel button reads as exit, and that same flag makes a refusal close the app.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void showPermissionDialog(Activity activity) {
        UniFixLog.info(TAG, "showApplyPermissionDialog");

        String tips = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);
        String positiveConfirm = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_confirm", 1);

        boolean forced = ShareFunc.getPropInt("forced_installation", 0) == 1
                || ShareFunc.getPropInt("is_overlay_update", 0) == 1;
        String cancelText = forced ? ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1)
                : ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_cancel", 1);
        String infoApplyPermissionReason = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_apply_permission_reason", 1);

        // The custom reason text replaces the resource text only when it is non-empty and
        // is_unifix_default_update is set to 0. With the default value of 1, the resource text is
        // kept.
        String infoTemp = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_INFO_APPLY_PERMISSION_REASON");
        String showInfoText = infoApplyPermissionReason;
        if (!TextUtils.isEmpty(infoTemp)
                && ShareFunc.getPropInt("is_unifix_default_update", 1) == 0) {
            showInfoText = infoTemp;
        }

        AlertDialog2.Builder builder = new AlertDialog2.Builder();
        builder.title = tips;
        builder.message = showInfoText;
        builder.positiveText = positiveConfirm;
        builder.negativeText = cancelText;
        new AlertDialog2(activity, builder, new PermissionDialogListener(activity, forced)).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void requestInstallPermission(final Activity activity) {
        // The package: URI opens the unknown-sources settings page for this app in particular.
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        HookManager.startActivityForResult(activity, intent, REQUEST_CODE_UNKNOWN_SOURCES);
    }

    public static class Holder {}
}
