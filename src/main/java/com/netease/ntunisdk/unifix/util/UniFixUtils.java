/*
 * Static helpers for the patch (hotfix) component, covering several areas: signing-certificate
 * digests, device and app identity, patch event reporting, process exit and restart, network
 * state, and native ABI detection. Many results are cached, either in static fields (the restart
 * capability, debug flag, Android id and instruction set) or in persisted properties through
 * ShareFunc (the patch directory, hashed APK name and ABI list), so only the first call does the
 * real lookup. Process-ending methods share the hardExitRequired flag: requireHardExit arms it,
 * and exitProcess reads it to choose between finishing all app tasks before exiting and a plain
 * System.exit. The ABI helpers read APK zip entries under lib/ and the runtime instruction set to
 * decide which native libraries apply.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix_hotfix_library.util.DeviceIdUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 */
public class UniFixUtils {

    public static final String TAG = "UniSDK UniFixUtils";

    /**
     * Asks the modules manager's "unifix" extension for the device UDID and returns whatever
     * string it gives back, without caching it.
     */
    public static String getUdid() {
        String inMUDID = ModulesManager.getInst().extendFunc("unifix", "deviceInfo", "{\"methodId\":\"getUDID\"}");
        return inMUDID;
    }

    /**
     * Returns null when the context is null or getApplicationContext throws; the error is logged,
     * not rethrown, so callers must null-check.
     */
    public static Context appContext(final Context context) {
        Context app = null;
        if (null != context) {
            try {
                app = context.getApplicationContext();
            } catch (Throwable err) {
                ThrowableLogger.logThrowable(err, new StringBuilder("appContext e: "), TAG);
            }
        }
        return app;
    }

