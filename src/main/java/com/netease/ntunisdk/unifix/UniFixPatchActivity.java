/*
 * Full-screen activity that runs an app update and shows its progress. initViews reads intent
 * extras and, once the progress UI is ready, starts a diff download, a SoFix or a full APK
 * download. The nested UpdateHandler receives worker results on the main thread by message code: a
 * checked diff (3002) leads to patchApk, a finished patch (4002) to matchApk, a checked APK (5002)
 * to a split or an overlay install, and a finished split (6002) to DexOptimizeTask. Failures open
 * dialogs that retry, close quietly or exit, based on the static unforcedUpdate and fault
 * tolerances.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.hdpsv2.cps.ApkChannelTool;
import com.netease.ntunisdk.unifix.listener.UFProgressBarListener;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;
import com.netease.ntunisdk.unifix.thread.UiThread;
import com.netease.ntunisdk.unifix.util.AlertDialog2;
import com.netease.ntunisdk.unifix.util.DownloadUtil;
import com.netease.ntunisdk.unifix.util.DynamicBgImageUtil;
import com.netease.ntunisdk.unifix.util.FileUtil;
import com.netease.ntunisdk.unifix.util.MergeFallbackExecutor;
import com.netease.ntunisdk.unifix.util.ReflectProgressDialog;
import com.netease.ntunisdk.unifix.util.ResourceUtil;
import com.netease.ntunisdk.unifix.util.SharedWebViewManager;
import com.netease.ntunisdk.unifix.util.SoFixManager;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.TimeStatistics;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.VerifyInfoUtils;
import com.netease.ntunisdk.unifix.view.UniFixProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UniFixPatchActivity extends Activity implements UFProgressBarListener {

    /**
     * Screen metrics from the last configuration seen. They stay -1 until onCreate records real
     * values, and onConfigurationChanged compares against them to skip changes that keep size and
     * density.
     */
    public int lastScreenWidthDp = -1;
    public int lastScreenHeightDp = -1;
    public int lastDensityDpi = -1;

    /**
     * Static and shared by every instance. finishWithError and notifyUpdateState null-check it
     * before each callback, and the download paths receive it as their state listener.
     */
    public static UniFixUpdateStateListener updateStateListener = null;

    public static final String TAG = "UniFixPatchActivity";

    /**
     * Intent extra whose int value initViews stores in unforcedUpdate.
     */
    public static final String EXTRA_UNFORCED_UPDATE_INSTANTLY = "unforcedUpdateInstantly";

    public UpdateHandler updateHandler;
    public UniFixProgressBar progressBar;
    public TextView progressBarText;
    public TextView progressText;
    public ImageView imageView;
    public LinearLayout progressBarLayout;
    public ViewGroup webViewContainer;
    public ReflectProgressDialog progressUtil;
    /**
     * The timer and its task are replaced together by startTimerProgress. They are cancelled when
     * a patch or split finishes, when patch-tagged progress reaches 95%, and in onDestroy.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * onProgressChange acts only when this holds patchTag, which changeProgress sets.
     */
    public String progressTag;
    /**
     * Static flag taken from the intent. A value of 1 lets failure dialogs close the screen
     * instead of exiting the app, and SoFixResultTask treats any nonzero value that way. onDestroy
     * resets it to 0.
     */
    public static int unforcedUpdate = 0;

    public static Timer getTimer(UniFixPatchActivity activity) {
        return activity.timer;
    }

    public static String setProgressTag(UniFixPatchActivity activity, String progressTag) {
        activity.progressTag = progressTag;
        return progressTag;
    }

    /**
     * Does nothing before initViews has created updateHandler.
     */
    public void setReflectUiKitTip(AlertDialog2 tipDialog) {
        if (updateHandler != null) {
            UpdateHandler.setReflectUiKitTipOf(updateHandler, tipDialog);
        }
    }

    /**
     * Asks DownloadManager to cancel the unifix client's downloads with a JSON command and a no-op
     * callback. Errors are logged, not thrown, so the later cleanup steps in onDestroy still run.
     */
    public final void cancelDownload() {
        try {
            JSONObject tmpJsonObj = new JSONObject();
            tmpJsonObj.put("methodId", "downloadcancel");
            tmpJsonObj.put("client", "unifix");
            DownloadManager.process(tmpJsonObj.toString(), new EmptyDownloadCallback());
        } catch (Throwable e) {
            if (UniFixLog.enabled) {
                e.printStackTrace();
            }
            ThrowableLogger.logThrowable(e, new StringBuilder("cancelDownload -> "), TAG);
        }
    }

    /**
     * Clears IS_EXECUTE_QUERY_UPDATE and reports UPDATE_FINISHED with the message before closing.
     * finish() sits outside the try, so the screen closes even when the listener throws.
     */
    public final void finishWithError(String msg) {
        try {
            UniFixLog.error("UniFixPatchActivity", "finishWithException -> error: " + msg);
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            if (updateStateListener != null) {
                updateStateListener.onUniFixUpdateFinish(ShareCallbackCode.UPDATE_FINISHED, msg);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Returns null when the asset cannot be opened. The stream is closed in finally however
     * decoding ends.
     */
    public final Bitmap loadAssetBitmap(String val) {
        Bitmap localBitmap = null;
        AssetManager mgr = getAssets();
        InputStream is = null;
        try {
            is = mgr.open(val);
            localBitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return localBitmap;
    }

    public final void initViews() {
        UniFixLog.info(TAG, "init...");
        // A dynamic background takes priority; the bundled asset image is the fallback.
        BitmapDrawable dynamicDrawable = DynamicBgImageUtil.getDynamicBackgroundDrawable(this);
        final BitmapDrawable backgroundDrawable = dynamicDrawable != null
                ? dynamicDrawable
                : new BitmapDrawable(getResources(), loadAssetBitmap("unifix_background_picture.png"));

        imageView = (ImageView) findViewById(ResourceUtil.getResIdentifier(this, "unifixImageView", "id"));
        webViewContainer = (ViewGroup) findViewById(ResourceUtil.getResIdentifier(this, "unifixWebViewContainer", "id"));

        progressBarLayout = (LinearLayout) findViewById(ResourceUtil.getResIdentifier(this, "progressBarTextLayout", "id"));
        progressBar = (UniFixProgressBar) findViewById(ResourceUtil.getResIdentifier(this, "numberProgressBar", "id"));
        // The bar works in percent, 0 to 100, unless onSetMax later sets another maximum.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setOnProgressBarListener(this);
        progressBarText = (TextView) findViewById(ResourceUtil.getResIdentifier(this, "progressBarTextView", "id"));

        String initES = ResourceUtil.getStringSafe(this, "unifix_progress_bar_info_downloading", 1);
        progressBarText.setText(initES);

        progressText = (TextView) findViewById(ResourceUtil.getResIdentifier(this, "progressText", "id"));
        String initStr = ResourceUtil.getStringSafe(this, "unifix_progress_bar_info_schedule_text", 1);
        progressText.setText(initStr);

        progressBar.setTextView(progressText);
        String unifixDir = UniFixUtils.getDir(this);

        // IS_RETRY_PATCH starts each session at 0; handlePatchFailure sets it to 1 when the fault
        // tolerance is 0.
        FileUtil.writeOtherInfo(unifixDir, "IS_RETRY_PATCH", 0);

        Intent intent = getIntent();
        unforcedUpdate = intent.getIntExtra(EXTRA_UNFORCED_UPDATE_INSTANTLY, 0);
        // Selects the flow started below: 0 downloads a diff, 11 runs a SoFix, and any other value
        // downloads the full APK.
        final int unconVerForce = intent.getIntExtra("uncontrollable_ver_force", 0);
        UniFixLog.info(TAG, "unconVerForce = " + unconVerForce);

        DownloadManager.init(getApplicationContext());
        final DownloadUtil downloadUtil = new DownloadUtil(this);
        // progressUtil must exist before UpdateHandler is built, because the handler's constructor
        // copies activity.progressUtil and activity.progressBar.
        progressUtil = new ReflectProgressDialog(this, progressBar, progressBarText);
        updateHandler = new UpdateHandler(this);
        // The SoFix flow (11) gets its own first label. The callback below runs once the progress
        // UI is ready, and its isDefault flag decides whether the background image and progress
        // layout are shown.
        progressUtil.showProgress(
                unconVerForce == 11
                        ? "解析中…"
                        : initES,
                0,
                isDefault -> {
                    try {
                        UniFixLog.info(TAG, "isDefault: " + isDefault);
                        // A ready shared web view is attached in place of the background image;
                        // otherwise the image appears only when isDefault is true.
                        if (SharedWebViewManager.isReady()) {
                            SharedWebViewManager.attachToContainer(webViewContainer);
                        } else if (isDefault) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageDrawable(backgroundDrawable);
                        }
                        if (isDefault) {
                            progressBarLayout.setVisibility(View.VISIBLE);
                        }
                        if (unconVerForce == 0) {
                            downloadUtil.downloadDiff(updateStateListener);
                        } else if (unconVerForce == 11) {
                            progressUtil.updateProgress(0);
                            SoFixManager soFixManager = new SoFixManager(UniFixPatchActivity.this);
                            soFixManager.startSoFix(null, null, updateHandler, updateStateListener);
                        } else {
                            downloadUtil.downloadFullApk(updateStateListener);
                        }
                    } catch (Throwable e) {
                        // Any failure while starting a flow closes the screen through
                        // finishWithError, which reports UPDATE_FINISHED.
                        UniFixLog.error(TAG, "onCreate exception: " + e.getMessage());
                        finishWithError(String.valueOf(e));
                    }
                });
    }

    public final void setFullScreen(Window window) {
        try {
            // From API 28 the window may draw into the display cutout on the short edges.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = window.getAttributes();
                DisplayCutoutUtils.setLayoutInDisplayCutoutMode(lp,
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                window.setAttributes(lp);

                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // Applied on every API level: status and navigation bars are hidden in immersive mode
            // with a stable layout.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            // Errors are only logged, so a failure here never aborts onCreate or a configuration
            // change.
            UniFixLog.error(TAG, "setFullScreen -> e: " + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            UniFixBase.getInstance().unifixOnActivityResult(this, requestCode, resultCode, data);
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onActivityResult -> ", t, TAG);
        }
    }

    /**
     * Back presses are ignored, so the user cannot leave the update screen this way.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            UniFixLog.info(TAG, "onConfigurationChanged: " + newConfig);
            // Full screen is reapplied on every configuration change, before the size check.
            setFullScreen(getWindow());

            // A change counts only if width, height in dp or density differs. Rotating from
            // 360x640 to 640x360 counts; a change that keeps the same metrics does not.
            boolean screenChanged = (newConfig.screenWidthDp != lastScreenWidthDp
                    || newConfig.screenHeightDp != lastScreenHeightDp
                    || newConfig.densityDpi != lastDensityDpi);
            UniFixLog.info(TAG, "screenChanged: " + screenChanged);

            // Stored before the early return, so the next call compares against this
            // configuration.
            lastScreenWidthDp = newConfig.screenWidthDp;
            lastScreenHeightDp = newConfig.screenHeightDp;
            lastDensityDpi = newConfig.densityDpi;

            if (!screenChanged) {
                return;
            }

            // Visibility 0 is View.VISIBLE, so the background drawable is reloaded only when the
            // image is on screen.
            if (imageView != null && imageView.getVisibility() == 0) {
                BitmapDrawable dynamicDrawable = DynamicBgImageUtil.getDynamicBackgroundDrawable(this);
                BitmapDrawable backgroundDrawable = dynamicDrawable != null
                        ? dynamicDrawable
                        : new BitmapDrawable(getResources(), loadAssetBitmap("unifix_background_picture.png"));
                imageView.setImageDrawable(backgroundDrawable);
            }
            // Dialogs are reshown after the progress UI is recreated.
            if (progressUtil != null) {
                progressUtil.recreateForConfigChange();
            }
            if (updateHandler != null) {
                updateHandler.bringDialogsToFront();
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onConfigurationChanged -> t: ", t, TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The title feature has to be requested before setContentView, which comes later in
            // this method.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 21) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.setStatusBarColor(Color.TRANSPARENT);
            }

            WindowManager.LayoutParams lp = window.getAttributes();
            // Sets layoutInDisplayCutoutMode through reflection so platforms without the field do
            // not fail. 1 is the short-edges mode, and any error is ignored.
            try {
                java.lang.reflect.Field forCutoutMode = lp.getClass().getField("layoutInDisplayCutoutMode");
                forCutoutMode.setInt(lp, 1);
                window.setAttributes(lp);
            } catch (Throwable ignored) {
            }

            setFullScreen(getWindow());
            // The initial metrics are recorded so the first onConfigurationChanged has real values
            // to compare.
            Configuration initConfig = getResources().getConfiguration();
            lastScreenWidthDp = initConfig.screenWidthDp;
            lastScreenHeightDp = initConfig.screenHeightDp;
            lastDensityDpi = initConfig.densityDpi;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The pending flag stays set for the life of this screen; onDestroy clears it.
            SoFixUtils.setPendingFlag(true);

            setContentView(ResourceUtil.getResIdentifier(this, "unifix_patch_activity", "layout"));
            // Without an SdkMgr instance the update is abandoned before any view or download is
            // set up.
            if (SdkMgr.getInst() == null) {
                finishWithError("SdkMgr.getInst is null");
                return;
            }

            initViews();
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            finishWithError(String.valueOf(t));
        }
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try, so one failure does not skip the others;
        // super.onDestroy runs last.
        try {
            unforcedUpdate = 0;
            SoFixUtils.setPendingFlag(false);
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy reset flags -> ", t, TAG);
        }

        try {
            SharedWebViewManager.release();
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy release SharedWebView -> ", t, TAG);
        }

        try {
            cancelDownload();
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy cancelDownload -> ", t, TAG);
        }

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy timer cancel -> ", t, TAG);
        }

        try {
            if (timerTask != null) {
                timerTask.cancel();
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy timerTask cancel -> ", t, TAG);
        }

        try {
            // Both dialog fields are dismissed if present: tipDialog comes from SoFixResultTask,
            // and reflectUiKitTip from the handler's own prompts.
            if (updateHandler != null && UpdateHandler.getTipDialog(updateHandler) != null) {
                updateHandler.tipDialog.dismiss();
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy dismiss tipDialogUtil -> ", t, TAG);
        }

        try {
            if (progressUtil != null) {
                progressUtil.dismiss();
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy dismiss patchShowProgressUtil -> ", t, TAG);
        }

        try {
            if (updateHandler != null && UpdateHandler.getReflectUiKitTip(updateHandler) != null) {
                updateHandler.reflectUiKitTip.dismiss();
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onDestroy dismiss reflectUiKitTip -> ", t, TAG);
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        UniFixLog.info(TAG, "onNewIntent...");
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        UniFixLog.info(TAG, "onPause...");
        super.onPause();
    }

    @Override
    public void onProgressChange(int current, int max) {
        try {
            UniFixLog.info(TAG, "onProgressChange current | max : " + current + " | " + max);
            // Only progress tagged patchTag by changeProgress can stop the timer.
            if (!"patchTag".equals(progressTag)) {
                return;
            }
            // Stops the timer once current reaches 95% of max, e.g. at 95 when max is 100. max is
            // widened to double so the product keeps its fraction, e.g. 38 * 0.95 = 36.1.
            if (current >= Double.valueOf(max) * 0.95) {
                if (timer != null) {
                    timer.cancel();
                }
                if (timerTask != null) {
                    timerTask.cancel();
                }
            }
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onProgressChange -> ", t, TAG);
        }
    }

    @Override
    public void onRestart() {
        UniFixLog.info(TAG, "onRestart...");
        super.onRestart();
    }

    @Override
    public void onResume() {
        UniFixLog.info(TAG, "onResume...");
        super.onResume();
        try {
            UniFixBase.getInstance().unifixOnResume(this);
        } catch (Throwable t) {
            UniFixErrorLogger.logError("onResume -> ", t, TAG);
        }
    }

    @Override
    public void onStart() {
        UniFixLog.info(TAG, "onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        UniFixLog.info(TAG, "onStop...");
        super.onStop();
    }

    /**
     * Handler owned by the activity and created on the main thread in initViews. It keeps both a
     * weak and a strong reference to the activity, mirrors the activity's bar and progress dialog,
     * and holds the two dialogs that onDestroy and bringDialogsToFront manage. It is also passed
     * to SoFixManager.startSoFix as the SoFixFinishListener.
     */
    public static class UpdateHandler extends Handler implements SoFixManager.SoFixFinishListener {

        public UniFixProgressBar progressBar;
        public WeakReference<UniFixPatchActivity> activityRef;
        public ReflectProgressDialog progressUtil;
        public int maxProgress;
        public String statusText;
        /**
         * Failure dialog built by SoFixResultTask.
         */
        public AlertDialog2 tipDialog;
        /**
         * Dialog for patch, match and ready-to-exit prompts; the activity can also set it through
         * setReflectUiKitTip.
         */
        public AlertDialog2 reflectUiKitTip;
        /**
         * Set to 1 in onApkMatchFinished when the SoFix flag is on. After a successful SoFix,
         * SoFixResultTask then installs the overlay APK, and handleSoFixOutcome retries with the
         * new APK path.
         */
        public int overlayInstallFlag;
        public UniFixPatchActivity activity;

        public UpdateHandler(UniFixPatchActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            // The activity's progressBar and progressUtil are read once here, so both must be set
            // before construction.
            this.progressBar = this.activityRef.get().progressBar;
            this.activity = this.activityRef.get();
            this.progressUtil = activity.progressUtil;
        }

        /**
         * Common failure path for patching, matching, CPS processing and splitting. deleteApk is
         * true on the patch-result and APK-checksum failures and removes the produced APK; the CPS
         * and split failures keep it.
         */
        private void handlePatchFailure(String unifixPatchDir, boolean deleteApk) {
            boolean downloadDiff;
            try {
                // download_full_apk_flag 0 means the diff flow; merge failures are counted and a
                // fallback is tried only there.
                downloadDiff = ShareFunc.getPropInt("download_full_apk_flag", 0) == 0;
                UniFixLog.info(TAG, "patchAndMatchFail downloadDiff : " + downloadDiff);
                if (downloadDiff) {
                    UpdateSessionCounter.getInstance().incrementMergeFail();
                }
                UniFixLog.info(TAG, "patchAndMatchFail Thread : " + Thread.currentThread().getName());
                UniFixLog.info(TAG, "patchAndMatchFail dir : " + unifixPatchDir);

                if (deleteApk) {
                    String newApkName = ShareFunc.getPropStr("new_apk_name", "");
                    String deleteFilePath = UniFixUtils.getNewApkDir(this.activity) + File.separator + newApkName;
                    UniFixLog.info(TAG, "patchAndMatchFail filePath : " + deleteFilePath);
                    File deleteFile = new File(deleteFilePath);
                    if (deleteFile.exists()) {
                        UniFixLog.info(TAG, "patchAndMatchFail deleted : " + deleteFile.delete());
                    }
                }

                String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
                UniFixLog.info(TAG, "patchAndMatchFail configInfoStr = " + configInfoStr);
                int jsonFaultTolerance = VerifyInfoUtils.getIntAttribute("fault_tolerance", configInfoStr, 0);
                // A recorded latest tolerance overrides the config one unless it is -1. Config 1
                // with latest -1 gives 1; config 1 with latest 0 gives 0.
                int latestFaultTolerance = ShareFunc.getPropInt("latest_download_fault_tolerance", -1);
                int faultTolerance = latestFaultTolerance != -1 ? latestFaultTolerance : jsonFaultTolerance;
                UniFixLog.info(TAG, "patchAndMatchFail faultTolerance = " + faultTolerance);

                // Tolerance 0 marks the patch for retry in the session info before that info is
                // posted.
                if (faultTolerance == 0) {
                    FileUtil.writeOtherInfo(unifixPatchDir, "IS_RETRY_PATCH", 1);
                }
                UniFixBase.postAndWriteOtherInfo(unifixPatchDir, this.activity.getApplicationContext());

                // When the fallback starts, the method returns before clearing
                // IS_EXECUTE_QUERY_UPDATE or showing any dialog.
                if (downloadDiff) {
                    boolean fallbackStarted = MergeFallbackExecutor.tryFallback(this.activity);
                    if (fallbackStarted) {
                        return;
                    }
                }

                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                // The dialog can be dismissed only when the update is unforced or the tolerance is
                // exactly 1. A tolerance of 0, 2 or any other value leaves just retry or exit.
                boolean cancel = unforcedUpdate == 1 || faultTolerance == 1;
                String message = cancel
                        ? ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_patch_or_match_failed_cancelable", 1)
                        : ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_patch_or_match_failed", 1);
                String title = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_tips", 1);
                String positiveText = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_positive_retry_download", 1);
                String cancelText = cancel
                        ? ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_cancel_cancel", 1)
                        : ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_cancel_exit", 1);

                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = title;
                builder.message = message;
                builder.positiveText = positiveText;
                builder.negativeText = cancelText;
                // The listener carries downloadDiff, the patch dir and cancel, the same values
                // onPatchFailDialogClick takes.
                this.reflectUiKitTip = new AlertDialog2(this.activity, builder, new PatchOptionClickListener(this, downloadDiff, unifixPatchDir, cancel));
                this.reflectUiKitTip.show();
            } catch (Exception err) {
                try {
                    // If building the dialog fails, the worker is restarted on the SDK's UI
                    // handler and the screen closes with UPDATE_FINISHED.
                    startUniFixThread();
                    if (this.activity != null) {
                        this.activity.finish();
                        ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                        notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Handles message 4002, with the patch result in the isPatchSuccess extra. A success
         * without a new_apk_md5 to check against counts as a failure. Otherwise the worker thread
         * is pointed at this activity's handler and asked to check the produced APK against that
         * checksum.
         */
        private void onUniFixMatched(Message msg) {
            UniFixLog.info(TAG, "matchUniFix...");
            // The progress timer stops here whatever the result.
            if (UniFixPatchActivity.getTimer(this.activity) != null) {
                this.activity.timer.cancel();
            }
            if (this.activity.timerTask != null) {
                this.activity.timerTask.cancel();
            }
            if (this.activity == null) {
                UniFixLog.error(TAG, "patchApkFinish: context instance is null");
            }
            boolean isSuccess = msg.getData().getBoolean("isPatchSuccess");
            UniFixLog.info(TAG, "patchApkFinish: isPatchSuccess = " + isSuccess);

            String unifixPatchDir = UniFixUtils.getDir(this.activity);
            if (!isSuccess || TextUtils.isEmpty(ShareFunc.getPropStr("new_apk_md5"))) {
                handlePatchFailure(unifixPatchDir, true);
                return;
            }

            this.statusText = ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_synthesis_of_success", 1);
            // The bar is filled to mark the merge as done, then reset to 0 below for the checking
            // stage.
            progressUtil.updateProgress(progressUtil.maxProgress);
            progressUtil.updateContent(this.statusText);
            // The worker-thread singleton is created lazily, given a UI handler, started, and then
            // ensureWorkerHandler prepares its handler. This sequence repeats before every worker
            // call in this class.
            if (UniFixBase.mUniFixHandlerThread == null) {
                UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
            }
            UniFixBase.mUniFixHandlerThread.setUiHandler(this.activity.updateHandler);
            UniFixBase.mUniFixHandlerThread.start();
            UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();

            UniFixBase.mUniFixHandlerThread.matchApk(
                    ShareFunc.getPropStr("new_apk_md5"),
                    UniFixUtils.getNewApkDir(this.activity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));

            this.statusText = ResourceUtil.getStringSafe(this.activity, "unifix_progress_bar_info_file_matching", 1);
            progressUtil.updateProgress(0);
            progressUtil.updateContent(this.statusText);
        }

        /**
         * 处理APK拆分完成后的回调
         *
         * @param msg 包含拆分结果的消息对象
         */
        private void onSplitApkFinished(Message msg) {
            UniFixLog.info(TAG, "splitApkFinish: ");
            if (UniFixPatchActivity.getTimer(this.activity) != null) {
                this.activity.timer.cancel();
            }
            if (this.activity.timerTask != null) {
                this.activity.timerTask.cancel();
            }
            if (this.activity == null) {
                UniFixLog.error(TAG, "splitApkFinish: context instance is null");
            }

            // arg1 carries the split result; 0 means success.
            int resultCode = msg.arg1;

            String unifixPatchDir = UniFixUtils.getDir(this.activity);
            if (resultCode == 0) {
                int newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 1);
                String newApkVersionName = ShareFunc.getPropStr("new_apk_version_name");
                UniFixUtils.callbackPatchEvent(2, newApkVersionCode, newApkVersionName, true);
                // Reports patch event 2 with the new version, then runs dex optimization on its
                // own thread instead of the handler's thread.
                new Thread(new DexOptimizeTask(this, unifixPatchDir)).start();
            } else {
                this.statusText = ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_split_fail", 1);
                progressUtil.updateProgress(progressUtil.maxProgress);
                progressUtil.updateContent(this.statusText);
                TimeStatistics.endFullUpdate(this.activity, false);
                // The split APK is kept, because deleteApk is false here.
                handlePatchFailure(unifixPatchDir, false);
            }
        }

        // 合成或校验失败弹窗的按钮处理：retry 为重试，否则按是否可取消决定关闭或退出
        public static void onPatchFailDialogClick(UpdateHandler handler, boolean downloadDiff, String unifixPatchDir,
                boolean cancelable, boolean retry) {
            try {
                // In the diff flow a retry merges the diff file already in the patch dir again; in
                // the full flow it downloads the full APK again.
                if (retry) {
                    if (UniFixBase.mUniFixHandlerThread == null) {
                        UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                    }
                    UniFixBase.mUniFixHandlerThread.setUiHandler(handler.activity.updateHandler);
                    UniFixBase.mUniFixHandlerThread.start();
                    UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
                    if (downloadDiff) {
                        String synthesisText = ResourceUtil.getStringSafe(handler.activity,
                                "unifix_ufActivity_synthesis_of_file", 1);
                        handler.activity.progressUtil.updateContent(synthesisText);
                        String retryDiffPath = unifixPatchDir + File.separator + ShareFunc.getPropStr("diff_name");
                        UniFixLog.info(TAG, "patchAndMatchFail retryDiffPath : " + retryDiffPath);
                        UniFixBase.mUniFixHandlerThread.patchApk(handler.activity, retryDiffPath);
                        return;
                    }
                    String downloadingText = ResourceUtil.getStringSafe(handler.activity,
                            "unifix_progress_bar_info_downloading", 1);
                    handler.activity.progressUtil.updateContent(downloadingText);
                    new DownloadUtil(handler.activity).downloadFullApk(updateStateListener);
                    return;
                }
                // Without retry, a cancelable failure points the worker at the SDK's UI handler,
                // closes the screen and reports UPDATE_FINISHED; otherwise the app exits.
                if (cancelable) {
                    handler.startUniFixThread();
                    handler.activity.finish();
                    ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
                    handler.notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
                    return;
                }
                UniFixBase.getInstance().exitApp(handler.activity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Restarts the app only when readyAction is 1 and a restart is possible; every other
         * combination exits.
         */
        public static void onForceUpdateReadyDialogClick(UpdateHandler handler, int readyAction, boolean canRestart,
                boolean positive) {
            try {
                if (readyAction == 1 && canRestart) {
                    UniFixUtils.restartApplication(handler.activity);
                    return;
                }
                UniFixBase.getInstance().exitApp(handler.activity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public static void onUpdateReadyExitDialogClick(UpdateHandler handler, boolean positive) {
            try {
                UniFixBase.getInstance().exitApp(handler.activity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Retry downloads the diff again. Otherwise the app exits unless the tolerance is 1 or the
         * update is unforced, which matches the cancel label chosen in onDiffMatchFinished.
         */
        public static void onDiffMatchFailDialogClick(UpdateHandler handler, int faultTolerance, boolean retry) {
            if (retry) {
                String downloadingText = ResourceUtil.getStringSafe(handler.activity,
                        "unifix_progress_bar_info_downloading", 1);
                handler.progressUtil.updateContent(downloadingText);
                new DownloadUtil(handler.activity).downloadDiff(updateStateListener);
                return;
            }
            if (faultTolerance != 1 && unforcedUpdate != 1) {
                UniFixBase.getInstance().exitApp(handler.activity);
                return;
            }
            handler.activity.finish();
            ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
            handler.notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
        }

        public static AlertDialog2 getReflectUiKitTip(UpdateHandler handler) {
            return handler.reflectUiKitTip;
        }

        public static AlertDialog2 setReflectUiKitTipOf(UpdateHandler handler, AlertDialog2 reflectUiKitTip) {
            handler.reflectUiKitTip = reflectUiKitTip;
            return reflectUiKitTip;
        }

        public static AlertDialog2 getTipDialog(UpdateHandler handler) {
            return handler.tipDialog;
        }

        public static int getOverlayInstallFlag(UpdateHandler handler) {
            return handler.overlayInstallFlag;
        }

        public static UniFixPatchActivity getActivity(UpdateHandler handler) {
            return handler.activity;
        }

        public static void callHandleDex2OatResult(UpdateHandler handler, String patchDir) {
            handler.handleDex2OatResult(patchDir);
        }

        /**
         * Runs the failure path again without deleting the APK.
         */
        private void retryPatch(String unifixPatchDir) {
            handlePatchFailure(unifixPatchDir, false);
        }

        /**
         * Unlike the other worker start-ups, this one registers the SDK's mUIHandler instead of
         * this activity's handler. It is used on the paths that close the screen.
         */
        public final void startUniFixThread() {
            try {
                if (UniFixBase.mUniFixHandlerThread == null) {
                    UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                }
                UniFixBase.mUniFixHandlerThread.setUiHandler(UniFixBase.getInstance().mUIHandler);
                UniFixBase.mUniFixHandlerThread.start();
                UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        /**
         * 设置进度条的最大值
         *
         * @param msg arg1 为最大值的消息对象
         */
        public final void onSetMax(Message msg) {
            UniFixLog.info(TAG, "setMax...");
            this.maxProgress = msg.arg1;
            this.progressBar.setProgress(0);
            this.progressBar.setMax(this.maxProgress);
        }

        /**
         * 提示更新已完成，由玩家退出游戏
         */
        public final void showUpdateReadyExit() {
            try {
                String title = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_tips", 1);
                // Texts set in properties override the bundled resource strings; an empty value
                // falls back to the resource.
                String uiText = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_INFO_UPDATE_SUCCESS_EXIT_TIP");
                if (TextUtils.isEmpty(uiText)) {
                    uiText = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_update_success_exit_content", 1);
                }
                String exitButtonText = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_UPDATE_SUCCESS_EXIT");
                if (TextUtils.isEmpty(exitButtonText)) {
                    exitButtonText = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_positive_exit_game", 1);
                }
                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = title;
                builder.message = uiText;
                builder.positiveText = exitButtonText;
                this.reflectUiKitTip = new AlertDialog2(this.activity, builder, new PatchSimpleClickListener(this));
                this.reflectUiKitTip.show();
                // If the dialog is not showing after show(), the app exits at once rather than
                // leaving the user with no prompt.
                if (!this.reflectUiKitTip.isShowing()) {
                    UniFixLog.warn(TAG, "showUpdateReadyExitDialog: nothing shown, exit directly");
                    UniFixBase.getInstance().exitApp(this.activity);
                }
            } catch (Throwable e) {
                UniFixLog.error(TAG, "showUpdateReadyExitDialog: " + e.getMessage());
                UniFixBase.getInstance().exitApp(this.activity);
            }
        }

        /**
         * Handles message 5002, with the checksum result in isEqualsApkMd5. A match deletes the
         * diff, runs optional CPS channel processing, then either splits the APK or reports
         * success and goes on with a SoFix or an overlay install. A mismatch records a failure
         * code and calls handlePatchFailure with the APK deleted.
         */
        private void onApkMatchFinished(Message msg) {
            UniFixLog.info(TAG, "matchApkFinish...");
            if (this.activity == null) {
                UniFixLog.error(TAG, "matchApkFinish: context instance is null");
            }
            boolean isEqualsApkMd5 = msg.getData().getBoolean("isEqualsApkMd5");
            UniFixLog.info(TAG, "matchApkFinish: isEqualsApkMd5 = " + isEqualsApkMd5);

            final String dir = UniFixUtils.getDir(this.activity);

            String newApkDir = UniFixUtils.getNewApkDir(this.activity);
            String newApkName = ShareFunc.getPropStr("new_apk_name", "");
            String newApkPath = new StringBuilder()
                    .append(newApkDir)
                    .append(File.separator)
                    .append(newApkName)
                    .toString();

            if (isEqualsApkMd5) {
                // A verified APK in the diff flow resets the merge-failure counter that
                // handlePatchFailure increments.
                if (ShareFunc.getPropInt("download_full_apk_flag", 0) == 0) {
                    UpdateSessionCounter.getInstance().resetMergeFail();
                }
                try {
                    File diffFile = new File(dir, ShareFunc.getPropStr("diff_name", ""));

                    // The diff file is not needed once the merged APK checks out; a failed delete
                    // is only logged.
                    if (!FileUtil.deleteFileSafely(diffFile)) {
                        UniFixLog.error(TAG, "patchApkFinish: delete diff file fail, execute delete on exit");
                    } else {
                        UniFixLog.info(TAG, "patchApkFinish: delete diff file success");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                int newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 0);
                // Falls back to new_full_apk_version_code when new_apk_version_code is unset (0).
                if (newApkVersionCode == 0) {
                    newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
                }
                UniFixLog.debug(TAG, "matchApkFinish: newApkVersionCode: " + newApkVersionCode);
                if (ShareFunc.getPropInt("download_full_apk_flag", 0) == 1) {
                    // Only the full flow posts status 0 here; the diff flow posted it when the
                    // diff checked out in onDiffMatchFinished.
                    PostRequestHelper.getInstance().sendPostRequest(this.activity, ShareFunc.getPropStr("post_url_path", ""), 0, newApkVersionCode);
                }

                this.statusText = ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_check_success", 1);
                progressUtil.updateProgress(progressUtil.maxProgress);
                progressUtil.updateContent(this.statusText);

                String cpsInfo = ShareFunc.getPropStr("cps_channel", "");
                boolean isCpsApk = ShareFunc.getPropInt("is_cps_apk", 0) == 1;

                // Channel info is processed only for CPS builds with a non-empty channel. A
                // failure there records result code 2000 and keeps the APK.
                if (isCpsApk && !TextUtils.isEmpty(cpsInfo)) {
                    try {
                        ApkChannelTool.processApk(new File(newApkPath), null, cpsInfo, true, true);
                    } catch (Throwable exception) {
                        exception.printStackTrace();
                        ThrowableLogger.logThrowable(exception, new StringBuilder("matchApkFinish cps IOException : "), TAG);
                        TimeStatistics.patchResultCode = 2000;
                        TimeStatistics.endFullUpdate(this.activity, false);
                        handlePatchFailure(dir, false);
                        return;
                    }
                }

                // True only when both overlay_installation and is_overlay_update are 0. In that
                // case the APK is split on the worker thread; any other value reports success
                // right away.
                boolean overlayInstallation = (ShareFunc.getPropInt("overlay_installation", 0) == 0
                        && ShareFunc.getPropInt("is_overlay_update", 0) == 0);

                if (overlayInstallation) {
                    if (UniFixBase.mUniFixHandlerThread == null) {
                        UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                    }
                    UniFixBase.mUniFixHandlerThread.setUiHandler(this.activity.updateHandler);
                    UniFixBase.mUniFixHandlerThread.start();
                    UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
                    UniFixBase.mUniFixHandlerThread.splitApk(this.activity, newApkPath, newApkDir);
                    this.statusText = ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_split_file", 1);
                    progressUtil.updateProgress(0);
                    progressUtil.updateContent(this.statusText);
                } else {
                    notifyUpdateState(ShareCallbackCode.UPDATE_SUCCESS_APK, null);
                    StepProgressReporter.dispatchProgress("apk", "success", 100f, null, true);

                    TimeStatistics.endFullUpdate(this.activity, true);
                    int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
                    UniFixLog.info(TAG, "isSoFixFlag: " + isSoFixFlag);

                    // With the SoFix flag, the SoFix runs first with the new APK path, and
                    // overlayInstallFlag 1 makes its success path install the overlay APK
                    // afterwards.
                    if (isSoFixFlag == 1) {
                        this.overlayInstallFlag = 1;
                        startApkInstall(null, UniFixUtils.getNewApkDir(this.activity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
                    } else {
                        installOverlayApk(dir, this.activity, true);
                    }
                }
            } else {
                // Mismatch code: 101 in the full flow, 1999 in the diff flow.
                if (ShareFunc.getPropInt("download_full_apk_flag", 0) == 1) {
                    TimeStatistics.diffDownloadCode = 101;
                } else {
                    TimeStatistics.patchResultCode = 1999;
                }
                TimeStatistics.endFullUpdate(this.activity, false);
                handlePatchFailure(dir, true);
            }
        }

        /**
         * On success, writes status 1 to both status keys and posts status 1 in the diff flow. The
         * final handlerOverlayInstallApkForce call runs whether or not success is true.
         */
        public final void installOverlayApk(String patchDir, Activity activity, boolean success) {
            if (success) {
                FileUtil.writeOtherInfo(patchDir, "record_unifix_status", 1);
                FileUtil.writeOtherInfo(patchDir, "unifix_status", 1);
                boolean downloadDiff = ShareFunc.getPropInt("download_full_apk_flag", 0) == 0;
                if (downloadDiff) {
                    PostRequestHelper.getInstance()
                            .sendPostRequest(activity, ShareFunc.getPropStr("post_url_path", ""),
                                    1, ShareFunc.getPropInt("new_apk_version_code", 0));
                }
            }
            UniFixBase.getInstance().handlerOverlayInstallApkForce(patchDir, activity);
        }

        /**
         * Handles message 3002, with the diff checksum result in isEqualsDiffMd5. A match posts
         * status 0 and starts merging the diff. A mismatch records code 101, posts statuses 4 and
         * 7, deletes the diff and shows a retry dialog.
         */
        private void onDiffMatchFinished(Message msg) {
            UniFixLog.info(TAG, "matchDiffFinish...");
            if (this.activity == null) {
                UniFixLog.error(TAG, "matchDiffFinish: context instance is null");
            }
            boolean isEqualsDiffMd5 = msg.getData().getBoolean("isEqualsDiffMd5");
            UniFixLog.info(TAG, "matchDiffFinish: isEqualsDiffMd5 = " + isEqualsDiffMd5);

            String dir = UniFixUtils.getDir(this.activity);
            if (isEqualsDiffMd5) {
                FileUtil.writeOtherInfo(dir, "record_unifix_status", 0);

                PostRequestHelper.getInstance().sendPostRequest(this.activity,
                        ShareFunc.getPropStr("post_url_path", ""),
                        0, ShareFunc.getPropInt("new_apk_version_code", 0));

                this.statusText = ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_check_success", 1);

                if (this.progressUtil == null) {
                    UniFixLog.error(TAG, "showProgressUtil is null");
                }
                this.progressUtil.updateProgress(this.progressUtil.maxProgress);
                this.progressUtil.updateContent(this.statusText);
                if (UniFixBase.mUniFixHandlerThread == null) {
                    UniFixBase.mUniFixHandlerThread = UniFixHandlerThread.getInstance();
                }

                UniFixBase.mUniFixHandlerThread.setUiHandler(this.activity.updateHandler);
                UniFixBase.mUniFixHandlerThread.start();
                UniFixBase.mUniFixHandlerThread.ensureWorkerHandler();
                // The merge reads the diff from the patch dir under the name stored in diff_name.
                UniFixBase.mUniFixHandlerThread.patchApk(this.activity,
                        new StringBuilder()
                                .append(dir)
                                .append(File.separator)
                                .append(ShareFunc.getPropStr("diff_name")).toString());

                this.statusText = ResourceUtil.getStringSafe(this.activity, "unifix_ufActivity_synthesis_of_file", 1);
                this.progressUtil.updateProgress(0);
                this.progressUtil.updateContent(this.statusText);
            } else {
                // Failure code 101 is stored both as a property and in TimeStatistics before the
                // failed update is timed.
                ShareFunc.setPropInt("diff_download_code", 101);
                TimeStatistics.diffDownloadCode = 101;
                TimeStatistics.endFullUpdate(this.activity, false);
                FileUtil.writeOtherInfo(dir, "record_unifix_status", 4);

                PostRequestHelper.getInstance().sendPostRequest(this.activity,
                        ShareFunc.getPropStr("post_url_path", ""),
                        4, ShareFunc.getPropInt("new_apk_version_code", 0));

                PostRequestHelper.getInstance().sendPostRequest(this.activity,
                        ShareFunc.getPropStr("post_url_path", ""),
                        7, ShareFunc.getPropInt("new_apk_version_code", 0));

                File diffFile = new File(dir, ShareFunc.getPropStr("diff_name", ""));
                if (!FileUtil.deleteFileSafely(diffFile)) {
                    UniFixLog.error(TAG, "matchDiffFinish: delete diff file fail, execute deleteOnExit");
                } else {
                    UniFixLog.info(TAG, "matchDiffFinish: delete diff file success");
                }
                UniFixLog.info(TAG, "downloadDiffFinish: 补丁校验错误");
                String matchFailedText = ResourceUtil.getStringSafe(this.activity,
                        "unifix_progress_bar_info_file_match_failed", 1);
                this.progressUtil.updateContent(matchFailedText);

                String alertDialogInfoDownloadFileError = ResourceUtil.getStringSafe(this.activity,
                        "unifix_progress_bar_info_file_match_failed", 1);
                String alertDialogTips = ResourceUtil.getStringSafe(this.activity,
                        "unifix_alert_dialog_tips", 1);
                String alertDialogPositiveRetryDownload = ResourceUtil.getStringSafe(this.activity,
                        "unifix_alert_dialog_positive_retry_download", 1);

                // The tolerance here comes only from the config string, default 0, without the
                // latest-download override used in handlePatchFailure.
                String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
                int faultTolerance = VerifyInfoUtils.getIntAttribute("fault_tolerance", configInfoStr, 0);
                String alertDialogCancel = "unifix_alert_dialog_cancel_exit";
                // Tolerance 1 or an unforced update turns the negative button into next download.
                // The same condition decides, in onDiffMatchFailDialogClick, whether declining
                // closes the screen or exits.
                if (faultTolerance == 1 || unforcedUpdate == 1) {
                    alertDialogCancel = "unifix_alert_dialog_cancel_next_download";
                }
                String alertDialogNegativeExitGame = ResourceUtil.getStringSafe(this.activity, alertDialogCancel, 1);

                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = alertDialogTips;
                builder.message = alertDialogInfoDownloadFileError;
                builder.positiveText = alertDialogPositiveRetryDownload;
                builder.negativeText = alertDialogNegativeExitGame;
                // The listener holds the tolerance used for the label, the value
                // onDiffMatchFailDialogClick takes.
                this.reflectUiKitTip = new AlertDialog2(this.activity, builder, new PatchIntClickListener(this, faultTolerance));
                this.reflectUiKitTip.show();
            }
        }

        /**
         * Replaces any running timer with one that sends an empty message with code num to the
         * activity's handler: once at once, then every max(1000, arg1) ms. arg1 500 gives 1000 ms;
         * arg1 2500 gives 2500 ms.
         */
        public final void startTimerProgress(Message msg, final int num) {
            UniFixLog.info(TAG, "timerChangeProgressBar...");
            if (UniFixPatchActivity.getTimer(this.activity) != null) {
                this.activity.timer.cancel();
            }
            if (this.activity.timerTask != null) {
                this.activity.timerTask.cancel();
            }

            this.activity.timer = new Timer();
            this.activity.timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; sending through the handler moves the work onto
                    // the handler's thread.
                    UpdateHandler.getActivity(UpdateHandler.this).updateHandler.sendEmptyMessage(num);
                }
            };
            long delay = 0;
            long period = Math.max(1000, msg.arg1);
            this.activity.timer.schedule(this.activity.timerTask, delay, period);
        }

        public final void changeProgress(Message msg, int num) {
            UniFixLog.info(TAG, "changeProgressBar...");
            Random random = new Random();
            // Adds a random step from num to 2*num-1, e.g. 3 to 5 for num 3. num must be positive,
            // or nextInt throws.
            int i = random.nextInt(num) + num;
            // Tags the progress so that onProgressChange may stop the timer near the end.
            UniFixPatchActivity.setProgressTag(this.activity, "patchTag");
            progressUtil.addProgress(i);
        }

        /**
         * Resets the bar and starts a SoFix with this handler as the finish listener. Callers pass
         * null for patchDir, for newApkPath or for both, depending on the flow.
         */
        public void startApkInstall(String patchDir, String newApkPath) {
            this.progressUtil.updateProgress(0);
            SoFixManager soFixManager = new SoFixManager(this.activityRef.get());
            soFixManager.startSoFix(patchDir, newApkPath, this, updateStateListener);
        }

        /**
         * Ends a successful update. With the SoFix flag, force_update_ready_action 0 restarts
         * directly or asks to exit when a restart is impossible; 1 shows a restart notice and any
         * other value an exit notice, both handled through PatchCheckClickListener. Without the
         * flag the app restarts or asks to exit.
         */
        public final void restartOrShowExit() {
            boolean canRestart = UniFixUtils.canRestartApplication(this.activity);
            int isSoFix = ShareFunc.getPropInt("is_so_fix_flag", -1);
            if (isSoFix == 1) {
                int restartAction = ShareFunc.getPropInt("force_update_ready_action", 0);
                if (restartAction == 0) {
                    if (canRestart) {
                        UniFixUtils.restartApplication(this.activity);
                    } else {
                        showUpdateReadyExit();
                    }
                    return;
                }
                String title = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_tips", 1);
                String positive = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_positive_confirm", 1);
                String content;
                if (restartAction == 1) {
                    // A non-empty property text overrides the resource default.
                    content = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_INFO_FORCE_UPDATE_RESTART_TIP");
                    if (TextUtils.isEmpty(content)) {
                        content = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_force_update_ready_action_content_restart", 1);
                    }
                } else {
                    content = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_INFO_FORCE_UPDATE_EXIT_TIP");
                    if (TextUtils.isEmpty(content)) {
                        content = ResourceUtil.getStringSafe(this.activity, "unifix_alert_dialog_force_update_ready_action_content_exit", 1);
                    }
                }
                AlertDialog2.Builder builder = new AlertDialog2.Builder();
                builder.title = title;
                builder.message = content;
                builder.positiveText = positive;
                this.reflectUiKitTip = new AlertDialog2(this.activity, builder, new PatchCheckClickListener(this, restartAction, canRestart));
                this.reflectUiKitTip.show();
            } else if (canRestart) {
                UniFixUtils.restartApplication(this.activity);
            } else {
                showUpdateReadyExit();
            }
        }

        /**
         * Reports success to the listener and to StepProgressReporter, writes status 1 to both
         * status keys and posts status 1 in the diff flow. It then switches to the UI thread to
         * update the text, save the config and either start the SoFix or restart.
         */
        private void handleDex2OatResult(final String patchDir) {
            try {
                UniFixLog.info(TAG, "handlerDex2OatSucOrFail... " + Thread.currentThread().getName());
                notifyUpdateState(ShareCallbackCode.UPDATE_SUCCESS_APK, null);
                StepProgressReporter.dispatchProgress("apk", "success", 100f, null, true);
                TimeStatistics.endFullUpdate(this.activity, true);

                FileUtil.writeOtherInfo(patchDir, "record_unifix_status", 1);
                FileUtil.writeOtherInfo(patchDir, "unifix_status", 1);
                if (ShareFunc.getPropInt("download_full_apk_flag", 0) == 0) {
                    PostRequestHelper.getInstance()
                            .sendPostRequest(this.activity, ShareFunc.getPropStr("post_url_path", ""),
                                    1, ShareFunc.getPropInt("new_apk_version_code", 0));
                }

                // The UI steps go through runOnUiThread because this method may be called off the
                // main thread.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
                            UniFixLog.info(TAG, "isSoFixFlag: " + isSoFixFlag);
                            statusText = ResourceUtil.getStringSafe(getActivity(UpdateHandler.this), "unifix_ufActivity_split_success", 1);

                            String unifixWaitES = ResourceUtil.getStringSafe(UpdateHandler.this.activity, "unifix_ufActivity_split_success_wait", 1);
                            progressUtil.updateProgress(progressUtil.maxProgress);
                            // With the SoFix flag the text asks the user to wait, because a SoFix
                            // follows.
                            progressUtil.updateContent(isSoFixFlag == 1 ? unifixWaitES : statusText);

                            // The config string is written to unifixApkConfig.info in the patch
                            // dir before the next step starts.
                            FileUtil.createFile(patchDir, "unifixApkConfig.info",
                                    ShareFunc.getPropStr("config_info_str", ""),
                                    true, true);

                            if (isSoFixFlag == 1) {
                                // The SoFix gets the patch dir and no APK path here.
                                startApkInstall(patchDir, null);
                            } else {
                                restartOrShowExit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Logs an error instead of calling when no listener is set.
         */
        public void notifyUpdateState(int state, String msg) {
            if (updateStateListener != null) {
                updateStateListener.onUniFixUpdateFinish(state, msg);
            } else {
                UniFixLog.error(TAG, "uniFixUpdateStateListener null");
            }
        }

        @Override
        public void onSoFixFinished(boolean success, int code) {
            // Wraps the result in a SoFixResultTask and runs it through UiThread.runSafely on the
            // activity from the weak reference.
            UiThread.runSafely(this.activityRef.get(), new SoFixResultTask(this, success, code));
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                UniFixLog.info(TAG, "FHandler handleMessage...");
                // Codes 3002, 4002, 5002 and 6002 carry stage results; 3003, 4001, 5003 and 6003
                // carry a progress value in arg1; any other code is only logged.
                switch (msg.what) {
                    case 3002:
                        onDiffMatchFinished(msg);
                        return;
                    // progress updates from the worker thread
                    case 3003:
                    case 4001:
                    case 5003:
                    case 6003:
                        progressUtil.updateProgress(msg.arg1);
                        return;
                    case 4002:
                        onUniFixMatched(msg);
                        return;
                    case 5002:
                        onApkMatchFinished(msg);
                        return;
                    case 6002:
                        onSplitApkFinished(msg);
                        return;
                    default:
                        UniFixLog.info(TAG, "Not the right message");
                        return;
                }
            } catch (Throwable t) {
                if (UniFixLog.enabled) {
                    t.printStackTrace();
                }
                // Exceptions are logged, so a failing stage never propagates out of the handler.
                UniFixErrorLogger.logError("handleMessage -> t: ", t, TAG);
            }
        }

        /**
         * Reshows whichever of the two dialogs is open, after a configuration change has recreated
         * the progress UI.
         */
        public void bringDialogsToFront() {
            try {
                // tipDialog is reshown only when it is a separate dialog, so a dialog held in both
                // fields is reshown once.
                if (tipDialog != null
                        && tipDialog != reflectUiKitTip
                        && tipDialog.isShowing()) {
                    UniFixLog.info(TAG, "bringTipDialogsToFront: reshow tipDialogUtil");
                    tipDialog.reshow();
                }

                if (reflectUiKitTip != null
                        && reflectUiKitTip.isShowing()) {
                    UniFixLog.info(TAG, "bringTipDialogsToFront: reshow reflectUiKitTip");
                    reflectUiKitTip.reshow();
                }
            } catch (Throwable t) {
                UniFixErrorLogger.logError("bringTipDialogsToFront -> t: ", t, TAG);
            }
        }
    }

    /**
     * No-op callback for the cancel command sent by cancelDownload.
     */
    public static class EmptyDownloadCallback implements DownloadJobCallback {
        @Override
        public void onFinish(JSONObject json) {
        }

        @Override
        public void onProgress(JSONObject json) {
        }
    }
}
