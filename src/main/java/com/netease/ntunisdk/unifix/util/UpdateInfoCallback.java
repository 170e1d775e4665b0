/*
 * Builds one JSON update report for the game and passes it as a string to sdkBase.extendFuncCall.
 * sendUpdateInfo first sets the apk fields from checkResultStatus, from values read through
 * ShareFunc and from a cached config JSON, and nests them under "apkUpdateInfo". It then decides
 * whether a so-library update applies and nests those fields under "soUpdateInfo". Last, it merges
 * both into top-level keys, where the so values win on conflicts. The class holds only constants,
 * and the other static methods are helpers that sendUpdateInfo calls (hasCompletedSo,
 * isApkIgnoredByUser, formatSize) or that isApkIgnoredByUser calls (canPromptSilently).
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixErrorLogger;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 用于返回任务的一些关键信息给游戏
 */

public class UpdateInfoCallback {
    /**
     * Tag passed to every UniFixLog and UniFixErrorLogger call in this class.
     */
    public static final String TAG = "CallbackUpdateInfo";
    /**
     * Update-type codes written under KEY_UPDATE_TYPE, where 0 means no update is reported;
     * auto_restart is only set true for VALUE_2 or VALUE_3 without overlay installation.
     */
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3; // 强制更新

    public static final String KEY_NEW_VERSION_CODE = "new_version_code"; // 应用包/so库的版本号
    public static final String KEY_NEW_VERSION_NAME = "new_version_name"; // 应用包/so库的版本名

    public static final String KEY_DOWNLOAD_SIZE = "download_size"; // 更新包的下载大小（包含全量包或增量包）
    public static final String KEY_REMAINING_DOWNLOAD_SIZE = "remaining_download_size"; // 剩余待下载的更新包大小（包含全量包或增量包）

    /**
     * The same key names are used inside apkUpdateInfo, inside soUpdateInfo and at the top level
     * of the report.
     */
    public static final String KEY_UPDATE_TYPE = "update_type";
    public static final String KEY_HAS_DIALOG_TIP = "has_dialog_tip"; // 客户端是否展示更新二次确认弹窗
    public static final String KEY_OVERLAY_INSTALLATION = "overlay_installation";   // 是否需要覆盖安装
    public static final String KEY_PRE_DOWNLOAD = "pre_download";        // 是否预下载
    public static final String KEY_AUTO_RESTART = "auto_restart";
    public static final String KEY_UPDATED_DIALOG_TIP = "updated_dialog_tip";

    public static final String KEY_NOTIFICATION_TIP = "notification_tip";
    public static final String KEY_NOTIFICATION_TIP_TITLE = "notification_tip_title"; // 状态栏下载进度提示文案的标题
    public static final String KEY_NOTIFICATION_TIP_CONTENT = "notification_tip_content"; // 状态栏下载进度提示文案的内容

    public static final String KEY_UPDATE_BG_IMAGE_URL = "update_bg_image_url"; // 更新弹窗背景图
    /**
     * Written only for a VALUE_3 apk update or a forced so update; at the top level the two sides
     * are combined with AND.
     */
    public static final String KEY_TOLERANCE = "tolerance";

    public static final String KEY_CAN_IGNORE_THE_UPDATE = "can_ignore_the_update"; // 是否可以忽略本次更新
    public static final String KEY_EXTRA = "extra"; // 更新相关的自定义参数
    public static final String KEY_ENGINE_VERSION = "engine_version";
    /**
     * Human-readable sizes from formatSize, added only while UniFixLog.enabled is set, next to the
     * raw byte counts.
     */
    public static final String KEY_ETR_DOWNLOAD_SIZE = "etr_download_size";
    public static final String KEY_ETR_REMAINING_DOWNLOAD_SIZE = "etr_remaining_download_size";


