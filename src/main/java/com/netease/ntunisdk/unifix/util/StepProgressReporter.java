/*
 * Sends UniFix step progress as a JSON call to the "channel_unifix" SDK instance through
 * extendFuncCall. Static fields hold the on/off switch, a lazily resolved weak SDK reference and
 * throttle state, and that state is shared by every caller. report always throttles, while
 * dispatchProgress lets the caller choose. Every failure is caught, so reporting never throws to
 * callers.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reports UniFix internal step progress through SdkBase.extendFuncCall of the channel_unifix SDK instance.
 */
public class StepProgressReporter {
    public static final String TAG = "StepProgressCallback";

    public static final String TYPE_APK = "apk";
    public static final String TYPE_SO = "so";

    public static final String STEP_DOWNLOAD = "download";
    public static final String STEP_DIFF_MATCH = "diff_match";
    public static final String STEP_APK_MATCH = "apk_match";
    public static final String STEP_APK_PATCH = "apk_patch";
    public static final String STEP_SPLIT_OPTIMIZE = "split_optimize";
    public static final String STEP_PARSE = "parse";
    public static final String STEP_MATCH = "match";
    public static final String STEP_UNZIP = "unzip";
    public static final String STEP_MERGE = "merge";
    public static final String STEP_SUCCESS = "success";
    public static final String STEP_OVER = "over";

    public static final String ENABLE_CALLBACK_KEY = "enable_step_progress_callback";
    /**
     * Nothing is sent while this is false. lastStep and lastCallbackTime track the last
     * intermediate progress for throttling. finishedSeen turns true once any event gets past the
     * first filter.
     */
    public static boolean enabled = false;
    public static WeakReference<SdkBase> sdkRef = null;
    public static String lastStep = null;
    public static long lastCallbackTime = 0L;
    public static boolean finishedSeen = false;

    public static void report(String type, String step, float progress, String error) {
        dispatchProgress(type, step, progress, error, true);
    }

    /**
     * @param throttle 为 true 时，同一步骤 1 秒内的中间进度不重复回调
     */
    public static void dispatchProgress(final String type, final String step, final float progress, final String error, boolean throttle) {
        try {
            if (!enabled) return;
            if (UniFixLog.enabled) UniFixLog.debug(TAG, "type: " + type + " ,step: " + step + " ,progress: " + progress + " ,error: " + error);
            // An "over" event with a null type is dropped until some earlier event has passed this
            // point. Any event that passes sets finishedSeen for the rest of the process.
            if (type == null && STEP_OVER.equals(step) && !finishedSeen) return;
            finishedSeen = true;
            // Example: "download" at 30% at time t, then at 40% at t+500ms, and the second is
            // dropped. Values of 0 or 100, errors and a new step always go through. The absolute
            // difference also covers a clock that moves backwards.
            if (throttle && error == null && progress > 0.0f && progress < 100.0f && step.equals(lastStep) && Math.abs(System.currentTimeMillis() - lastCallbackTime) <= 1000) return;
            // The SDK instance is looked up once and looked up again whenever the weak reference
            // has been cleared. If it still resolves to null, the event is dropped.
            if (sdkRef == null || sdkRef.get() == null) {
                SdkBase sdkBase = (SdkBase) SdkMgr.getInst();
                sdkRef = new WeakReference<>((SdkBase) sdkBase.getSdkInstMap().get("channel_unifix"));
            }
            SdkBase sdkBase = sdkRef.get();
            if (sdkBase == null) return;
            // Progress is sent as a two-decimal string in US format, so 45.678 becomes "45.68" on
            // every device locale.
            String progressString = String.format(Locale.US, "%.2f", progress);
            if (UniFixLog.enabled) UniFixLog.info(TAG, "callback type: " + type + " ,step: " + step + " ,progress: " + progressString + " ,error: " + error);
            // Only intermediate values update the throttle state. Sending 0 or 100 leaves lastStep
            // and lastCallbackTime as they were.
            if (progress > 0.0f && progress < 100.0f) {
                lastStep = step;
                lastCallbackTime = System.currentTimeMillis();
            }
            JSONObject json = new JSONObject();
            json.put("channel", "channel_unifix");
            json.put("methodId", "unifixStepProgress");
            json.put("type", type);
            json.put("step", step);
            json.put("progress", progressString);
            json.put("error", error);
            sdkBase.extendFuncCall(json.toString());
        } catch (Throwable t) {
            if (UniFixLog.enabled) t.printStackTrace();
        }
    }
}
