/*
 * Reads the locally stored launch-crash records from LaunchCrashInfo in two independent passes,
 * APK records first and SO records second. Each unreported record is posted as JSON to a server. A
 * record is marked reported only when the reply parses with code 200. Every pass and every record
 * has its own try/catch, so a failure is logged and the remaining work still runs.
 * LaunchCrashInfo.purgeStaleRecordFiles runs last, whatever the two passes did.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo.ApkLaunchRecord;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo.SoLaunchRecord;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 崩溃上报 HTTP 请求库。
 * <p>
 * 包含：
 * <ul>
 *     <li>{@link #reportCrashesToServer} — 扫描本地崩溃记录并逐条上报</li>
 * </ul>
 */
public class CrashReportUploader {

    /**
     * Tag on every error line this class logs, for both the APK and SO passes.
     */
    public static final String LAUNCH_CRASH_TAG = "LaunchCrashReporter";


    /**
     * 将未上报的崩溃记录发送到服务器。
     * <p>
     * 发送成功后将记录标记为已上报，上报完成后清理记录文件。
     *
     * @param context           上下文
     * @param baseReportJsonStr 基础上报 JSON（由调用方构造）
     * @param reportUrl         apk 崩溃上报地址
     */
    public static void reportCrashesToServer(Context context, String baseReportJsonStr, String reportUrl) {
        // The outer try covers listing and casting the APK records, so if either throws, the SO
        // pass at 157 still runs.
        try {
            // ====== 上报 apk 崩溃 ======
            // 已上报过的记录跳过
            ArrayList<ApkLaunchRecord> apkRecords =
                    (ArrayList<ApkLaunchRecord>) LaunchCrashInfo.listApkLaunchCrashRecords(context);
            for (ApkLaunchRecord record : apkRecords) {
                if (record == null) { continue; }
                // A record whose reported-marking failed at 135 stays unreported here and is
                // posted again on the next call.
                if (record.reported) {
                    continue;
                }

                // baseReportJsonStr is parsed afresh for each record, so fields put for one record
                // never carry into the next; a malformed base string makes every APK record fail
                // and get logged at 147.
                try {
                    // 上报逻辑
                    JSONObject reportJson = new JSONObject(baseReportJsonStr);

                    // Status 8 is a fixed value for APK reports, distinct from the 7 the SO pass
                    // hands to buildReportJson.
                    reportJson.put("unifix_status",                8);

                    // The base fields and the version fields below both take the old APK's values,
                    // while unifix_version_code carries the new APK's code.
                    reportJson.put("base_version_code",            record.oldApkVersionCode);
                    reportJson.put("base_version_name",            record.oldApkVersionName);

                    reportJson.put("version_code",                 record.oldApkVersionCode);
                    reportJson.put("version_name",                 record.oldApkVersionName);
                    reportJson.put("unifix_version_code",          record.newApkVersionCode);
                    // unix_milli is the send time, whereas launch_crash_time keeps the crash time
                    // saved in the record.
                    reportJson.put("unix_milli",                   System.currentTimeMillis());
                    reportJson.put("is_unifix",                    1);
                    reportJson.put("is_unifix_overlay",            0);

                    // 写入原始 launchCrashTime
                    reportJson.put("launch_crash_time",            record.launchCrashTime);

                    // json 一条日志数据
                    String jsonStr = reportJson.toString();
                    String ret = HttpUtils.sendPostData(reportUrl, jsonStr, null);

                    // For example, a reply of {"code":200} marks the record; {"code":500}, a
                    // missing code (optInt gives 0), "-1" or an empty reply leave it unreported; a
                    // non-JSON reply throws and is logged at 147.
                    if (!TextUtils.isEmpty(ret) && !"-1".equals(ret)
                            && (new JSONObject(ret)).optInt("code") == 200) {
                        try {
                            // record.json is handed back so LaunchCrashInfo can find and rewrite
                            // that stored entry as reported.
                            LaunchCrashInfo.writeApkLaunchCrashInfoWithReported(context, record.json);
                        } catch (Exception e) {
                            if (UniFixLog.enabled) {
                                e.printStackTrace();
                            }
                            UniFixLog.error(LAUNCH_CRASH_TAG, "report apk crash -> e: " + e);
                        }
                    }
                } catch (Exception e) {
                    if (UniFixLog.enabled) {
                        e.printStackTrace();
                    }
                    UniFixLog.error(LAUNCH_CRASH_TAG, "report apk crash -> e: " + e);
                }
            } // for ApkLaunchCrashRecord
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(LAUNCH_CRASH_TAG, "doSendPostRequest -> e: " + e);
        }

        // The SO pass has its own outer try, so it runs even if the APK pass failed entirely.
        try {
            // ====== 上报 so 崩溃 ======
            ArrayList<SoLaunchRecord> soRecords =
                    (ArrayList<SoLaunchRecord>) LaunchCrashInfo.listSoLaunchCrashRecords(context);
            for (SoLaunchRecord record : soRecords) {
                if (record == null) { continue; }
                if (record.reported) {
                    continue;
                }

                try {
                    // These long-to-int casts keep only the low 32 bits of each value passed to
                    // buildReportJson.
                    final int lastSoRunningVersionCode = (int) record.lastSoRunningVersionCode;
                    final int soVersionCode            = (int) record.soVersionCode;
                    final int baseApkVersionCode       = (int) record.baseApkVersionCode;
                    final String baseApkVersionName    = record.baseApkVersionName;
                    final long fullFixApkVersionCode   = record.fullFixApkVersionCode;
                    final String fullFixApkVersionName = record.fullFixApkVersionName;
                    final long launchCrashTime         = record.launchCrashTime;

                    // 上报逻辑
                    JSONObject reportJson = SoFixUtils.buildReportJson(context,
                            7, lastSoRunningVersionCode, soVersionCode,
                            baseApkVersionCode, baseApkVersionName, -1, -1,
                            fullFixApkVersionCode, fullFixApkVersionName, launchCrashTime, -1);
                    // SO reports use the URL from SoFixUtils rather than reportUrl, and their JSON
                    // comes from buildReportJson rather than baseReportJsonStr.
                    String soReportUrl = SoFixUtils.getSoReportUrl(context);

                    // json 一条日志数据
                    String jsonStr = reportJson.toString();
                    String ret = HttpUtils.sendPostData(soReportUrl, jsonStr, null);

                    // The success rule is the same as for APK records: non-empty, not "-1", and a
                    // parsed code of 200.
                    if (!TextUtils.isEmpty(ret) && !"-1".equals(ret)
                            && (new JSONObject(ret)).optInt("code") == 200) {
                        try {
                            LaunchCrashInfo.writeSoLaunchCrashInfoWithReported(context, record.json);
                        } catch (Exception e) {
                            if (UniFixLog.enabled) {
                                e.printStackTrace();
                            }
                            UniFixLog.error(LAUNCH_CRASH_TAG, "report so crash -> e: " + e);
                        }
                    }
                } catch (Exception e) {
                    if (UniFixLog.enabled) {
                        e.printStackTrace();
                    }
                    UniFixLog.error(LAUNCH_CRASH_TAG, "report so crash -> e: " + e);
                }
            } // for SoLaunchCrashRecord
        } catch (Exception e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            UniFixLog.error(LAUNCH_CRASH_TAG, "doSendPostRequest -> e: " + e);
        }

        // ====== 清理记录文件 ======
        LaunchCrashInfo.purgeStaleRecordFiles(context);
    }
}
