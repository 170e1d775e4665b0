/*
 * Static helpers for the anti-addiction code, plus one cached flag. The launch helpers never throw
 * to the caller. openBrowser wraps a URL in a VIEW intent and passes it to startActivitySafely,
 * which checks that the intent resolves, launches through HookManager, and turns any failure into
 * a logged warning and a false result. isHarmonyOs scans the process cgroup file once and keeps
 * the answer in harmonyOsCache for every later call.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.network.KeyValuePair;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public abstract class AasUtils {
    /**
     * Null until isHarmonyOs has run once; after that it holds the answer, and it is written only
     * while the class lock is held.
     */
    public static Boolean harmonyOsCache = null;

    /**
     * Joins the KeyValuePair entries as name=value pairs separated by "&", URL-encoding both parts
     * in UTF-8. An empty list gives "", and the pair ("a", "b c") gives "a=b+c".
     */
    public static String buildQuery(ArrayList arrayList) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arrayList.size(); i++) {
            KeyValuePair keyValuePair = (KeyValuePair) arrayList.get(i);
            if (i != 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(keyValuePair.getName(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(keyValuePair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Maps 0 and 4 to "0", 1 to "1" and 2 to "2"; every other value, such as 3 or -1, falls
     * through to "-1".
     */
    public static String codeOf(int i) {
        return i != 0 ? i != 1 ? i != 2 ? i != 4 ? "-1" : "0" : "2" : "1" : "0";
    }

    /**
     * A null window is ignored, and any Throwable thrown while setting the UI flags is logged
     * instead of propagated.
     */
    public static void hideNavigationBar(Window window) {
        if (window == null) {
            return;
        }
        try {
            window.getDecorView().setSystemUiVisibility(5894);
        } catch (Throwable th) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "hideNavigationBar failed"));
            AasLog.logger.logStackTrace(th);
        }
    }

    /**
     * Counts a null, finishing or destroyed activity as gone, so callers skip UI work on it.
     */
    public static boolean isActivityGone(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            return activity.isDestroyed();
        }
        return true;
    }

    public static boolean isHarmonyOs() {
        boolean result;
        // The class lock means racing threads read the file at most once; later calls return the
        // cached value.
        synchronized (AasUtils.class) {
            Boolean cached = harmonyOsCache;
            if (cached == null) {
                try {
                    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cgroup"))) {
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            AasLog.logger.d(AasLog.formatLog("AAS-Core", "isHarmonyOSJoyRun line=" + line));
                            // A match on either substring in any line stops the scan and caches
                            // true. Reaching the end of the file without a match, or hitting an
                            // IOException, caches false.
                            if (line.contains("isulad") || line.contains("anco")) {
                                harmonyOsCache = Boolean.TRUE;
                                return true;
                            }
                        }
                    }
                } catch (IOException e) {
                    // unreadable cgroup file counts as not HarmonyOS
                }
                harmonyOsCache = Boolean.FALSE;
                return false;
            }
            result = cached;
        }
        return result;
    }

    public static boolean openBrowser(Activity activity, String str) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // Any exception while parsing the URL or launching is logged and turned into false.
        try {
            intent.setData(Uri.parse(str));
            return startActivitySafely(activity, intent);
        } catch (NullPointerException e) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "openBrowser failed"));
            AasLog.logger.logStackTrace(e);
            return false;
        } catch (Exception e2) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "openBrowser failed"));
            AasLog.logger.logStackTrace(e2);
            return false;
        }
    }

    public static boolean startActivitySafely(Activity activity, Intent intent) {
        // Returns false without trying to launch when there is no activity or when nothing on the
        // device resolves the intent.
        if (activity == null || activity.getPackageManager().resolveActivity(intent, 65536) == null) {
            return false;
        }
        try {
            HookManager.startActivity((Context) activity, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "startActivity failed"));
            AasLog.logger.logStackTrace(e);
            return false;
        } catch (Exception e2) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "startActivity failed"));
            AasLog.logger.logStackTrace(e2);
            return false;
        }
    }
}
