/*
 * Asks the user, through a dialog, to download the app in the browser when the fallback config has
 * a strategy and a download URL, then acts on the choice. executePreUpdateBrowserFallback checks
 * the activity and FallbackConfig, asks FallbackPolicyExecutor whether cancelling may resume the
 * game, and calls showPreUpdateBrowserDialog. That method marks the scene as downloading and
 * builds an AlertDialog2 on the UI thread with a DialogClickHandler. handleDialogResult carries
 * out the chosen button: confirm opens the browser and reports execution; cancel either reports
 * and resumes the game or hands control to FallbackLauncher. Each report and launch uses action 1,
 * and the click path receives the activity only through a WeakReference.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.model.FallbackConfig;
import com.netease.ntunisdk.unifix.model.FallbackReportData;

import java.lang.ref.WeakReference;

/**
 * Pre-Update Fallback executor (action=1).
 * <p>
 * 弹窗提示用户前往浏览器下载，用户可取消；
 * 取消后可恢复 → 继续游戏；否则 → 退出应用。
 */
public class PreUpdateFallbackExecutor
{
    public static final String  TAG = "PreUpdateFallbackExecutor";

    /**
     * 执行 Pre-Update fallback（action=1）：弹窗提示用户前往浏览器下载。
     *
     * <p>触发条件（需同时满足）：
     * <ul>
     *   <li>{@link FallbackConfig#hasFallbackStrategy()} == true</li>
     *   <li>{@link FallbackConfig#getFallbackDownloadUrl()} 非空，且 {@link FallbackConfig#hasFallbackDownload()}
     *       == true</li>
     * </ul>
     *
     * @param activity 当前 Activity，为空时跳过
     * @param scene    触发点场景 ID，用于上报
     */
    public static void executePreUpdateBrowserFallback( Activity activity, int scene )
    {
        if ( activity == null )
        {
            UniFixLog.warn( TAG, "executePreUpdateBrowserFallback: activity null, skip" );
            return;
        }
        FallbackConfig config = FallbackConfig.getInstance();
        // 检查是否存在 fallback 策略
        if ( !config.hasFallbackStrategy() )
        {
            UniFixLog.warn( TAG, "executePreUpdateBrowserFallback: no fallback strategy, skip" );
            return;
        }
        String  downloadUrl = config.getFallbackDownloadUrl();
        // 检查 fallback 下载地址是否有效，且存在活跃下载地址
        if ( TextUtils.isEmpty( downloadUrl ) || !config.hasFallbackDownload() )
        {
            UniFixLog.error( TAG, "executePreUpdateBrowserFallback: fallback_download invalid, skip" );
            return;
        }
        // 取消时是否可以恢复游戏
        boolean canResumeOnCancel = FallbackPolicyExecutor.canResumeGame( true );
        UniFixLog.info( TAG, "executePreUpdateBrowserFallback triggered, scene=" + scene + " action=1 canResume=" + canResumeOnCancel );
        showPreUpdateBrowserDialog( activity, downloadUrl, scene, canResumeOnCancel );
    }

