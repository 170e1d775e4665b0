/*
 * Shows a full-screen lite host screen and drives the SDK from it. On create it registers for
 * activity-count and back events, inflates the lite layout, starts the SDK, configures crash
 * reporting and fills a background container with either a WebView for a configured URL or an
 * asset image. When SDK init finishes, its callback sends a custom-update extension call. Back
 * events call SdkMgr.exit and then end the process, arming a hard exit first when the last
 * reported activity count was above one. Lifecycle callbacks are forwarded to SdkMgr, and most
 * steps catch Throwable and log it instead of crashing.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.listener.ActivityLifecycleListener;
import com.netease.ntunisdk.unifix.util.CrashHunterConfig;
import com.netease.ntunisdk.unifix.util.SharedWebViewManager;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

import java.io.InputStream;

public class UniFixLiteActivity extends Activity
        implements ActivityLifecycleListener.IActivityCountListener {
    private static final String TAG = "UniFixLiteActivity";

    // Lite 专属背景图
    private static final String BACKGROUND_ASSET = "unifix_lite_background_picture.png";

    // 兜底占位图
    private static final String BACKGROUND_ASSET_FALLBACK = "unifix_background_picture.png";

    // 项目 id 所在的 meta-data 键
    private static final String META_DATA_UNIFIX_PROJECT = "UNIFIX_PROJECT";

    // Lite 包标识，在 Lite 主入口置为 true
    public static boolean sIsLitePackage = false;

    /**
     * Tries the lite asset, then the shared fallback asset, then plain opaque white, so the caller
     * always gets a usable view. CENTER_CROP fills the whole container and crops the image where
     * its aspect ratio differs from the screen's.
     */
    private ImageView buildBackgroundImageView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 第一次尝试：lite 专属背景图
        Bitmap bitmap = loadBitmapFromAssets(BACKGROUND_ASSET);
        // A null result covers both a missing asset and data BitmapFactory could not decode.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return imageView;
        }

        // 兜底：默认占位图
        UniFixLog.warn(TAG, "background asset not found, try fallback: " + BACKGROUND_ASSET_FALLBACK);
        Bitmap fallback = loadBitmapFromAssets(BACKGROUND_ASSET_FALLBACK);
        if (fallback != null) {
            imageView.setImageBitmap(fallback);
            return imageView;
        }

        // 终极兜底：白底
        UniFixLog.warn(TAG, "fallback asset not found either, using white background");
        // The 0xFFFFFFFF ARGB value is fully opaque white.
        imageView.setBackgroundColor(0xFFFFFFFF);
        return imageView;
    }

    private OnBackInvokedCallback mBackInvokedCallback;
    /**
     * Stays false until onCountChanged is first called, so an early back press takes the hard-exit
     * branch.
     */
    private boolean backPressedAvailable = false;

    // 记录上次屏幕信息
    private int lastScreenWidthDp = -1;
    private int lastScreenHeightDp = -1;
    private int lastDensityDpi = -1;

    /**
     * Shared by onBackPressed and the Android 13+ dispatcher callback, so both routes behave the
     * same.
     */
    private void handleBackEvent() {
        if (!backPressedAvailable) {
            UniFixLog.debug(TAG, "back event: count unreliable, arm hard exit");
            UniFixUtils.requireHardExit();
        } else {
            UniFixLog.debug(TAG, "back event: exit process");
        }
        // An SDK exit failure is only logged, so exitProcess below still runs.
        try {
            SdkMgr.getInst().exit();
        } catch (Throwable e) {
            UniFixErrorLogger.logError("SdkMgr.exit exception: ", e, "UniFixLiteActivity");
        }
        UniFixUtils.exitProcess(this);
    }

    /**
     * SdkMgr.init must come before any getInst call. The project id is copied into both properties
     * before ntInit so the SDK has it during initialisation; a missing meta-data value is passed
     * through unchanged.
     */
    private void initUniSdk() {
        try {
            SdkMgr.init(this);
            // 读取 UNIFIX_PROJECT meta-data 作为项目 id
            String rootId = UniFixUtils.getAppMetaDataValue(this, META_DATA_UNIFIX_PROJECT);
            UniFixLog.info(TAG, "UNIFIX_PROJECT id: " + rootId);
            SdkMgr.getInst().setPropStr("JF_GAMEID", rootId);
            SdkMgr.getInst().setPropStr("PROJECT_ID", rootId);
            SdkMgr.getInst().ntInit(new OnFinishInitListener() {
                @Override
                public void finishInit(int code) {
                    UniFixLog.info(TAG, "finishInit code: " + code);
                    triggerCustomUpdate();
                }
            });
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("initUniSdk exception: "), "UniFixLiteActivity");
        }
    }

    /**
     * Returns null on any open or decode error. The finally block closes the stream on both paths,
     * and it runs after decodeStream has read it.
     */
    private Bitmap loadBitmapFromAssets(String assetName) {
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open(assetName);
            return BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            UniFixLog.error(TAG, "loadBitmapFromAssets failed: " + e.getMessage());
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                    // 忽略关闭异常
                }
            }
        }
    }

    private void registerBackInvokedCallback() {
        // Below API 33 the dispatcher does not exist, and back presses arrive only through
        // onBackPressed.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        try {
            // The reference is kept so the same instance can be unregistered in onDestroy.
            mBackInvokedCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    handleBackEvent();
                }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, mBackInvokedCallback);
        } catch (Throwable e) {
            UniFixErrorLogger.logError("registerBackInvokedCallback exception: ", e, "UniFixLiteActivity");
        }
    }

    /**
     * Clears the container first so a WebView already in it is replaced, not stacked under the
     * image.
     */
    private void showBackgroundImage(FrameLayout backgroundContainer) {
        try {
            backgroundContainer.removeAllViews();
            backgroundContainer.addView(buildBackgroundImageView(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("showBackgroundImage exception: "), "UniFixLiteActivity");
        }
    }

    private void triggerCustomUpdate() {
        try {
            // 触发自定义更新
            SdkMgr.getInst().ntExtendFunc("{\"methodId\": \"unifixCustomUpdate\",\"channel\": \"channel_unifix\"}");
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("triggerCustomUpdate exception: "), "UniFixLiteActivity");
        }
    }

    private void unregisterBackInvokedCallback() {
        // The null check skips unregistering when registration never happened or failed. Clearing
        // the field afterwards makes a second call a no-op.
        if (Build.VERSION.SDK_INT < 33 || mBackInvokedCallback == null) {
            return;
        }
        try {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackInvokedCallback);
            mBackInvokedCallback = null;
        } catch (Throwable e) {
            UniFixErrorLogger.logError("unregisterBackInvokedCallback exception: ", e, "UniFixLiteActivity");
        }
    }

    @Override
    public void onBackPressed() {
        handleBackEvent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            boolean screenChanged = false;
            // Any change in width, height or density counts as a screen change. For example,
            // rotating from 360x640 dp to 640x360 dp sets screenChanged.
            if (newConfig.screenWidthDp != lastScreenWidthDp
                    || newConfig.screenHeightDp != lastScreenHeightDp
                    || newConfig.densityDpi != lastDensityDpi) {
                screenChanged = true;
            }
            UniFixLog.info(TAG, "screenChanged: " + screenChanged);
            // The new values are stored even when nothing changed, so the next comparison is
            // always against the latest configuration.
            lastScreenWidthDp = newConfig.screenWidthDp;
            lastScreenHeightDp = newConfig.screenHeightDp;
            lastDensityDpi = newConfig.densityDpi;

            // 屏幕尺寸变化时：仅在显示背景图片时重新构建
            if (screenChanged) {
                FrameLayout backgroundContainer = (FrameLayout) findViewById(UniFixResources.Ids.backgroundContainer);
                // Only an image background is rebuilt, so a WebView already showing content is
                // left alone. The image is recreated rather than resized so it is cropped again
                // for the new screen.
                if (backgroundContainer != null
                        && backgroundContainer.getChildCount() > 0
                        && backgroundContainer.getChildAt(0) instanceof ImageView) {
                    backgroundContainer.removeAllViews();
                    backgroundContainer.addView(buildBackgroundImageView(),
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("onConfigurationChanged exception: "), "UniFixLiteActivity");
        }
    }

    @Override
    public void onCountChanged(int activityCount) {
        // A count of 0 or 1 marks the count as usable for a normal exit. Any higher count makes
        // handleBackEvent arm a hard exit.
        backPressedAvailable = activityCount <= 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // 标记当前为 Lite 包
            sIsLitePackage = true;

            // 注册Activity计数监听器
            ActivityLifecycleListener.registerListener(this);

            // 注册返回键监听（Android 13+）
            registerBackInvokedCallback();

            // 加载布局
            setContentView(UniFixResources.Layouts.liteLayout);

            // 记录初始屏幕信息
            Configuration config = getResources().getConfiguration();
            // Baseline for onConfigurationChanged, so that the first real rotation is detected.
            lastScreenWidthDp = config.screenWidthDp;
            lastScreenHeightDp = config.screenHeightDp;
            lastDensityDpi = config.densityDpi;

            // SDK init comes before the getPropStr reads below, which rely on SdkMgr being set up.
            initUniSdk();

            // 配置 CrashHunter
            CrashHunterConfig.configCrashHunter(this,
                    ShareFunc.getPropStr("UNIFIX_LITE_CRASH_HUNTER_PROJECT_ID"),
                    ShareFunc.getPropStr("UNIFIX_LITE_CRASH_HUNTER_APP_KEY"));

            // 有 URL 时加载 WebView 作为背景，否则显示背景图片
            FrameLayout backgroundContainer = (FrameLayout) findViewById(UniFixResources.Ids.backgroundContainer);
            String webUrl = ShareFunc.getPropStr("UNIFIX_LITE_WEB_URL");
            View background;
            // A null or empty URL takes the image path. Any exception in this block skips the
            // remaining steps and is logged at the end of onCreate.
            if (!TextUtils.isEmpty(webUrl)) {
                background = SharedWebViewManager.init(this, webUrl, new SharedWebViewManager.LoadCallback() {
                    @Override
                    public void onLoadSuccess() {
                        UniFixLog.info(TAG, "WebView load success");
                    }

                    @Override
                    public void onLoadFailed() {
                        // 加载失败兜底展示 ImageView（移除 WebView + 显示占位图）
                        UniFixLog.warn(TAG, "WebView load failed, show background image");
                        // showBackgroundImage removes the WebView that was added to the same
                        // container and puts the fallback image in its place.
                        showBackgroundImage(backgroundContainer);
                    }
                });
            } else {
                UniFixLog.warn(TAG, "liteWebUrl is empty, show background image");
                background = buildBackgroundImageView();
            }
            // Both branches add the chosen view at full size to the container from the lite
            // layout.
            backgroundContainer.addView(background, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("onCreate exception: "), "UniFixLiteActivity");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering keeps the listener from calling onCountChanged on a destroyed
            // activity.
            ActivityLifecycleListener.unregisterListener(this);
        } catch (Throwable e) {
            UniFixErrorLogger.logError("onDestroy exception: ", e, "UniFixLiteActivity");
        }

        // This stays outside the try because the method catches its own errors.
        unregisterBackInvokedCallback();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Each lifecycle forwarder calls super first, then passes the event to SdkMgr, and
            // only logs failures so that the activity callback itself never throws.
            SdkMgr.getInst().handleOnNewIntent(intent);
        } catch (Throwable e) {
            UniFixErrorLogger.logError("onNewIntent exception: ", e, "UniFixLiteActivity");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            SdkMgr.getInst().handleOnPause();
        } catch (Throwable e) {
            UniFixErrorLogger.logError("onPause exception: ", e, "UniFixLiteActivity");
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        try {
            SdkMgr.getInst().handleOnRestart();
        } catch (Throwable e) {
            UniFixErrorLogger.logError("onRestart exception: ", e, "UniFixLiteActivity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            SdkMgr.getInst().handleOnResume();
        } catch (Throwable e) {
            UniFixErrorLogger.logError("onResume exception: ", e, "UniFixLiteActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            SdkMgr.getInst().handleOnStart();
        } catch (Throwable e) {
            UniFixErrorLogger.logError("onStart exception: ", e, "UniFixLiteActivity");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            SdkMgr.getInst().handleOnStop();
        } catch (Throwable e) {
            UniFixErrorLogger.logError("onStop exception: ", e, "UniFixLiteActivity");
        }
    }
}
