/*
 * Hosts a BaseActivityPresenter and hands it most lifecycle, touch, back, permission and
 * activity-result callbacks, adding keyboard hiding, activity tracking and crash guards around
 * them. onCreate builds the presenter through ScanCodeLauncher.ActivityTarget, prepares it before
 * the framework's onCreate, and finishes the activity when no presenter can be made, a rebuild is
 * requested or the presenter's onCreate throws. The controllerReady and wasPaused flags and the
 * stored configuration baseline are shared across callbacks, so their set and reset points follow
 * lifecycle order. On API 33 and later a system back callback is registered in onResume and
 * removed in onPause. Page name, properties and the ignored flag are set from outside and reported
 * to the tracker through ITrackerHelper.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.FragmentActivity;

import com.netease.mcount.listener.ITrackerHelper;
import com.netease.mpay.intent.ActivityResultData;
import com.netease.mpay.intent.IntentData;
import com.netease.mpay.view.widget.WidgetManager;
import com.netease.mpay.widget.ActivityTracker;
import com.netease.mpay.widget.StatusReporter;
import com.netease.mpay.widget.ViewUtils;

import java.util.Map;

public abstract class Base2Activity extends FragmentActivity implements ITrackerHelper {

    /**
     * Baseline for handleConfigChange. It is taken from the resources whenever the window gains
     * focus, replaced by a copy after each configuration change, and null until one of those
     * happens.
     */
    private Configuration lastConfiguration;

    private String pageName;
    /**
     * Raw map that getTrackProperties returns as given; it stays null until setPageProperties is
     * called.
     */
    private Map pageProperties;
    /**
     * Starts true and becomes false through setApplySkin or syncSkinState. In this class it is
     * only stored and read back by isApplySkin.
     */
    private boolean applySkin = true;
    private boolean ignored = false;

    /**
     * Most callbacks dereference this without a null check, so onCreate assigns a placeholder when
     * no real presenter can be built.
     */
    protected BaseActivityPresenter pageController;

    /**
     * True from a completed onCreate, or from a gain of window focus, until the next onPause. The
     * presenter's onConfigurationChanged is called only while it is true.
     */
    private boolean controllerReady = false;
    /**
     * Set in onPause and consumed in onResume, so the launcher can tell a first resume (false)
     * from a return after a pause (true).
     */
    private boolean wasPaused = false;
    /**
     * Typed as Object so the field needs no API 33 type. It is non-null from registerBackCallback
     * until unregisterBackCallback.
     */
    private Object backCallback;

    /**
     * Called only after the presenter's onCreate has returned, so a SkinlessPresenter ends with
     * applySkin false whatever was set while it was being created.
     */
    private void syncSkinState() {
        if (pageController instanceof SkinlessPresenter) {
            setApplySkin(false);
        }
    }

    /**
     * The callback sends the system back gesture through onBackPressed, where the presenter can
     * consume it. The matching removal happens in onPause.
     */
    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
            OnBackInvokedCallback callback = this::onBackPressed;
            backCallback = callback;
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        }
    }

    /**
     * Reports this activity to the process-wide observer, when one is set, from onCreate,
     * onRestart and onConfigurationChanged.
     */
    private void notifyLifecycleListener() {
        ActivityObserver observer = AppContext.activityObserver;
        if (observer != null) {
            observer.onActivityChanged(this);
        }
    }

    /**
     * Calls onScreenConfigChanged whenever ViewUtils finds a difference from the stored baseline,
     * whatever the state of controllerReady.
     */
    private void handleConfigChange(Configuration configuration) {
        if (ViewUtils.isConfigurationChanged(lastConfiguration, configuration)) {
            pageController.onScreenConfigChanged();
        }
    }

    private void unregisterBackCallback() {
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) backCallback);
            backCallback = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The presenter sees each touch event before keyboard handling and normal dispatch.
        pageController.onDispatchTouchEvent(ev);

        View v = getCurrentFocus();
        // The soft keyboard is hidden only when some view holds focus and ViewUtils says this
        // touch calls for it.
        if (v != null && ViewUtils.shouldHideKeyboard(this, ev)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // An exception from normal dispatch is logged, and the event is reported as not consumed
        // instead of propagating.
        try {
            return super.dispatchTouchEvent(ev);
        }
        catch (Exception e) {
            Logger2.exception(e);
            return false;
        }
    }

    @Override
    public void finish() {
        // If super.finish throws, onActivityExit is skipped and the error is only logged.
        try {
            super.finish();
            ViewUtils.onActivityExit(this);
        }
        catch (Exception e) {
            Logger2.exception(e);
        }
        // Runs even when finishing failed. It records this activity with the tracker only when the
        // tracker is not already tracking.
        if (!ActivityTracker.getInstance().isTracking()) {
            ActivityTracker.getInstance().track(this, true);
        }
    }

    @Override
    public String getAppKey() {
        return StatusReporter.getInstance().getAppKey();
    }

    @Override
    public String getLibTag() {
        return StatusReporter.getInstance().getLibTag();
    }

    public String getPageName() {
        return pageName;
    }

    @Override
    public String getTrackName(Context context) {
        return pageName;
    }

    @Override
    public Map<String, Object> getTrackProperties(Context context) {
        return pageProperties;
    }

    public boolean isApplySkin() {
        return applySkin;
    }

    @Override
    public boolean isIgnored() {
        return ignored;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The presenter gets both the raw result and an ActivityResultData built from the same
        // result code and intent.
        pageController.onActivityResult(requestCode, resultCode, data, ActivityResultData.from(resultCode, data));
    }

    @Override
    public void onBackPressed() {
        // A presenter returning true consumes the back press. Otherwise the default back handling
        // runs and the exit hook follows.
        if (pageController.onBackPressed()) {
            return;
        }
        super.onBackPressed();
        ViewUtils.onActivityExit(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger2.debug("Base2Activity: onConfigurationChanged: " + pageController.getClass().getSimpleName());

        notifyLifecycleListener();

        // Presenter-level handling is skipped while paused or before onCreate has finished; the
        // screen-change check below still runs.
        if (controllerReady) {
            pageController.onConfigurationChanged(newConfig);
        }
        this.handleConfigChange(newConfig);
        // Stored as a copy, so the next change is compared against this configuration.
        lastConfiguration = new Configuration(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        notifyLifecycleListener();
        InstanceStateHelper.onCreate(this, savedInstanceState);

        // When no presenter can be built, a placeholder whose parseIntent returns null keeps later
        // callbacks such as onDestroy from dereferencing null. The activity then finishes right
        // after the framework's onCreate.
        pageController = ScanCodeLauncher.ActivityTarget.createPresenter(this);
        if (pageController == null) {
            pageController = new BaseActivityPresenter(this) {
                @Override
                protected IntentData parseIntent(Intent intent) {
                    return null;
                }
            };
            super.onCreate(savedInstanceState);
            super.finish();
            return;
        } else {
            ScanCodeLauncher.ActivityTarget.onPresenterCreated(pageController);
        }
        // The presenter is parsed, prepared, refreshed and given the saved state before
        // super.onCreate. This way it is ready ahead of the framework's own creation work.
        pageController.intentData = pageController.parseIntent(getIntent());
        pageController.prepare();
        pageController.refresh();
        pageController.beforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // On a rebuild the activity finishes here, so controllerReady stays false and the
        // presenter's onCreate never runs.
        if (InstanceStateHelper.needRebuild(savedInstanceState)) {
            Log.d("MpayDebug", "needRebuild: " + pageController.getClass().getSimpleName());
            super.finish();
            return;
        }

        controllerReady = true;

        // Any Throwable from the presenter's onCreate finishes the activity and is logged;
        // syncSkinState is then skipped.
        try {
            pageController.onCreate(savedInstanceState);
            Logger2.debug("Base2Activity: onCreate: " + pageController.getClass().getSimpleName());
            syncSkinState();
        }
        catch (Throwable e) {
            super.finish();
            Logger2.error(e.getMessage(), this);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // A null view from the presenter falls back to the framework's normal view creation.
        View view = pageController.onCreateView(name, context, attrs);
        return view == null ? super.onCreateView(name, context, attrs) : view;
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the framework's onDestroy, and the tracker check
        // matches the one in finish.
        pageController.onDestroy();
        Logger2.debug("Base2Activity: onDestroy: " + pageController.getClass().getSimpleName());
        super.onDestroy();
        if (!ActivityTracker.getInstance().isTracking()) {
            ActivityTracker.getInstance().track(this, true);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        pageController.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        pageController.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // The back callback is removed and controllerReady cleared before the presenter pauses. As
        // a result, configuration changes while paused bypass the presenter's
        // onConfigurationChanged.
        unregisterBackCallback();
        wasPaused = true;
        WidgetManager.getInstance().onPause();
        controllerReady = false;
        pageController.onPause();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        pageController.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        pageController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        notifyLifecycleListener();
        super.onRestart();
        this.pageController.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (pageController != null) {
            pageController.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance().track(this, true);
        pageController.refresh();
        pageController.onResume();
        // The flag is read before it is reset. Launch then resume reports false; pause then resume
        // reports true.
        boolean resumedAfterPause = wasPaused;
        wasPaused = false;
        ScanCodeLauncher.ActivityTarget.onPresenterResumed(pageController, resumedAfterPause);
        // Registered last, after the presenter has refreshed and resumed.
        registerBackCallback();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Helper state is written first, then the presenter's, then the framework's.
        InstanceStateHelper.onSaveInstanceState(outState);
        if (pageController != null) {
            pageController.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageController.onStart();
    }

    @Override
    protected void onStop() {
        pageController.onStop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger2.debug("Base2Activity: onWindowFocusChanged: " + pageController.getClass().getSimpleName() + " " + hasFocus);
        // Gaining focus refreshes the presenter and re-enables its configuration callbacks. It
        // also resets the baseline to the current resources configuration, so handleConfigChange
        // compares later changes against the configuration current at focus.
        if (hasFocus) {
            pageController.refresh();

            controllerReady = true;

            lastConfiguration = new Configuration(this.getResources().getConfiguration());
            ActivityTracker.getInstance().track(this, true);
        }
        pageController.onWindowFocusChanged(hasFocus);
    }

    public void setApplySkin(boolean apply) {
        applySkin = apply;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setPageName(String name) {
        pageName = name;
    }

    /**
     * getTrackProperties returns this map unchanged, and getTrackName likewise returns the name
     * given to setPageName.
     */
    public void setPageProperties(Map<String, Object> properties) {
        pageProperties = properties;
    }

    public void fixTranslucentStatus() {
        // Add translucent flag on init status bar so that the layouts could fill under status bar.
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