    /**
     * Never throws: any Throwable is logged, and then no callback reaches the game. A null sdkBase
     * returns before any work. Every value comes from the property store, so the result depends on
     * what the check step stored there earlier.
     */
    public static void sendUpdateInfo(Context context, SdkBase sdkBase, int checkResultStatus) {
        if (sdkBase == null) return;
        try {
            JSONObject object = new JSONObject();
            boolean canIgnore = false;
            JSONObject configInfo = null;
            // An empty cached string leaves configInfo null, and then statuses 12, 13 and 2 report
            // no apk update.
            String cachedConfigInfo = ShareFunc.getPropStr("config_info_str");
            if (!TextUtils.isEmpty(cachedConfigInfo)) {
                configInfo = new JSONObject(cachedConfigInfo);
            }

            boolean hasDialogTip = false;

            boolean notificationPrompt = false;
            String notificationPromptTitle = null;
            String notificationPromptContent = null;
            String apkBgUrl = null;

            boolean preDownload = false;

            long apkDownloadSize = 0;
            long apkRemainingDownloadSize = 0;

            // Null means not set; the merge step treats a null tolerance as true.
            Boolean toleranceValue = null;
            boolean overlayInstallation = false;
            int updateType = 0;
            String newApkVersionName = null;
            long newApkVersionCode = 0;
            boolean shouldRecordNewApkVersionInfo = false;
            boolean updatedDialogTip = false;
            boolean ignoredByUser = false;
            // Statuses 6, 12, 13, 18, 14 and 2 skip the cellular-limitation check that guards
            // every other status in the default branch. Throughout, pre_download 1 together with
            // online_status 0 is tested as one condition.
            switch (checkResultStatus) {
                case 6:
                    {
                        // Status 6 always ends as VALUE_1. With neither overlay flag set it sets
                        // only updatedDialogTip from prompt_after. With either flag set it sets
                        // overlayInstallation. In both cases the pre-download condition replaces
                        // that with preDownload = true.
                        if (ShareFunc.getPropInt("overlay_installation", 0) == 0 && ShareFunc.getPropInt("is_overlay_update", 0) == 0) {
                            if (!(ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0)) {
                                updatedDialogTip = ShareFunc.getPropInt("prompt_after", 0) != 0;
                            } else {
                                preDownload = true;
                            }
                        } else {
                            if (!(ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0)) {
                                overlayInstallation = true;
                            } else {
                                preDownload = true;
                            }
                        }
                        updateType = VALUE_1;
                    }
                    break;
                case 12:
                case 13:
                case 18:
                    // 预下载时不返回更新信息
                    if (!(ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0)
                            && (checkResultStatus == 18 || configInfo != null)) {
                        if (checkResultStatus == 18) {
                            hasDialogTip = ShareFunc.getPropInt("overlay_update_optional", 0) == 1;
                        } else {
                            hasDialogTip = configInfo.optInt("prompt_after") != 0;
                        }
                        overlayInstallation = true;
                        updateType = VALUE_2;
                    }
                    break;
                // Status 14 sets its flags with no conditions, whatever the network or the
                // pre-download state.
                case 14:
                    hasDialogTip = true;
                    overlayInstallation = true;
                    updateType = VALUE_3;
                    break;
                // Without overlay installation in the config, a zero prompt_after leaves
                // updateType 0, so no apkUpdateInfo is written for status 2.
                case 2:
                    if (configInfo != null) {
                        if (configInfo.optInt("overlay_installation") == 1) {
                            if (!(ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0)) {
                                hasDialogTip = configInfo.optInt("prompt_after") != 0;
                                updateType = VALUE_2;
                                overlayInstallation = true;
                            }
                        } else {
                            hasDialogTip = ShareFunc.getPropInt("prompt_after", 0) != 0;
                            updateType = hasDialogTip ? VALUE_2 : 0;
                        }
                    }
                    break;
                default:
                    // Missing properties default to cellular and to network_limitation 1, so the
                    // apk info is suppressed only when network_limitation is stored as 0 while on
                    // cellular.
                    int netType = ShareFunc.getPropInt("net_type", 1); // 0：wifi, 1:流量
                    if (ShareFunc.getPropInt("network_limitation", 1) == 0 && netType == 1) {
                        // 流量网络下受限时不返回更新信息
                        break;
                    }
                    switch (checkResultStatus) {
                        // Status 0 reads the apk update from stored properties and splits on
                        // forced_installation.
                        case 0: {
                            newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 0);
                            newApkVersionName = ShareFunc.getPropStr("new_apk_version_name");
                            overlayInstallation = ShareFunc.getPropInt("overlay_installation", 0) == 1;
                            if (ShareFunc.getPropInt("forced_installation", 0) == 0) {
                                // When unforce_prompt_update is missing it counts as 1, so a
                                // non-forced update can be ignored by default. When the user
                                // ignored it, updateType stays 0, and ignoredByUser later also
                                // suppresses the so info.
                                canIgnore = ShareFunc.getPropInt("unforce_prompt_update", 1) == 1;
                                ignoredByUser = canIgnore && isApkIgnoredByUser(context);
                                UniFixLog.debug(TAG, "userIgnoreTheApkUpdate: " + ignoredByUser);
                                if (!ignoredByUser) {
                                    // On wifi (netType 0) the dialog flag comes from
                                    // unforced_wifi; on cellular it comes from prompt_network.
                                    // download_behavior 0 selects VALUE_2 and any other value
                                    // selects VALUE_1.
                                    hasDialogTip = (netType == 0 ? (ShareFunc.getPropInt("unforced_wifi", 0) != 0) : (ShareFunc.getPropInt("prompt_network", 0) != 0));
                                    updateType = ShareFunc.getPropInt("download_behavior", 0) == 0 ? VALUE_2 : VALUE_1;
                                }
                            } else {
                                hasDialogTip = (netType == 0 ? (ShareFunc.getPropInt("forced_wifi", 0) != 0) : (ShareFunc.getPropInt("prompt_network", 0) != 0));
                                if (configInfo != null) {
                                    // 容错开关
                                    toleranceValue = configInfo.optInt("fault_tolerance", 0) == 1;
                                }
                                updateType = VALUE_3;
                            }
                            // A stored full-apk address selects the full package size and path;
                            // otherwise the diff package size, path and diff_address are used.
                            String newApkPath = ShareFunc.getPropStr("new_apk_address", "");
                            if (!TextUtils.isEmpty(newApkPath)) {
                                // 全量包的下载大小（即应用包的apk包）
                                apkDownloadSize = ShareFunc.getPropLong("new_apk_size", 0);
                                // 剩余全量包的下载大小（即应用包的apk包）
                                apkRemainingDownloadSize = DownloadSizeChecker.getApkRemainingDownloadSize(context,
                                        DownloadUtil.getNewApkDownloadPath(context),
                                        apkDownloadSize, newApkPath);
                            } else {
                                // 增量包的下载大小（应用的增量zip.apk包）
                                apkDownloadSize = ShareFunc.getPropLong("diff_size", 0);
                                // 剩余增量包的下载大小（应用的增量zip.apk包）
                                apkRemainingDownloadSize = DownloadSizeChecker.getApkRemainingDownloadSize(context,
                                        DownloadUtil.getDiffApkDownloadPath(context),
                                        apkDownloadSize, ShareFunc.getPropStr("diff_address"));
                            }
                            // Here prompt_after must equal exactly 1, unlike the nonzero test used
                            // for status 6, and the tip is kept only for VALUE_1.
                            updatedDialogTip = ShareFunc.getPropInt("prompt_after", 0) == 1 && updateType == VALUE_1;
                            int isPreDownload = ShareFunc.getPropInt("pre_download", 0);
                            int online = ShareFunc.getPropInt("online_status", 0);
                            UniFixLog.debug(TAG, "isPreDownload: " + isPreDownload);
                            UniFixLog.debug(TAG, "online: " + online);
                            // In pre-download mode both dialog flags are cleared. On wifi the
                            // update becomes a pre-download of VALUE_1. On cellular updateType
                            // goes to 0 and both sizes to 0, so no apkUpdateInfo is written.
                            if (isPreDownload == 1 && online == 0) {
                                updatedDialogTip = false;
                                hasDialogTip = false;
                                if (netType == 0) {
                                    preDownload = true;
                                    updateType = VALUE_1;
                                } else {
                                    updateType = 0;
                                    apkDownloadSize = 0;
                                    apkRemainingDownloadSize = 0;
                                }
                            }
                        }
                        break;
                        // Statuses 10 and 15 use the full-apk version properties, and their sizes
                        // are filled after the switch through shouldRecordNewApkVersionInfo.
                        case 10:
                        case 15:
                            updateType = VALUE_3;
                            newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
                            newApkVersionName = ShareFunc.getPropStr("new_full_apk_version_name");
                            toleranceValue = ShareFunc.getPropInt("latest_download_fault_tolerance", 0) == 1;
                            overlayInstallation = true;
                            shouldRecordNewApkVersionInfo = true;
                            break;
                        // download_behavior 0 gives VALUE_2 with no post-update tip; any other
                        // value gives VALUE_1 with the tip from overlay_update_optional.
                        case 17:
                            if (ShareFunc.getPropInt("download_behavior", 0) == 0) {
                                updateType = VALUE_2;
                            } else {
                                updatedDialogTip = ShareFunc.getPropInt("overlay_update_optional", 0) == 1;
                                updateType = VALUE_1;
                            }
                            newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
                            newApkVersionName = ShareFunc.getPropStr("new_full_apk_version_name");
                            overlayInstallation = true;
                            shouldRecordNewApkVersionInfo = true;
                            break;
                        case 21:
                            updateType = VALUE_2;
                            newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
                            newApkVersionName = ShareFunc.getPropStr("new_full_apk_version_name");
                            overlayInstallation = true;
                            shouldRecordNewApkVersionInfo = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
            // Only statuses 10, 15, 17 and 21 set this flag. For them, both sizes are taken from
            // apk_size and the latest-apk download path.
            if (shouldRecordNewApkVersionInfo) {
                apkDownloadSize = ShareFunc.getPropLong("apk_size", 0);
                apkRemainingDownloadSize = DownloadSizeChecker.getApkRemainingDownloadSize(context,
                        DownloadUtil.getLatestApkDownloadPath(context),
                        apkDownloadSize, ShareFunc.getPropStr("apk_download_address", ""));
            }
            // A remaining size of zero or less falls back to the full size: a download size of
            // 5000 with remaining 0 is reported as remaining 5000. If both are 0, both stay 0.
            if (apkRemainingDownloadSize <= 0) {
                apkRemainingDownloadSize = apkDownloadSize;
            }

            if (updateType != 0) {
                JSONObject apkUpdateInfoValue = new JSONObject();
                // The version code falls back first to new_apk_version_code and then to
                // new_full_apk_version_code, and the name is always read from the same source as
                // the code. If both codes are 0, code 0 is sent with the full-apk name.
                if (newApkVersionCode == 0) {
                    newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 0);
                    newApkVersionName = ShareFunc.getPropStr("new_apk_version_name");
                }
                if (newApkVersionCode == 0) {
                    newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
                    newApkVersionName = ShareFunc.getPropStr("new_full_apk_version_name");
                }

                apkUpdateInfoValue.put(KEY_NEW_VERSION_CODE, newApkVersionCode);
                apkUpdateInfoValue.put(KEY_NEW_VERSION_NAME, newApkVersionName);
                apkUpdateInfoValue.put(KEY_OVERLAY_INSTALLATION, overlayInstallation);
                apkUpdateInfoValue.put(KEY_HAS_DIALOG_TIP, hasDialogTip);
                apkUpdateInfoValue.put(KEY_UPDATE_TYPE, updateType);
                apkUpdateInfoValue.put(KEY_PRE_DOWNLOAD, preDownload);
                apkUpdateInfoValue.put(KEY_DOWNLOAD_SIZE, apkDownloadSize);
                apkUpdateInfoValue.put(KEY_REMAINING_DOWNLOAD_SIZE, apkRemainingDownloadSize);
                if (UniFixLog.enabled) {
                    apkUpdateInfoValue.put(KEY_ETR_DOWNLOAD_SIZE, formatSize(apkDownloadSize));
                    apkUpdateInfoValue.put(KEY_ETR_REMAINING_DOWNLOAD_SIZE, formatSize(apkRemainingDownloadSize));
                }

                boolean autoRestart = false;
                // The per-apk auto_restart follows the same rule as the top-level one: VALUE_2 or
                // VALUE_3 without overlay installation.
                if ((updateType == VALUE_2 || updateType == VALUE_3) && !overlayInstallation) {
                    autoRestart = true;
                }
                // updated_dialog_tip is added only for VALUE_1, so it is absent from the apk info
                // for the other types.
                if (updateType == VALUE_1) {
                    apkUpdateInfoValue.put(KEY_UPDATED_DIALOG_TIP, updatedDialogTip);
                }
                apkUpdateInfoValue.put(KEY_AUTO_RESTART, autoRestart);

                if (ShareFunc.getPropInt("notification_prompt", 0) == 1) {
                    notificationPrompt = true;
                }
                // Title and content are written even when notification_prompt is off; empty
                // defaults keep them as empty strings.
                notificationPromptTitle = ShareFunc.getPropStr("prompt_title", "");
                notificationPromptContent = ShareFunc.getPropStr("prompt_content", "");
                apkUpdateInfoValue.put(KEY_NOTIFICATION_TIP, notificationPrompt);
                apkUpdateInfoValue.put(KEY_NOTIFICATION_TIP_TITLE, notificationPromptTitle);
                apkUpdateInfoValue.put(KEY_NOTIFICATION_TIP_CONTENT, notificationPromptContent);
                apkBgUrl = DynamicBgImageUtil.getBgUrl();
                if (!TextUtils.isEmpty(apkBgUrl)) {
                    apkUpdateInfoValue.put(KEY_UPDATE_BG_IMAGE_URL, apkBgUrl);
                }
                if (updateType == VALUE_3) {
                    // A null toleranceValue is not stored, because org.json's put with a null
                    // value removes the key, so tolerance can be absent even for VALUE_3.
                    apkUpdateInfoValue.put(KEY_TOLERANCE, toleranceValue);
                }
                apkUpdateInfoValue.put(KEY_CAN_IGNORE_THE_UPDATE, canIgnore);
                apkUpdateInfoValue.put(KEY_EXTRA, ShareFunc.getPropStr("apk_update_extra", ""));
                object.put("apkUpdateInfo", apkUpdateInfoValue);
            }

            // A missing so flag reads as -1, which never equals 1, so no so update is considered.
            int soFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
            boolean shouldUpdateSoLib;
            // With no apk update, the so update is considered only if: no diff or apk address is
            // stored; or status 0 is in pre-download with the so flag set; or the status is 11. It
            // then also needs the new run version to be stored and equal to the current one. With
            // an apk update, the so flag alone decides.
            if (updateType == 0) {
                if ((TextUtils.isEmpty(ShareFunc.getPropStr("diff_address", ""))
                        && TextUtils.isEmpty(ShareFunc.getPropStr("apk_download_address", "")))
                        || (checkResultStatus == 0 && ShareFunc.getPropInt("pre_download", 0) == 1 && soFixFlag == 1)
                        || checkResultStatus == 11) {
                    shouldUpdateSoLib = soFixFlag == 1;
                    if (shouldUpdateSoLib) {
                        int currentRunVersion = ShareFunc.getPropInt("so_fix_current_run_version", -1);
                        int newRunVersion = ShareFunc.getPropInt("so_fix_new_run_version_code", -1);
                        if (newRunVersion == -1 || currentRunVersion != newRunVersion) {
                            shouldUpdateSoLib = false;
                        }
                    }
                } else {
                    shouldUpdateSoLib = false;
                }
            } else {
                shouldUpdateSoLib = soFixFlag == 1;
            }

            long soDownloadSize = 0;
            long soRemainingDownloadSize = 0;
            boolean soHasDialogTip = false;
            Boolean soToleranceValue = null;
            String soNotificationPromptContent = null;
            String soBgUrl = null;
            Boolean canIgnoreTheSoUpdate = null;
            boolean soNotificationPrompt = false;
            int soUpdateType = 0;
            String soNotificationPromptTitle = null;
            boolean soUpdatedDialogTip = false;
            // 用户已忽略本次应用更新时，不返回so更新信息
            if (!ignoredByUser && shouldUpdateSoLib) {
                int currentRunVersion = ShareFunc.getPropInt("so_fix_current_run_version", -1);
                int newRunVersion = ShareFunc.getPropInt("so_fix_new_run_version_code", -1);
                // The current run version must be positive and not greater than the new one; -1
                // defaults for missing values fail the first test.
                if (currentRunVersion > 0 && currentRunVersion <= newRunVersion) {
                    int netType = ShareFunc.getPropInt("net_type", 1); // 0：wifi, 1:流量
                    int soNetworkLimitation = ShareFunc.getPropInt("so_network_limitation", 0);
                    // so_network_limitation defaults to 0, unlike the apk default of 1. With no
                    // stored value, a cellular connection therefore suppresses the so info.
                    if (!(netType == 1 && soNetworkLimitation == 0)) {
                        JSONObject soUpdateInfoValue = new JSONObject();
                        int soForceFlag = ShareFunc.getPropInt("is_so_fix_force_flag", 0);
                        int soForcedWifi = ShareFunc.getPropInt("so_forced_wifi", 0);
                        int soUnforcedWifi = ShareFunc.getPropInt("so_unforced_wifi", 0);
                        int soDownloadBehavior = ShareFunc.getPropInt("so_download_behavior", 0);
                        // Wifi uses so_forced_wifi and cellular uses so_unforced_wifi, whatever
                        // the force flag says.
                        soHasDialogTip = netType == 0 ? soForcedWifi != 0 : soUnforcedWifi != 0;
                        boolean soAutoRestart;
                        // A non-forced update with so_download_behavior 0 gives VALUE_2 with auto
                        // restart, and any other behavior gives VALUE_1 without it; both read the
                        // ignore flag, default true. A forced update gives VALUE_3 with a
                        // tolerance and leaves canIgnoreTheSoUpdate null.
                        if (soForceFlag == 0) {
                            if (soDownloadBehavior == 0) {
                                soUpdatedDialogTip = false;
                                soAutoRestart = true;
                                soUpdateType = VALUE_2;
                            } else {
                                soUpdatedDialogTip = ShareFunc.getPropInt("so_prompt_after", 0) == 1;
                                soUpdateInfoValue.put(KEY_UPDATED_DIALOG_TIP, soUpdatedDialogTip);
                                soAutoRestart = false;
                                soUpdateType = VALUE_1;
                            }
                            canIgnoreTheSoUpdate = ShareFunc.getPropInt("so_unforce_prompt_update", 1) == 1;
                        } else {
                            soToleranceValue = ShareFunc.getPropInt("so_fault_tolerance", 0) == 1;
                            soUpdateInfoValue.put(KEY_TOLERANCE, soToleranceValue);
                            soUpdateType = VALUE_3;
                            soAutoRestart = true;
                            soUpdatedDialogTip = false;
                        }

                        int newSoVersionCode = ShareFunc.getPropInt("new_so_version_code", 0);
                        soUpdateInfoValue.put(KEY_NEW_VERSION_CODE, newSoVersionCode);
                        soUpdateInfoValue.put(KEY_NEW_VERSION_NAME, ShareFunc.getPropStr("new_so_version_name"));

                        // Once the matching so is already downloaded, both sizes stay 0. Since
                        // VALUE_2 always clears soUpdatedDialogTip, only VALUE_1 with the
                        // post-update tip enters the branch, and it turns into an immediate dialog
                        // with auto restart.
                        if (hasCompletedSo(context, ShareFunc.getPropInt("for_so_fix_version", 0), newSoVersionCode)) {
                            // so已下载完成，无需再下载
                            if ((soUpdateType == VALUE_1 || soUpdateType == VALUE_2) && soUpdatedDialogTip) {
                                soHasDialogTip = true;
                                soAutoRestart = true;
                                soUpdatedDialogTip = false;
                                soUpdateInfoValue.put(KEY_UPDATED_DIALOG_TIP, soUpdatedDialogTip);
                            }
                        } else {
                            // The full size is read as an int property; a remaining size of zero
                            // or less from the cache falls back to it, for example 3000 and 0 give
                            // 3000.
                            soDownloadSize = ShareFunc.getPropInt("half_size_of_all_so", 0);
                            soRemainingDownloadSize = DownloadSizeChecker.getCacheSoRemainingDownloadSize();
                            if (soRemainingDownloadSize <= 0) {
                                soRemainingDownloadSize = soDownloadSize;
                            }
                        }
                        soUpdateInfoValue.put(KEY_DOWNLOAD_SIZE, soDownloadSize);
                        soUpdateInfoValue.put(KEY_REMAINING_DOWNLOAD_SIZE, soRemainingDownloadSize);// 尚未下载的
                        if (UniFixLog.enabled) {
                            soUpdateInfoValue.put(KEY_ETR_DOWNLOAD_SIZE, formatSize(soDownloadSize));
                            soUpdateInfoValue.put(KEY_ETR_REMAINING_DOWNLOAD_SIZE, formatSize(soRemainingDownloadSize));
                        }
                        soUpdateInfoValue.put(KEY_UPDATE_TYPE, soUpdateType);
                        soUpdateInfoValue.put(KEY_HAS_DIALOG_TIP, soHasDialogTip);

                        soBgUrl = DynamicBgImageUtil.getSoBgUrl();
                        if (!TextUtils.isEmpty(soBgUrl)) {
                            soUpdateInfoValue.put(KEY_UPDATE_BG_IMAGE_URL, soBgUrl);
                        }

                        if (ShareFunc.getPropInt("so_notification_prompt", 0) == 1) {
                            soNotificationPrompt = true;
                        }
                        soNotificationPromptTitle = ShareFunc.getPropStr("so_prompt_title", "");
                        soNotificationPromptContent = ShareFunc.getPropStr("so_prompt_content", "");
                        soUpdateInfoValue.put(KEY_NOTIFICATION_TIP, soNotificationPrompt);
                        soUpdateInfoValue.put(KEY_NOTIFICATION_TIP_TITLE, soNotificationPromptTitle);
                        soUpdateInfoValue.put(KEY_NOTIFICATION_TIP_CONTENT, soNotificationPromptContent);

                        // For a forced so update this value is null, and put removes the key, so
                        // can_ignore_the_update is absent.
                        soUpdateInfoValue.put(KEY_CAN_IGNORE_THE_UPDATE, canIgnoreTheSoUpdate);
                        soUpdateInfoValue.put(KEY_AUTO_RESTART, soAutoRestart);
                        soUpdateInfoValue.put(KEY_EXTRA, ShareFunc.getPropStr("so_update_extra", ""));
                        // engine_version appears only in the so info, never in the apk or
                        // top-level fields.
                        soUpdateInfoValue.put(KEY_ENGINE_VERSION, ShareFunc.getPropStr("engine_version", ""));

                        object.put("soUpdateInfo", soUpdateInfoValue);
                    } // end if: 当网络类型为wifi， 或用户同意流量类更新时 返回值给前端
                }
            }

            // 合并apk与so的更新信息，有so更新时以so的更新类型为准
            if (updateType == VALUE_3 || soUpdateType == VALUE_3) {
                // Null counts as true on each side: apk true with so false gives false, and apk
                // null with so null gives true. A forced update on either side makes the top-level
                // type VALUE_3.
                object.put(KEY_TOLERANCE, (toleranceValue == null || toleranceValue) && (soToleranceValue == null || soToleranceValue));
                updateType = VALUE_3;
            } else if (soUpdateType != 0) {
                updateType = soUpdateType;
            }
            if (updateType == VALUE_1) {
                // On booleans the bitwise OR evaluates both sides and gives the same result as a
                // logical OR.
                object.put(KEY_UPDATED_DIALOG_TIP, (updatedDialogTip | soUpdatedDialogTip));
            }
            object.put(KEY_UPDATE_TYPE, updateType);
            hasDialogTip = hasDialogTip || soHasDialogTip;
            object.put(KEY_HAS_DIALOG_TIP, hasDialogTip);
            // The top-level sizes add the apk and so values: an apk of 5000 bytes plus a so of
            // 2000 bytes gives 7000.
            apkDownloadSize = apkDownloadSize + soDownloadSize;
            apkRemainingDownloadSize = apkRemainingDownloadSize + soRemainingDownloadSize;
            object.put(KEY_DOWNLOAD_SIZE, apkDownloadSize);
            object.put(KEY_REMAINING_DOWNLOAD_SIZE, apkRemainingDownloadSize);
            // Only the apk flag is reported here, because the so path never sets overlay
            // installation.
            object.put(KEY_OVERLAY_INSTALLATION, overlayInstallation);
            if (UniFixLog.enabled) {
                object.put(KEY_ETR_DOWNLOAD_SIZE, formatSize(apkDownloadSize));
                object.put(KEY_ETR_REMAINING_DOWNLOAD_SIZE, formatSize(apkRemainingDownloadSize));
            }
            if (notificationPrompt || soNotificationPrompt) { // apk/so 都有通知提示时, 优先展示so提示文案
                object.put(KEY_NOTIFICATION_TIP, true);
                if (soNotificationPrompt) {
                    object.put(KEY_NOTIFICATION_TIP_TITLE, soNotificationPromptTitle);
                    object.put(KEY_NOTIFICATION_TIP_CONTENT, soNotificationPromptContent);
                } else {
                    object.put(KEY_NOTIFICATION_TIP_TITLE, notificationPromptTitle);
                    object.put(KEY_NOTIFICATION_TIP_CONTENT, notificationPromptContent);
                }
            } else {
                object.put(KEY_NOTIFICATION_TIP, false);
            }
            boolean autoRestart = false;
            // The background image and auto restart apply only to VALUE_2 and VALUE_3, and the so
            // image is used in preference to the apk image.
            if (updateType == VALUE_2 || updateType == VALUE_3) {
                if (!TextUtils.isEmpty(soBgUrl)) {
                    object.put(KEY_UPDATE_BG_IMAGE_URL, soBgUrl);
                } else if (!TextUtils.isEmpty(apkBgUrl)) {
                    object.put(KEY_UPDATE_BG_IMAGE_URL, apkBgUrl);
                }
                if (!overlayInstallation) {
                    autoRestart = true;
                }
            }
            object.put(KEY_AUTO_RESTART, autoRestart);

            // can_ignore_the_update is written only for VALUE_1 and VALUE_2. The so value is used
            // whenever a non-forced so update set it; otherwise the apk canIgnore is used.
            if (updateType == VALUE_1 || updateType == VALUE_2) {
                if (canIgnoreTheSoUpdate != null) {
                    object.put(KEY_CAN_IGNORE_THE_UPDATE, canIgnoreTheSoUpdate);
                } else {
                    object.put(KEY_CAN_IGNORE_THE_UPDATE, canIgnore);
                }
            }

            // These two fields tag the message for the receiver of extendFuncCall, which gets the
            // whole report as one JSON string.
            object.put("channel", "channel_unifix");
            object.put("methodId", "unifixCheckUpdate");
            sdkBase.extendFuncCall(object.toString());
        } catch (Throwable t) {
            if (UniFixLog.enabled) t.printStackTrace();
            UniFixErrorLogger.logError("callback -> t: ", t, TAG);
        }
    }

