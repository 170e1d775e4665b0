/*
 * Turns the outcome of a SoFix into UI. On success it shows a notification and completion text,
 * then either installs the overlay APK or restarts or prompts to exit. On failure it maps the
 * error code to a reason and shows a retry dialog. UpdateHandler.onSoFixFinished schedules it
 * through UiThread.runSafely with the success flag and the code. handleSoFixOutcome holds the
 * follow-up choices for that dialog: run the SoFix again, close quietly or exit the app, using the
 * fault tolerances the dialog was built with.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.util.AlertDialog2;
import com.netease.ntunisdk.unifix.util.ResourceUtil;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.VerifyInfoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import java.io.File;

public class SoFixResultTask implements Runnable {

  public final UniFixPatchActivity.UpdateHandler handler;

  public final boolean success;
  public final int errorCode;

  public SoFixResultTask(final UniFixPatchActivity.UpdateHandler handler, final boolean success, final int errorCode) {
    this.handler = handler;
    this.success = success;
    this.errorCode = errorCode;
  }

  @Override
  public void run() {
    try {
      if (success) {
        // SoFix成功
        SoFixUtils.showUpdateNotification(handler.activityRef.get());
        handler.statusText = ResourceUtil.getStringSafe(handler.activityRef.get(),
                "unifix_ufActivity_so_fix_complete", 1);
        handler.progressUtil.updateProgress(100);
        handler.progressUtil.updateContent(handler.statusText);
        // overlayInstallFlag is set to 1 by onApkMatchFinished when the SoFix flag is on, so that
        // flow goes on to the overlay install instead of a restart.
        if (handler.overlayInstallFlag == 1) {
          handler.installOverlayApk(UniFixUtils.getDir(handler.activity), handler.activity, true);
        } else {
          handler.restartOrShowExit();
        }
      } else {
        // SoFix失败
        String tipStr = ResourceUtil.getStringSafe(handler.activityRef.get(),
                "unifix_ufActivity_so_fix_update_failed_because_of", 1);
        String alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(handler.activityRef.get(),
                "unifix_ufActivity_so_fix_update_failed_unknown", 1);

        // Codes of 120000 and up are download errors keyed by the last four digits: 120005 gives 5
        // (storage), 120015 gives 15 (network lost), and anything else, such as 120042, gives the
        // generic download failure.
        if (errorCode >= 120000) {
          // 下载相关错误
          int subError = errorCode % 10000;
          switch (subError) {
            case 5:
              // 存储错误
              alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(handler.activityRef.get(),
                      "unifix_download_failed_storage_error", 1);
              break;
            case 15:
              // 网络错误
              alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(handler.activityRef.get(),
                      "unifix_download_failed_network_lost", 1);
              break;
            default:
              // 其他错误
              alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(handler.activityRef.get(),
                      "unifix_download_failed_exception", 1);
              break;
          }
        } else {
          // 其他错误
          int errorKey = errorCode / 1000;
          switch (errorKey) {
            case 10:
              // ROM空间不足
              alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(handler.activityRef.get(),
                      "unifix_ufActivity_so_fix_update_failed_rom_not_enough", 1);
              break;
            case 11:
              // 解析错误
              alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(handler.activityRef.get(),
                      "unifix_ufActivity_so_fix_update_failed_parse_error", 1);
              break;
            case 13:
              // 合成过程错误
              alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(handler.activityRef.get(),
                      "unifix_ufActivity_so_fix_update_failed_fix_error", 1);
              break;
          }
        }
        String alertDialogTips = ResourceUtil.getStringSafe(handler.activity,
                "unifix_alert_dialog_tips", 1);

        String alertDialogPositiveRetryDownload = ResourceUtil.getStringSafe(handler.activity,
                "unifix_alert_dialog_positive_retry_download", 1);

        String soAlertDialogInfoDownloadWarning = ResourceUtil.getStringSafe(handler.activity,
                "unifix_ufActivity_so_fix_update_failed", 1);

        String alertDialogInfoDownloadFileError2 = tipStr + alertDialogInfoDownloadFileError + soAlertDialogInfoDownloadWarning;
        // Both tolerances default to 2. The full-APK tolerance is read from the config string only
        // when that string reports a nonzero diff_size; otherwise it stays 2.
        int faultTolerance = ShareFunc.getPropInt("so_fault_tolerance", 2);
        long diffSize = VerifyInfoUtils.getLongAttribute("diff_size", ShareFunc.getPropStr("config_info_str", ""), 0L);
        int fullApkFaultTolerance = 2;
        if (diffSize != 0) {
          fullApkFaultTolerance = VerifyInfoUtils.getIntAttribute("fault_tolerance", ShareFunc.getPropStr("config_info_str", ""), 2);
        }
        UniFixLog.info(UniFixPatchActivity.TAG, "  faultTolerance: " + faultTolerance
                + "  fullFaultTolerance: " + fullApkFaultTolerance);

        String cancelTxt = "unifix_alert_dialog_cancel_next_download";
        // In a forced update with either tolerance at 0, the negative button reads as exit. This
        // is exactly the case in which handleSoFixOutcome exits the app instead of closing
        // quietly.
        if (UniFixPatchActivity.unforcedUpdate == 0 && (faultTolerance == 0 || fullApkFaultTolerance == 0)) {
          cancelTxt = "unifix_alert_dialog_cancel_exit";
        }
        String soAlertDialogCancel = ResourceUtil.getStringSafe(handler.activity, cancelTxt, 1);

        AlertDialog2.Builder builder = new AlertDialog2.Builder();
        builder.title = alertDialogTips;
        builder.message = alertDialogInfoDownloadFileError2;
        builder.positiveText = alertDialogPositiveRetryDownload;
        builder.negativeText = soAlertDialogCancel;
        // The dialog is stored in tipDialog so onDestroy can dismiss it and bringDialogsToFront
        // can reshow it after a screen change.
        handler.tipDialog = new AlertDialog2(handler.activityRef.get(), builder,
                new PatchDialogClickListener(this, faultTolerance, fullApkFaultTolerance));

        handler.tipDialog.show();
      }
    } catch (Throwable e) {
      // Any failure here is only printed; no dialog or state callback follows.
      e.printStackTrace();
    }
  }

  /**
   * Acts on the failure dialog's choice. With shouldRestart, the SoFix runs again and gets the new
   * APK path only when overlayInstallFlag is 1. Otherwise the negation of the cancel-label
   * condition applies. Because && binds tighter than ||, the quiet path runs when both tolerances
   * are nonzero or the update is unforced.
   */
  public static void handleSoFixOutcome(SoFixResultTask task, int faultTolerance,
                                           int fullApkFaultTolerance, boolean shouldRestart) {
    if (shouldRestart) {
      if (UniFixPatchActivity.UpdateHandler.getOverlayInstallFlag(task.handler) == 1) {
        task.handler.startApkInstall(null, UniFixUtils.getNewApkDir(task.handler.activity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
      } else {
        task.handler.startApkInstall(null, null);
      }
    } else {
      if (faultTolerance != 0 && fullApkFaultTolerance != 0 || UniFixPatchActivity.unforcedUpdate != 0) {
        UniFixPatchActivity.UpdateHandler.getActivity(task.handler).finish();
        int newApkVersionCode = ShareFunc.getPropInt("new_so_version_code", 0);
        // Stores new_so_version_code as so_fix_tolerance_version_code, then clears
        // IS_EXECUTE_QUERY_UPDATE and reports UPDATE_FINISHED.
        UniFixSoUtils.saveOtherConfigValue(task.handler.activity, "so_fix_tolerance_version_code", newApkVersionCode);
        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
        task.handler.notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
      } else {
        UniFixBase.getInstance().exitApp(UniFixPatchActivity.UpdateHandler.getActivity(task.handler));
      }
    }
  }
}