    // 这里的parm即事SH1或者MD5
    public static String getSignatureDigest(Signature signature, String parm) {
        // parm is passed straight to MessageDigest.getInstance, so it must be a JCA algorithm
        // name; an unknown one returns "error!" instead of throwing.
        byte[] byts = signature.toByteArray();
        try {
            MessageDigest mda = MessageDigest.getInstance(parm);// sha1, MD5, SHA-1
            if (mda != null) {
                byte[] digestBytes = mda.digest(byts);

                StringBuilder hexStringBuilder = new StringBuilder();
                for (byte b : digestBytes) {
                    // OR-ing 0x100 forces three hex digits, and taking characters 1 to 3 keeps two
                    // zero-padded lower-case digits: byte 0x0A gives 0x10A, "10a", then "0a", and
                    // byte -1 gives 0x1FF, "1ff", then "ff".
                    hexStringBuilder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                }
                return hexStringBuilder.toString();
            } else {
                return "error!";
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "error!";
        }
    }

    /**
     * Null entries are skipped, so the list can be shorter than the array; an entry can be
     * "error!" when the algorithm is not available.
     */
    public static List<String> getSignatureDigests(Signature[] signatures, String parm) {
        List<String> signatureArray = new ArrayList();
        for (Signature signature : signatures) {
            if (signature == null) {
                continue;
            }
            String digest = getSignatureDigest(signature, parm);
            signatureArray.add(digest);
        }
        return signatureArray;
    }

    /**
     * 得到签名算法（sha1或者md5）
     *
     * @param packageManager
     * @param packageName
     * @param parm           算法
     * @return
     */
    public static List<String> getSignaturesList(final PackageManager packageManager, final String packageName, final String parm) {
        try {
            // From API 28 signatures come from signingInfo. A multi-signer APK reports its current
            // signers. A single-signer APK reports its certificate history, so a rotated key gives
            // several digests.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pkgInfo == null || pkgInfo.signingInfo == null) {
                    return null;
                }

                if (pkgInfo.signingInfo.hasMultipleSigners()) {
                    return getSignatureDigests(pkgInfo.signingInfo.getApkContentsSigners(), parm);
                } else {
                    return getSignatureDigests(pkgInfo.signingInfo.getSigningCertificateHistory(), parm);
                }
            } else {
                PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (pkgInfo == null) {
                    return null;
                }
                // Before API 28, a missing or empty signatures array, or a null first entry, gives
                // null instead of an empty list.
                if (pkgInfo.signatures == null || pkgInfo.signatures.length == 0 || pkgInfo.signatures[0] == null) {
                    return null;
                }
                return getSignatureDigests(pkgInfo.signatures, parm);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // An unknown package also ends here and returns null, so callers must separate null from
        // an empty list.
        return null;
    }

    /*补丁升级回调*/
    public static void callbackPatchEvent(int status, int newVersionCode, String newVersionName, boolean patchSuccess) {
        try {
            JSONObject data = new JSONObject();
            data.putOpt("status", status);

            int baseVersionCode = ShareFunc.getPropInt("base_version_code", 1);
            String baseVersionName = ShareFunc.getPropStr("base_version_name");
            int versionCode = ShareFunc.getPropInt("version_code", 1);
            String versionName = ShareFunc.getPropStr("version_name");

            data.putOpt("baseVersionCode", baseVersionCode);
            data.putOpt("baseVersionName", baseVersionName);
            data.putOpt("versionCode", versionCode);
            data.putOpt("versionName", versionName);
            data.putOpt("newVersionCode", newVersionCode);
            data.putOpt("newVersionName", newVersionName);

            if (null != UniFixBase.getInstance().eventListener) {
                if (patchSuccess) {
                    UniFixBase.getInstance().eventListener.patchSuccess(data.toString());
                } else {
                    UniFixBase.getInstance().eventListener.patchFail(data.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*补丁升级结果数据*/
    public static String callbackRecordStr(int status, boolean result) {
        try {
            JSONObject data = new JSONObject();
            data.putOpt("status", status);

            int baseVersionCode = ShareFunc.getPropInt("base_version_code", 1);
            String baseVersionName = ShareFunc.getPropStr("base_version_name");
            int versionCode = ShareFunc.getPropInt("version_code", 1);
            String versionName = ShareFunc.getPropStr("version_name");

            data.putOpt("baseVersionCode", baseVersionCode);
            data.putOpt("baseVersionName", baseVersionName);
            data.putOpt("versionCode", versionCode);
            data.putOpt("versionName", versionName);
            data.putOpt("result", result);

            return data.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    // cached result of canRestartApplication
    public static volatile Boolean canRestartCache;

    /**
     * check this device support restart this process or not
     *
     * @param context context instance
     * @return return true if can restart, otherwise return false
     */
    public static boolean canRestartApplication(final Context context) {
        if (canRestartCache != null) {
            return canRestartCache;
        }

        if (context == null) {
            UniFixLog.error(TAG, "canRestartApplication: context instance is null");
            return false;
        }

        boolean support = false;

        try {
            // Restart counts as possible only if the package has a launch intent and that intent
            // resolves to an activity, the same intent restartApplication later starts.
            Intent lunchActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (lunchActivityIntent != null) {
                PackageManager pm = context.getPackageManager();
                ResolveInfo ri = pm.resolveActivity(lunchActivityIntent, 0);
                if (ri != null) {
                    support = true;
                }
            }
        } catch (Throwable err) {
            ThrowableLogger.logThrowable(err, new StringBuilder("canRestartApplication e: "), TAG);
        }

        canRestartCache = support;
        UniFixLog.info(TAG, "canRestartApplication: " + support);
        return support;
    }

    /**
     * System.exit(0) sits in finally, so the process exits even when finishing the tasks throws,
     * and the method never returns. Below API 21 or with a null context it goes straight to exit.
     */
    public static void exitApplication(final Context context) {
        /* exit all activity */
        try {
            if (context != null && Build.VERSION.SDK_INT >= 21) {
                ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();

                    for (ActivityManager.AppTask task : tasks) {
                        task.finishAndRemoveTask();
                    }
                }
            }
        } catch (Throwable err) {
            UniFixLog.error(TAG, "exitApplication e: " + err.getMessage());
        } finally {
            /* trigger exit */
            System.exit(0);
        }
    }

    // Whether exiting the process must first finish all app tasks (see exitProcess).
    public static volatile boolean hardExitRequired = false;

    public static boolean isHardExitRequired() {
        return hardExitRequired;
    }

    public static void requireHardExit() {
        hardExitRequired = true;
        UniFixLog.info(TAG, "requireHardExit: hard exit armed for this process");
    }

    public static void resetHardExitRequirement() {
        hardExitRequired = false;
    }

    /**
     * Both branches end the process. The flag only decides whether app tasks are finished and
     * removed first (exitApplication) or the process exits right away.
     */
    public static void exitProcess(final Context context) {
        boolean hardExit = false;
        try {
            hardExit = isHardExitRequired();
        } catch (Throwable err) {
            ThrowableLogger.logThrowable(err, new StringBuilder("exitProcess check e: "), TAG);
        }

        if (hardExit) {
            /* exit all activity and then exit */
            exitApplication(context);
        } else {
            /* exit process */
            System.exit(0);
        }
    }

    /* restart current application's process */
    public static final void restartApplication(final Context context) {
        try {
            if (context == null) {
                throw new IllegalStateException("context instance is null");
            }

            Intent lunchActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (lunchActivityIntent == null) {
                throw new IllegalStateException("launch intent is null");
            }

            // CLEAR_TOP makes the launch activity replace any activities above it in the task when
            // the new process starts it.
            lunchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            HookManager.startActivity(context, lunchActivityIntent);

            /* exit current process */
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable err) {
            // Any failure (null context, no launch intent, start error) falls back to finishing
            // all tasks and exiting, so the caller's process always ends either way.
            UniFixLog.error(TAG, "restartApplication failed, degrade to exit: " + err.getMessage());
            /* finish all activity and exit process */
            exitApplication(context);
        }
    }

    // 获取安卓ID
    public static String currentAndroidId;
    public static String getCurrentAndroidId() {
        if (TextUtils.isEmpty(currentAndroidId)) {
            currentAndroidId = getUdid();
        }
        return currentAndroidId;
    }

    // 读取已保存的设备ID，没有则获取udid并保存
    public static String getAndroidId(Context context) {
        // Prefers the id that DeviceIdUtil persisted. Only when none exists is the UDID fetched
        // and saved, even if that fetch returns empty.
        String deviceId = DeviceIdUtil.getDeviceId(context);
        UniSdkUtils.d(TAG, "getAndroidId -> deviceId: " + deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getUdid();
            DeviceIdUtil.saveDeviceId(context, deviceId);
        }
        return deviceId;
    }

    /* 存放补丁文件的上一级目录 */
    public static String getDir(final Context context) {
        // The first successful call stores the app-private "uf" directory path in the properties,
        // so later calls, even with a null context, reuse it. With no stored path and a null
        // context the result is "".
        String dir = ShareFunc.getPropStr("directory", "");
        if(TextUtils.isEmpty(dir) && null != context) {
            dir = context.getDir("uf", Context.MODE_PRIVATE).getAbsolutePath();
            ShareFunc.setPropStr("directory", dir);
        }
        return dir;
    }

    /* 新分区文件的存储全路径 */
    public static String getNewApkDir(final Context context) {
        // The folder name is getHashHex of the stored new_apk_md5, cached as new_apk_md5_hex. If
        // no md5 is stored the method returns "" instead of a path. For example, dir "/x/app_uf"
        // and hex "1a2b3c" give "/x/app_uf/1a2b3c".
        String md5_hex = ShareFunc.getPropStr("new_apk_md5_hex", "");
        if (TextUtils.isEmpty(md5_hex)) {
            String md5 = ShareFunc.getPropStr("new_apk_md5", "");
            if (TextUtils.isEmpty(md5)) {
                return "";
            }
            md5_hex = getHashHex(md5);
            ShareFunc.setPropStr("new_apk_md5_hex", md5_hex);
        }

        return getDir(context) + File.separator  + md5_hex;
    }

    public static String getAppMetaDataValue(final Context context, final String key) {
        String value = "";
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(getAppPackageName(context), PackageManager.GET_META_DATA);
                // String.valueOf turns non-string metadata (ints, booleans) into text. A missing
                // key, no metadata bundle or a null context gives "".
                Object objectValue = appInfo.metaData == null ? null : appInfo.metaData.get(key);
                if (objectValue != null) {
                    value = String.valueOf(objectValue);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    //获取版本名
    public static String getAppVersionName(final Context context) {
        String versionName = "";
        if (context != null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(getAppPackageName(context), 0);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    // 获取版本号
    public static int getAppVersionCode(final Context context) {
        int versionCode = 0;
        if (context != null) {
            try {
                //PackageManager可以获得解析过的Manifest里的信息，getPackageName获取一个应用程序的包名。
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The long version code is cast to int, which keeps only its low 32 bits, so a
                    // code that uses the upper (major) part is cut down to its lower part.
                    versionCode = (int) packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    // 获取包名
    public static String getAppPackageName(final Context context) {
        if (context != null) {
            return context.getPackageName();
        }
        return "";
    }

    /**
     * 获取系统语言
     */
    public static String getSystemLanguage() {
        //获取语言国家
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        return language;
    }

    public static String getDebugSuffix(final Context context) {
        if (isApkInDebug(context)) {
            return "debug";
        }
        return "";
    }

    /**
     * 字符串hashCode的十六进制表示
     *
     * @param str
     * @return
     */
    public static String getHashHex(String str) {
        // Null or empty input gives the fixed "FFFFFFFF". Otherwise the result is the lower-case
        // hex of String.hashCode with no zero padding: "a" hashes to 97, giving "61". A negative
        // hash gives eight digits.
        if (TextUtils.isEmpty(str)) {
            return "FFFFFFFF";
        }
        return Integer.toHexString(str.hashCode());
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }


    // 检查是不是debug模式
    public static boolean isApkInDebug(final Context context) {
        if (context == null) {
            return false;
        }
        // -1 means not computed. The cached value is the FLAG_DEBUGGABLE bit itself, so any
        // non-zero value means debuggable. A null context or a failed lookup returns false without
        // caching.
        if (apkDebugFlags < 0) {
            try {
                ApplicationInfo info = context.getApplicationInfo();
                apkDebugFlags = info.flags & ApplicationInfo.FLAG_DEBUGGABLE;
            } catch (Exception e) {
                return false;
            }
        }
        return apkDebugFlags != 0;
    }

    public static int apkDebugFlags = -1;

    /**
     * Free bytes on the data partition are block size times available blocks: for example 4096 ×
     * 250000 gives 1,024,000,000.
     */
    public static final long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return blockSize * availableBlocks;
    }

    /**
     * True as soon as any argument is null or empty. Called with no arguments, it returns false.
     */
    public static boolean isNullOrNil(String... args) {
        for (String arg : args) {
            if (TextUtils.isEmpty(arg)) {
                return true;
            }
        }
        return false;

    }

    /**
     * equals is called on value, so value must not be null. Null entries in args just don't match.
     */
    public static boolean isEqualsAnyone(String value, String... args) {
        for (String ayg : args) {
            if (value.equals(ayg)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isWifiState(final Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        boolean isWifi = false;

        try {
            // Below API 23 this checks whether a Wi-Fi network is available, even if another
            // network is active. From 23 on it checks only whether the active network uses Wi-Fi
            // transport.
            if (android.os.Build.VERSION.SDK_INT < 23) {
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    isWifi = networkInfo.isAvailable();
                }
            } else {
                Network nw = cm.getActiveNetwork();
                if (nw != null) {
                    NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                    if (actNw != null) {
                        isWifi = actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWifi;
    }

    /**
     * 获取当前本机的IP地址
     */
    public static String getNetIp() {
        String ip = "";
        try {
            URL url;
            // The lookup host is chosen by EbChecker.ebEnabled: one service for the overseas
            // build, another otherwise.
            if (EbChecker.ebEnabled) {
                url = new URL("https://ip-lookup-overseas.example");
            } else {
                url = new URL("https://ip-lookup.example");
            }
            UniFixLog.info(TAG, "getNetIp infoUrl:  " + url);
            // 获取连接,转成Http连接
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 判断响应码是否正确
            if (conn.getResponseCode() == 200) {
                // 获取连接成功后网页的内容
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                String retStr = "";
                StringBuilder buffer = new StringBuilder();
                // ip doubles as the line buffer here, so after the loop it holds the end-of-stream
                // null until the JSON "ip" field is read into it.
                while (null != (ip = bufferedReader.readLine())) {
                    buffer.append(ip + "\n");
                }
                inputStream.close();

                retStr = buffer.toString();

                if (retStr != null) {
                    try {
                        JSONObject jObj = new JSONObject(retStr);
                        // optString returns "" when the body has no "ip" key. A non-200 response
                        // skips all of this and returns the initial "".
                        ip = jObj.optString("ip");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                UniFixLog.info(TAG, "getNetIp run: ip = " + ip);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    // 获取transid
    public static String getTransid() {
        String transid = ModulesManager.getInst().extendFunc("unifix", "deviceInfo", "{\"methodId\":\"getTransid\"}");
        return transid;
    }

    public static String getSourceApkPath(Context mContext) {
        UniFixLog.debug(TAG, "getSourceApkPath");
        return getSourceApkPath(mContext, null);
    }

    /**
     * A null or empty packageName gives this app's own APK path. Another package gives its
     * sourceDir, or null if it is not installed. mContext must not be null.
     */
    public static String getSourceApkPath(Context mContext, String packageName) {
        UniFixLog.debug(TAG, "getSourceApkPath");
        if (TextUtils.isEmpty(packageName)) {
            return mContext.getPackageResourcePath();
        } else {
            try {
                return mContext.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getInstallApkPath(Context mContext) {
        String oldApkPath = UniFixDataFiles.getBaseApkPath(mContext);
        UniFixLog.debug(TAG, "getInstallApkPath -> oldApkPath: " + oldApkPath);
        return oldApkPath;
    }
    // 获取apk abi
    public static synchronized JSONArray getInstalledApkAbis(Context mContext) {
        try {
            String abisStr = ShareFunc.getPropStr("base_apk_abi_list", "");
            if ("".equals(abisStr)) {
                if (null != mContext) {
                    String uniFixDir = UniFixInfoUtil.getUniFixDir(mContext);
                    String filePath = uniFixDir + File.separator + "unifixApplication.info";
                    String unsdkApplicationJson = UniFixInfoUtil.getFileInfo(filePath);
                    Object o = UniFixInfoUtil.getAttributeInfo("base_apk_abi_list", unsdkApplicationJson);
                    JSONArray abisArray;
                    if (null == o) {
                        abisArray = new JSONArray();
                        long start = System.currentTimeMillis();

                        String oldApkPath = getInstallApkPath(mContext);
                        // An empty stored base path falls back to this app's own installed APK.
                        if ("".equals(oldApkPath)) {
                            oldApkPath = mContext.getPackageResourcePath();
                        }
                        File apkFile = new File(oldApkPath);

                        ZipFile oldFile = null;
                        HashSet<String> abis = new HashSet<>();
                        try {
                            oldFile = new ZipFile(apkFile);
                            Enumeration<?> entries = oldFile.entries();

                            String line = "";
                            /* "lib/<abi>/" prefix of the last abi found */
                            String abiPrefix = null;
                            StringBuilder sb = new StringBuilder();

                            while (entries.hasMoreElements()) {
                                ZipEntry entry = (ZipEntry) entries.nextElement();
                                line = entry.getName();

                                // Entries are skipped until they leave the last ABI's folder,
                                // which avoids re-parsing the many .so files under one ABI. The
                                // HashSet still deduplicates when one ABI's entries are not
                                // contiguous.
                                if (!line.startsWith("lib/") || (abiPrefix != null && line.startsWith(abiPrefix))) {
                                    continue;
                                }

                                if (!line.endsWith(".so")) {
                                    /* skip invalid so */
                                    continue;
                                }

                                /* delete sb*/
                                sb.delete(0, sb.length());
                                int i = "lib/".length();
                                // Copies the characters after "lib/" up to the next slash:
                                // "lib/arm64-v8a/libgame.so" yields "arm64-v8a" and the prefix
                                // "lib/arm64-v8a/".
                                for (char c = line.charAt(i); '/' != c; c = line.charAt(i)) {
                                    sb.append(c);
                                    i++;
                                }

                                abiPrefix = "lib/" + sb.toString() + "/";
                                abis.add(sb.toString());
                            } // end while

                        } catch (IOException e) {
                            if (UniFixLog.enabled) {
                                e.printStackTrace();
                            }
                            UniFixLog.error(TAG, "getInstalledApkAbis -> inner -> e: " + e.getMessage());
                        } finally {
                            if (oldFile != null) {
                                try {
                                    oldFile.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }

                        for (String abi : abis) {
                            abisArray.put(abi);
                        }

                        // The scan result goes to the info file and then, below, into the
                        // property, so later calls skip the scan. An IOException during the scan
                        // still saves whatever was found, possibly an empty array.
                        UniFixInfoUtil.writeUnifixApplicationInfo(uniFixDir, "base_apk_abi_list", abisArray);

                        long start2 = System.currentTimeMillis();
                        final long duration = start2 - start;
                        UniFixLog.debug(TAG, "getInstalledApkAbis -> time consuming： " + duration);
                    } else {
                        abisArray = (JSONArray) o;
                    }
                    abisStr = abisArray.toString();
                    ShareFunc.setPropStr("base_apk_abi_list", abisStr);
                }
            }

            UniFixLog.debug(TAG, "getInstalledApkAbis -> abisStr: " + abisStr);
            // Parsing the cached string again gives each caller a new array. Any failure along the
            // way is logged and turns into null.
            return new JSONArray(abisStr);
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(TAG, "getInstalledApkAbis -> e: " + e.getMessage());
        }

        return null;
    }

    /**
     * Filled on first success only. If reflection fails, nothing is cached and the exception
     * reaches the caller.
     */
    public static String currentInstructionSet;
    /**
     * Get the current instruction set
     *
     * @return
     */
    public static String getCurrentInstructionSet() throws Exception {
        if (currentInstructionSet != null) {
            return currentInstructionSet;
        }

        // Reads the ART/Dalvik runtime's instruction set through reflection on the static
        // VMRuntime.getCurrentInstructionSet, so it reflects the ABI the process runs as, not
        // everything the device supports.
        Class<?> vmRuntime = Class.forName("dalvik.system.VMRuntime");
        Method getCurrentInstructionSet = vmRuntime.getDeclaredMethod("getCurrentInstructionSet");
        currentInstructionSet = (String) getCurrentInstructionSet.invoke(null);
        UniFixLog.info(TAG, "getCurrentInstructionSet:" + currentInstructionSet);
        return currentInstructionSet;
    }


    /**
     * 获取SO存放的路径
     *
     * @param activity 当前activity
     * @return 存放SO的路径或 ""
     */
    public static String getNativeLibraryDir(/* Not NonNull */Activity activity) {
        if (activity == null) return "";
        try {
            // Looks up the activity's own component from its launch intent to reach the
            // ApplicationInfo holding nativeLibraryDir. An unknown component gives "".
            ApplicationInfo applicationInfo = activity.getPackageManager().getActivityInfo(activity.getIntent().getComponent(), PackageManager.GET_META_DATA).applicationInfo;
            String result = applicationInfo.nativeLibraryDir;
            UniFixLog.info(TAG, "getNativeLibraryDir dir : " + result);
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取系统支持的语言列表
     *
     * @return
     */
    public static Locale[] getSystemLanguageList() {
        Locale[] locales = Locale.getAvailableLocales();
        return locales;
    }

    public static String getUseAbiFromNativeLibraryDir(final Activity activity) {
        String abi = "";
        String nativeLibraryDir = getNativeLibraryDir(activity);
        if (!TextUtils.isEmpty(nativeLibraryDir)) {
            // Takes the last path segment of the native library directory: ".../lib/arm64" gives
            // "arm64". A null activity or unknown dir leaves "".
            abi = nativeLibraryDir.substring(nativeLibraryDir.lastIndexOf(File.separator) + 1);
            UniFixLog.info(TAG, "getUseAbiFromNativeLibraryDir abi : " + abi);
        }
        return abi;
    }


    // 检查当前应用安装包是否有x86文件
    public static boolean isNoExistX86So(String baseApkPath) {
        UniFixLog.info(TAG, "isNoExistX86So baseApkPath : " + baseApkPath);

        if (null == baseApkPath) {
            return true;
        }
        ZipFile f;
        try {
            f = new ZipFile(baseApkPath);
            f.entries();
            Enumeration<? extends ZipEntry> entries2 = f.entries();
            ZipEntry entry = null;
            String name = "";
            String strings = "";
            while (entries2.hasMoreElements()) {
                entry = entries2.nextElement();
                name = entry.getName();
                if (!entry.isDirectory() && name.startsWith("lib/") && name.endsWith(".so")) {
                    // Takes the text between the first and second slash, the ABI folder.
                    // "lib/x86_64/libfoo.so" gives "x86_64", which contains "x86" and so returns
                    // false.
                    strings = name.substring(name.indexOf("/") + 1, name.indexOf("/", name.indexOf("/") + 1));
                    UniFixLog.info(TAG, "str = " + strings);

                    if (strings.contains("x86")) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            UniFixLog.warn(TAG, "isNoExistX86So IOException : " + e.getMessage());
        }
        // True means no x86 library was found, and also covers a null path or an unreadable APK,
        // which count as having none.
        return true;
    }

    //判断当前设备是否是 X86 设备
    public static boolean isX86Equipment() {
        try {
            String instructionSet = getCurrentInstructionSet();
            if (instructionSet.contains("x86")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UniFixLog.warn(TAG, "isX86Equipment Exception : " + e.getMessage());
            // Build.SUPPORTED_ABIS is used only when the runtime instruction set cannot be read.
            // If it can be read and is not x86, the supported ABIs are never checked.
            String[] cpuAbis = Build.SUPPORTED_ABIS;
            UniFixLog.info(TAG, "isX86Equipment abis = " + Arrays.toString(cpuAbis));
            for (String abi : cpuAbis) {
                if (abi.contains("x86")) {
                    return true;
                }
            }
        }
        return false;
    }
}