    /**
     * Scans the so configs from UniFixSoUtils and returns true at the first entry with so_fix_flag
     * 1 whose full-fix apk version and so version both equal the arguments. A zero version or zero
     * code never matches. An entry that fails to parse is logged and skipped; a failure of the
     * whole scan, for example a null list, returns false.
     */
    public static boolean hasCompletedSo(Context context, long version, long newSoVersionCode) {
        try {
            ArrayList<JSONObject> list = (ArrayList<JSONObject>) UniFixSoUtils.getSoConfigs(context);
            int size = list.size();
            for (int index = 0; index < size; index++) {
                JSONObject info = list.get(index);
                if (info != null) {
                    try {
                        if (info.getInt("so_fix_flag") == 1) {
                            long fullFixApkVersionCode = info.getLong("full_fix_apk_version_code");
                            int soVersionCode = info.getInt("so_version_code");
                            if (version != 0L && version == fullFixApkVersionCode
                                    && newSoVersionCode != 0L && newSoVersionCode == soVersionCode) {
                                UniFixLog.debug(TAG, "checkCompletedSo -> already downloaded");
                                return true;
                            }
                        }
                    } catch (Throwable t) {
                        if (UniFixLog.enabled) t.printStackTrace();
                        UniFixLog.error(TAG, "checkCompletedSo -> t: " + t);
                    }
                }
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) t.printStackTrace();
            UniFixErrorLogger.logError("checkCompletedSo -> t: ", t, TAG);
        }
        return false;
    }

