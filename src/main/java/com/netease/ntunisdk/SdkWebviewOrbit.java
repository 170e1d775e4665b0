/*
 * Acts as a webview channel with no login or payment of its own, and serves the JSON requests sent
 * to extendFunc(String). A wbDownload request downloads an APK through DownloadManager and opens
 * the system installer when the job completes. hasAppInstalled and getExternalFilesDir answer
 * queries about the device. Replies go to native callers through extendFuncCall, and to the web
 * page through SdkMgr.ntExtendFunc with methodId NGWebViewCallbackToWeb. extendfuncRequestCache
 * holds the executeJson of each running download, so a repeat request only reports that it is
 * downloading. A lifecycle listener tracks foreground state in static fields, and a package
 * broadcast receiver lives from the first download that names a package until exit.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.ntunisdk.receiver.SystemBroadcastReceiver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkWebviewOrbit extends SdkBase {

    private static final String TAG = "UniSDK SdkWebviewOrbit";
    private static final String SDK_VERSION = "1.5";
    /**
     * Static so that the lifecycle listener, which is built in a static method, can reach a
     * context; each new instance overwrites it.
     */
    private static Context mContext;
    /**
     * True until the first download starts, so DownloadManager.init runs once, before the first
     * process call.
     */
    private boolean isDownloadInit = true;
    private static ApplicationLifeListener listener;
    /**
     * Written by the lifecycle listener: true after onEnterFront, false after onEnterBackground.
     */
    public static boolean onFront = true;
    private String targetPath;
    /**
     * When true, the next onEnterFront launches installPackageName and then resets this flag to
     * false.
     */
    public static boolean isPullUpApp;
    /**
     * Overwritten by every wbDownload request, and empty when the request has no
     * installPackageName; onEnterFront reads it to find the launch intent.
     */
    public static String installPackageName;
    /**
     * Holds the executeJson strings of downloads in progress; the same string can appear more than
     * once, and clearExtendfuncRequestCache removes every equal copy.
     */
    private volatile ArrayList<String> extendfuncRequestCache = new ArrayList<String>();
    /**
     * Null until a wbDownload request carries installPackageName, and null again after exit.
     */
    private SystemBroadcastReceiver systemBroadcastReceiver;

    public SdkWebviewOrbit(Context context) {
        super(context);
        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        mContext = context;
        // The cast requires the context to be an Activity; each construction registers another
        // lifecycle listener on the Application and replaces the static reference.
        applicationLifeListenInner(((Activity) context).getApplication());
    }

    public static void applicationLifeListenInner(Application application) {
        listener = new ApplicationLifeListener() {
            @Override
            public void onEnterFront() {
                Log.i(TAG, "onEnterFront");
                onFront = true;
                if (isPullUpApp) {
                    try {
                        Intent pullUpAppIntent = mContext.getPackageManager().getLaunchIntentForPackage(installPackageName);
                        UniSdkUtils.i(TAG, "pullUpAppIntent:" + pullUpAppIntent);
                        HookManager.startActivity(mContext, pullUpAppIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UniSdkUtils.e(TAG, "Failed to pull up and install the app");
                    }
                    // Cleared whether or not the launch succeeded, so each setting of the flag
                    // pulls the app up at most once.
                    isPullUpApp = false;
                }
            }

            @Override
            public void onEnterBackground() {
                Log.i(TAG, "onEnterBackground");
                onFront = false;
            }

            @Override
            public void onExit() {
                Log.i(TAG, "onExit");
            }
        };
        listener.registerLifecycleCallback(application);
    }

    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");
        // Reports success with code 0 at once, since there is nothing to set up.
        listener.finishInit(0);
    }

    @Override
    public void login() {
        UniSdkUtils.d(TAG, "login...");
    }

    @Override
    public String getLoginSession() {
        // Returns the literal "not_login" rather than an empty string when no user is logged in.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void checkOrder(OrderInfo oi) {
        UniSdkUtils.d(TAG, "checkOrder...");
    }

    @Override
    public void logout() {
        UniSdkUtils.d(TAG, "logout...");
    }

    @Override
    public void openManager() {}

    @Override
    public void upLoadUserInfo() {
        UniSdkUtils.d(TAG, "upLoadUserInfo...");
    }

    @Override
    public void extendFunc(String paramString, Object... args) {
        super.extendFunc(paramString, args);
    }

    /*
     * methodId: "wbDownload", "hasAppInstalled" or "getExternalFilesDir"
     * callback_mode: "native" and/or "web"
     */
    @Override
    public void extendFunc(String paramJsonStr) {
        UniSdkUtils.i(TAG, "extendFunc ,json : " + paramJsonStr);
        try {
            JSONObject jsonActivity = new JSONObject(paramJsonStr);
            String methodId = jsonActivity.optString("methodId");
            // Kept as the raw string because it is both the key for duplicate detection and the
            // job description handed to DownloadManager.process.
            String executeJson = jsonActivity.optString("executeJson");
            String notificationTitle = jsonActivity.optString("notificationProgressTitle");
            if ("wbDownload".equals(methodId)) {
                // a request already in the cache is still downloading
                boolean duplicateDownload = true;
                // duplicateDownload stays true only when this executeJson is not yet cached, and a
                // true value selects the path that starts a job.
                if (extendfuncRequestCache.contains(executeJson)) {
                    duplicateDownload = false;
                }
                // Added on both paths, so two requests with the same executeJson leave it in the
                // cache twice; the finishing job's clear removes both copies.
                extendfuncRequestCache.add(executeJson);

                installPackageName = jsonActivity.optString("installPackageName");
                if (!TextUtils.isEmpty(installPackageName)) {
                    UniSdkUtils.d(TAG, "installPackage systemBroadcastReceiver register....");
                    // Registered once per instance and reused until exit; the package data scheme
                    // is needed for the add, remove and replace broadcasts to match the filter.
                    if (systemBroadcastReceiver == null) {
                        systemBroadcastReceiver = new SystemBroadcastReceiver();
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                        intentFilter.addDataScheme("package");
                        myCtx.registerReceiver(systemBroadcastReceiver, intentFilter);
                    }
                }
                if (duplicateDownload) {
                    try {
                        // The request JSON is reused as the reply, so the page gets back all of
                        // its own fields plus the status.
                        jsonActivity.put("methodId", "NGWebViewCallbackToWeb");
                        jsonActivity.put("webviewOrbitStatus", "__DOWNLOAD_START__");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SdkMgr.getInst().ntExtendFunc(jsonActivity.toString());
                    if (!TextUtils.isEmpty(notificationTitle)) {
                        // Stored before the job starts, and only when the request supplied a
                        // title.
                        SdkMgr.getInst().setPropStr("NOTIFICATION_PROGRESS_TITLE", notificationTitle);
                    }
                    if (isDownloadInit) {
                        DownloadManager.init(mContext);
                        isDownloadInit = false;
                    }
                    // executeJson is captured by the callback as the cache key to clear when this
                    // job ends.
                    DownloadManager.process(executeJson, new DownloadJobCallback() {
                        @Override
                        public void onProgress(JSONObject data) {
                            UniSdkUtils.d(TAG, "onProgress data: " + data.toString());
                        }

                        @Override
                        public void onFinish(final JSONObject data) {
                            UniSdkUtils.d(TAG, "onFinish data: " + data.toString());
                            Boolean finished = data.optBoolean("finished");
                            String filename = data.optString("filename");
                            String type = data.optString("type");
                            // Only a finished result of type task triggers an install, and its
                            // filename is taken as the APK path.
                            if ((finished.booleanValue() == true) && ("task".equals(type))) {
                                targetPath = filename;
                                // The cache is cleared before installing, so the same request can
                                // start a new job even if the installer fails.
                                clearExtendfuncRequestCache(executeJson);
                                installApk((Activity) myCtx, targetPath);
                            } else if ("__DOWNLOAD_END__".equals(filename)) {
                                // a job that ended without the APK may be asked for again
                                clearExtendfuncRequestCache(executeJson);
                            }
                        }
                    });
                } else {
                    try {
                        // A request that is already cached gets only the __DOWNLOADING__ status
                        // and starts no second job.
                        jsonActivity.put("methodId", "NGWebViewCallbackToWeb");
                        jsonActivity.put("webviewOrbitStatus", "__DOWNLOADING__");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SdkMgr.getInst().ntExtendFunc(jsonActivity.toString());
                }

            } else if ("hasAppInstalled".equals(methodId)) {
                try {
                    String callback_mode = jsonActivity.optString("callback_mode");
                    // appId defaults to the host app's own package, so a request without appId
                    // checks this app.
                    String appId = jsonActivity.optString("appId", myCtx.getPackageName());
                    // The lookup is repeated for the log line below, so each request queries the
                    // package manager twice.
                    jsonActivity.putOpt("result", hasPackageInstalled(myCtx, appId, 1));
                    UniSdkUtils.i(TAG, "callback_mode: " + callback_mode);
                    UniSdkUtils.i(TAG, "app install result: " + hasPackageInstalled(myCtx, appId, 1));
                    // callback_mode chooses the receivers: an empty value or one containing native
                    // goes to extendFuncCall, and one containing web goes to the page;
                    // "native,web" sends to both, "web" only to the page.
                    if (TextUtils.isEmpty(callback_mode) || callback_mode.contains("native")) {
                        extendFuncCall(jsonActivity.toString());
                    }
                    if (!TextUtils.isEmpty(callback_mode) && callback_mode.contains("web")) {
                        // methodId is replaced only after the native reply is sent, so native
                        // callers still see the original methodId.
                        jsonActivity.putOpt("methodId", "NGWebViewCallbackToWeb");
                        SdkMgr.getInst().ntExtendFunc(jsonActivity.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("getExternalFilesDir".equals(methodId)) {
                try {
                    String callback_mode = jsonActivity.optString("callback_mode");
                    String appId = jsonActivity.optString("appId", myCtx.getPackageName());
                    // The File is written out as its path string; putOpt leaves result out when
                    // getExternalFilesDir returns null, for example when external storage is
                    // unavailable.
                    jsonActivity.putOpt("result", myCtx.getExternalFilesDir(null));
                    UniSdkUtils.i(TAG, "callback_mode: " + callback_mode);
                    UniSdkUtils.i(TAG, "mobile ExternalFilesDir: " + myCtx.getExternalFilesDir(null));
                    if (TextUtils.isEmpty(callback_mode) || callback_mode.contains("native")) {
                        extendFuncCall(jsonActivity.toString());
                    }
                    if (!TextUtils.isEmpty(callback_mode) && callback_mode.contains("web")) {
                        jsonActivity.putOpt("methodId", "NGWebViewCallbackToWeb");
                        SdkMgr.getInst().ntExtendFunc(jsonActivity.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e1) {
            // A request that fails to parse is logged and dropped, and no reply is sent.
            UniSdkUtils.e(TAG, "extendFunc Exception : " + e1.getMessage());
        }
    }

    @Override
    public void exit() {
        UniSdkUtils.d(TAG, "exit...");
        // Unregisters once and nulls the field, so a later wbDownload with a package name
        // registers a new receiver.
        if (systemBroadcastReceiver != null) {
            myCtx.unregisterReceiver(systemBroadcastReceiver);
            systemBroadcastReceiver = null;
        }

    }

    @Override
    public String getChannel() {
        return "webview_orbit";
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * count is the attempt number and callers pass 1, so a lookup that keeps throwing (for example
     * NameNotFoundException for an absent package) runs at counts 1, 2 and 3 before false is
     * returned.
     */
    private static boolean hasPackageInstalled(Context context, String pkg, int count) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            UniSdkUtils.i(TAG, "hasPackageInstalled, info=" + info);
            return info == null ? false : true;
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }

        if (count < 3) {
            return hasPackageInstalled(context, pkg, count + 1);
        } else {
            return false;
        }
    }

    /**
     * Removes every entry equal to removeExecuteJson and logs the cache before and after; for
     * example, [a, a, b] cleared with a becomes [b].
     */
    private void clearExtendfuncRequestCache(String removeExecuteJson) {
        UniSdkUtils.d(TAG, "clearExtendfuncRequestCache before");
        for (int i = 0; i < extendfuncRequestCache.size(); i++) {
            UniSdkUtils.d(TAG, "extendfuncRequestCache: " + extendfuncRequestCache.get(i));
        }
        UniSdkUtils.d(TAG, "removeExecuteJson: " + removeExecuteJson);
        UniSdkUtils.d(TAG, "extendfuncRequestCache.size(): " + extendfuncRequestCache.size());
        for (int i = 0; i < extendfuncRequestCache.size(); i++) {
            UniSdkUtils.d(TAG, "extendfuncRequestCache.get(" + i + "): " + extendfuncRequestCache.get(i));
            if (!TextUtils.isEmpty(extendfuncRequestCache.get(i)) && extendfuncRequestCache.get(i).equals(removeExecuteJson)) {
                UniSdkUtils.d(TAG, "extendfuncRequestCache.get(" + i + ") has clear");
                extendfuncRequestCache.remove(i);
                // Stepping the index back makes the element that shifts into the freed slot get
                // checked too; without it the second of two adjacent copies would be skipped.
                i--;
                continue;
            }

        }
        UniSdkUtils.d(TAG, "clearExtendfuncRequestCache after");
        for (int i = 0; i < extendfuncRequestCache.size(); i++) {
            UniSdkUtils.d(TAG, "extendfuncRequestCache: " + extendfuncRequestCache.get(i));
        }
    }

    /**
     * Makes the downloaded APK readable and starts the system installer for it.
     */
    public static void installApk(final Activity activity, final String apkPath) {
        UniSdkUtils.i(TAG, "try install APK");
        try {
            if (!TextUtils.isEmpty(apkPath)) {
                // The parent directory is opened to all users for reading and traversal, and the
                // APK for reading, so the installer process can open it; a SecurityException only
                // skips that step.
                File aimFile = new File(apkPath).getParentFile();
                if (aimFile != null) {
                    aimFile.setReadable(true, false);
                    aimFile.setExecutable(true, false);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(apkPath)) {
                new File(apkPath).setReadable(true, false);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        File file =new File(apkPath);

        // Returns without starting anything when the downloaded file is missing.
        if (!file.exists()){
            UniSdkUtils.i(TAG,"apkPath is null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // From Android N on, a content URI from WBOrbitFileProvider with a read grant is used;
            // older versions pass the file URI directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the host package name plus .WBOrbit.fileprovider, and it must
                // match the provider's declared authority.
                Uri contentUri = WBOrbitFileProvider.getUriForFile(activity, activity.getPackageName() + ".WBOrbit.fileprovider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            List<ResolveInfo> resolveLists = activity.getPackageManager().queryIntentActivities(intent, 0);
            // The installer is started only when some activity can handle the intent, and NEW_TASK
            // lets it open as its own task.
            if (resolveLists.size() > 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HookManager.startActivity(activity, intent);
            }
        } catch (Throwable e) {
            // Any Throwable is printed and swallowed, so a failed install sends no reply to the
            // caller.
            e.printStackTrace();
        }
    }
}