    /**
     * 弹出浏览器下载提示对话框（action=1）。
     * <ul>
     *   <li>标题（tips）</li>
     *   <li>提示文字（info）</li>
     *   <li>下载或取消（confirm/cancel）</li>
     * </ul>
     */
    public static void showPreUpdateBrowserDialog(final Activity activity, final String downloadUrl, final int scene, final boolean canResumeOnCancel )
    {
        UniFixLog.info( TAG, "showPreUpdateBrowserDialog" );
        // Every string is read on the calling thread before the dialog is posted to the UI thread.
        final String    dialogTitle   = ResourceUtil.getStringSafe( activity, "unifix_alert_dialog_tips", 1 );
        final String    dialogMessage = ResourceUtil.getStringSafe( activity, "unifix_alert_dialog_info_crash_rollback_browser_download", 1 );
        final String    confirmText   = ResourceUtil.getStringSafe( activity, "unifix_alert_dialog_positive_confirm", 1 );
        // The cancel label matches what cancel will do: resume the game if that is allowed,
        // otherwise exit.
        final String    cancelText    = canResumeOnCancel
                ? ResourceUtil.getStringSafe( activity, "unifix_alert_dialog_cancel_cancel", 1 )
                : ResourceUtil.getStringSafe( activity, "unifix_alert_dialog_cancel_exit",  1 );
        try
        {
            // The scene is marked as downloading before the dialog is shown. A failure here is
            // logged and the dialog is still shown.
            FallbackInAppDownloadMarker.markDownloading( activity, scene );
        }
        catch ( Throwable t )
        {
            ThrowableLogger.logThrowable( t, new StringBuilder( "showPreUpdateBrowserDialog markDownloading error: " ), TAG );
        }
        // If building the dialog throws, the error is only logged; no fallback action runs.
        activity.runOnUiThread( () -> {
            try
            {
                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = dialogTitle;
                builder.message = dialogMessage;
                builder.positiveText = confirmText;
                builder.negativeText = cancelText;
                // The click handler gets only a weak reference, so the dialog doesn't keep the
                // activity alive.
                WeakReference<Activity> weakContext = new WeakReference<>( activity );
                new AlertDialog2( activity, builder, new DialogClickHandler(weakContext, canResumeOnCancel, downloadUrl, scene, dialogMessage) ).show();
            }
            catch ( Throwable t )
            {
                ThrowableLogger.logThrowable( t, new StringBuilder( "showPreUpdateBrowserDialog Throwable error: " ), TAG );
            }
        } );
    }


    /**
     * Carries out the button choice, using the values captured when the dialog was built.
     */
    public static void handleDialogResult(final WeakReference<Activity> weakContext,
      final boolean canResumeOnCancel, final String downloadUrl, final int scene, final String dialogMessage, boolean isPositiveBtn){
        // The resolved host can be null. The confirm branch checks for this; the cancel branch
        // passes the value on as it is.
        Activity activity = UniFixBase.resolveClickHost( weakContext.get() );
        if ( isPositiveBtn )
        {
            // 打开浏览器下载
            try
            {
                if (activity != null) {
                    // When the game can resume, the browser opens without a resume marker and the
                    // game is told its update finished. Otherwise openBrowserDownload gets the
                    // scene, action 1 and the dialog message.
                    if ( canResumeOnCancel )
                    {
                        FallbackUtils.openBrowserDownloadWithoutResumeMarker(activity, downloadUrl);
                        FallbackPolicyExecutor.notifyResumeGameUpdateFinished();
                    }
                    else
                    {
                        FallbackUtils.openBrowserDownload( activity, downloadUrl, scene, 1, false, dialogMessage );
                    }
                    // Execution is reported only when a live host activity was found.
                    FallbackReporter.reportExecuted( activity, scene, 1 );
                }else{
                    UniFixLog.error( TAG, "showPreUpdateBrowserDialog confirm: no live host, skip" );
                }
            }
            catch ( Throwable t )
            {
                ThrowableLogger.logThrowable( t, new StringBuilder( "showPreUpdateBrowserDialog confirm error: " ), TAG );
            }
        }
        else
        {
            try
            {
                if ( canResumeOnCancel )
                {
                    // 用户取消 -> 继续游戏
                    UniFixLog.info( TAG, "showPreUpdateBrowserDialog cancel -> resume game" );

                    // Reports the cancellation and then lets the game continue.
                    FallbackReporter.reportAndCancel( activity, scene, 1 );
                    FallbackPolicyExecutor.notifyResumeGameUpdateFinished();
                }
                else
                {
                    // 不可恢复游戏时只能退出应用
                    FallbackLauncher.launch( activity, false, false, new FallbackReportData( scene, 1, 1 ) );
                }
            }
            catch ( Throwable t )
            {
                ThrowableLogger.logThrowable( t, new StringBuilder( "showPreUpdateBrowserDialog cancel error: " ), TAG );
            }
        }
    }
}