    public static boolean canPromptSilently() {
        // True only on wifi with unforced_wifi, prompt_after and notification_prompt all 0; a
        // missing net_type counts as cellular, so the result is false.
        return ShareFunc.getPropInt("net_type", 1) == 0
                && ShareFunc.getPropInt("unforced_wifi", 0) == 0
                && ShareFunc.getPropInt("prompt_after", 0) == 0
                && ShareFunc.getPropInt("notification_prompt", 0) == 0;
    }


    /**
     * Uses 1024-based steps with Locale.US so the decimal point is always a dot. Examples: 1536
     * gives "1.5 KB"; exactly 1024 gives "1024 B" because the KB test is strict; 150 MB gives "150
     * MB"; exactly 100 MB gives "100.0 MB"; negative input falls through to the byte format.
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1073741824) {
            return String.format(Locale.US, "%.1f GB", (float) bytes / 1073741824);
        }
        if (bytes >= 1048576) {
            float inMb = (float) bytes / 1048576;
            return String.format(Locale.US, inMb > 100 ? "%.0f MB" : "%.1f MB", inMb);
        }
        if (bytes > 1024) {
            float inKb = (float) bytes / 1024;
            return String.format(Locale.US, inKb > 100 ? "%.0f KB" : "%.1f KB", inKb);
        }
        return String.format(Locale.US, "%d B", bytes);
    }

    // 用户对当前这个非强制更新包选择了不再提示
    public static boolean isApkIgnoredByUser(Context context) {
        // The user's choice counts only when is_not_next_time_unforced is 1 and both stored md5
        // values match the current diff and full-apk md5. Even then, canPromptSilently returning
        // true overrides it and the update is not treated as ignored.
        String otherInfo = VerifyInfoUtils.readFileText(UniFixUtils.getDir(context) + File.separator + "unifixOther.info");
        // Chained assignments fill the array and the two locals with the same strings; the array
        // is only used for the isNullOrNil check.
        String[] md5s = new String[2];
        String diffMd5 = md5s[0] = ShareFunc.getPropStr("diff_md5", "");
        String newApkMd5 = md5s[1] = ShareFunc.getPropStr("new_apk_md5", "");
        if (!UniFixUtils.isNullOrNil(md5s) && VerifyInfoUtils.getIntAttribute("is_not_next_time_unforced", otherInfo, 0) == 1
                && diffMd5.equals(VerifyInfoUtils.getStringAttribute("diff_md5", otherInfo, ""))
                && newApkMd5.equals(VerifyInfoUtils.getStringAttribute("new_apk_md5", otherInfo, ""))) {
            return !canPromptSilently();
        }
        return false;
    }
}
