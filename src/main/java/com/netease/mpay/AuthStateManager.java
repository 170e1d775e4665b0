/*
 * Coordinates authentication requests for each scope string (extra) so that at most one auth task
 * per cache entry is started at a time. performAuth queues the caller's callback on the entry that
 * getOrCreateEntry picks. It starts an AuthTask only when that entry is not already loading. On
 * completion the listener stores the result in the entry, runs one-time time-sync and report
 * setup, and hands the whole pending callback list back to the callers. The cached account and
 * response seed the next task for the same entry, and getCachedResult reads the stored response.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.bridge.MPayBridge;
import com.netease.mpay.net.internal.fetchurl.FetchUrlManager;
import com.netease.mpay.server.response.AuthResponse;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountModule;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.storage.module.ExtraInfo;
import com.netease.mpay.task.AuthTask;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.widget.BackgroundExecutor;
import com.netease.mpay.widget.LoadingDialog;
import com.netease.mpay.widget.StatusReporter;
import com.netease.mpay.widget.TimeSync;

import java.util.ArrayList;
import java.util.HashMap;

public class AuthStateManager {

    /**
     * Each non-null queued callback gets one of these when its round finishes; success passes the
     * account and response from the task result itself, not the merged cache values.
     */
    public interface AuthCallback {
        void onAuthSuccess(AccountModule account, AuthResponse response);
        void onAuthError(AuthTask.ErrorType error, String message);
    }

    /**
     * Guards queuing a callback, the loading check and the loading reset on an entry, so a request
     * that arrives while a task runs only adds its callback.
     */
    private final Object mLock = new Object();
    /**
     * Per-scope state: callbacks waiting on the running task, the loading flag, the latest
     * account, response and extra info from a task result, and the tag recorded at completion.
     */
    static class AuthCacheEntry {
        ArrayList callbacks = new ArrayList();
        Boolean loading = false;

        AccountModule account = null;
        AuthResponse response = null;
        ExtraInfo extra = null;

        String tag = null;
    }
    // keyed by extra plus the current AppContext config key
    private HashMap mCache = new HashMap();

    /**
     * One-shot flags, set on the first completion that yields an account and never cleared on this
     * instance; they stop the server-time sync and report setup from running again.
     */
    private boolean mNetSynced = false;
    private boolean mTimeSynced = false;

    /**
     * Shared across all entries; created against the first activity that asks for a loading view
     * and dropped once dismissed, so a later request builds a new one for its own activity.
     */
    private LoadingDialog mLoadingDialog = null;

    private static AuthStateManager sInstance;

    // singleton
    private AuthStateManager() {}

    /**
     * Lazy singleton: the unlocked fast path returns an existing instance, and the class-locked
     * second check keeps two threads from both constructing one.
     */
    public static AuthStateManager getInstance() {
        if(sInstance != null) {
            return sInstance;
        }

        synchronized (AuthStateManager.class) {
            if(sInstance == null) {
                sInstance = new AuthStateManager();
            }
        }

        return sInstance;
    }

    public void requestAuth(Activity activity, String account, boolean showLoading, AuthCallback callback) {

        MPayBridge.getInstance().execute(
            activity,
            new PendingAuthRequest(
                    this,
                    activity,
                    account,
                    callback,
                    showLoading)
        );
    }

    public void reset() {
        sInstance = null;
    }

    /**
     * Locks on the entry class, so every manager instance shares this lock. A null extra is
     * treated as empty, and when a config is present its key is appended after an underscore:
     * extra game with config key k1 gives game_k1, and without a config the key is just game. A
     * missing entry is created, so this never returns null, and the same key always yields the
     * same object.
     */
    final AuthCacheEntry getOrCreateEntry(Context context, String extra) {
        synchronized (AuthCacheEntry.class) {
            if (extra == null) {
                extra = "";
            }
            if (mCache == null) {
                mCache = new HashMap();
            }

            StringBuilder keyBuilder = new StringBuilder(extra);
            if (AppContext.sConfig != null) {
                keyBuilder.append("_");
                keyBuilder.append(AppContext.sConfig.getKey());
            }
            String key = keyBuilder.toString();

            if (mCache.get(key) == null) {
                mCache.put(key, new AuthCacheEntry());
            }
            return (AuthCacheEntry) mCache.get(key);
        }
    }

    /**
     * Never returns null: a scope with no stored response gets a new empty AuthResponse. Calling
     * it also creates the cache entry as a side effect.
     */
    public AuthResponse getCachedResult(Context context, String extra) {

        AuthCacheEntry entry = getOrCreateEntry(context, extra);

        if(entry.response != null) {
            return entry.response;
        } else {
            return new AuthResponse();
        }
    }

    final void performAuth(final Activity activity, final String extra, boolean showLoading, final AuthCallback callback) {
        synchronized (mLock) {
            // The callback is queued before the loading check, so a caller arriving mid-task is
            // answered by that task's completion instead of starting another one.
            getOrCreateEntry(activity, extra).callbacks.add(callback);
            if (getOrCreateEntry(activity, extra).loading) {
                return;
            }
            getOrCreateEntry(activity, extra).loading = Boolean.TRUE;
        }

        // The dialog is reused if it already exists and shown only when not visible, so
        // overlapping requests share one loading view.
        if (showLoading) {
            if(mLoadingDialog == null) {
                mLoadingDialog = LoadingDialog.create(activity, false);
            }
            if(!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        }

        // The entry's last account and response become the new task's starting state; the final
        // argument is true when this request came without a callback.
        BaseTask task = new AuthTask(activity, extra, getOrCreateEntry(activity, extra).account, getOrCreateEntry(activity, extra).response, new AuthTask.Listener() {
            @Override
            public void onSuccess(AuthTask.Result data) {

                // Session storage for this scope is cleared only on success, before any callback
                // runs; the failure path leaves it intact.
                StorageManager storageManager = new StorageManager(activity, extra);
                storageManager.getSessionStorage().clear();

                ArrayList callbacks = takeCallbacks(extra, data);
                for (Object cb : callbacks) {
                    if (cb != null) {
                        ((AuthCallback) cb).onAuthSuccess(data.account, data.response);
                    }
                }
            }

            @Override
            public void onFailure(AuthTask.ErrorType error, String message, AuthTask.Result data) {

                ArrayList callbacks = takeCallbacks(extra, data);
                for (Object cb : callbacks) {
                    if (cb != null) {
                        ((AuthCallback) cb).onAuthError(error, message);
                    }
                }
            }

            // Shared by both outcomes: merges the result into the entry, ends loading, runs the
            // one-time setup, dismisses the dialog and detaches the pending callbacks.
            private ArrayList takeCallbacks(String extra, AuthTask.Result data) {
                getOrCreateEntry(activity, extra).tag = AppContext.sTag;
                // Each field is overwritten only when the result carries a value, so a failure
                // with a partial or null result keeps the previously cached account, response and
                // extra info.
                if(data != null && data.account != null) {
                    getOrCreateEntry(activity, extra).account = data.account;
                }

                if(data != null && data.response != null) {
                    getOrCreateEntry(activity, extra).response = data.response;
                }

                if(data != null && data.extraInfo != null) {
                    getOrCreateEntry(activity, extra).extra = data.extraInfo;
                }
                // Loading is cleared under the same lock performAuth checks, so the next request
                // after this point starts a fresh task.
                synchronized (mLock) {
                    getOrCreateEntry(activity, extra).loading = Boolean.FALSE;
                }

                AccountModule accountModule = getOrCreateEntry(activity, extra).account;

                // Runs once, on the first completion with a known account, on a background
                // executor. The delta is server minus local time in whole seconds: server
                // 1,000,005,000 ms against local 1,000,000,000 ms gives 5, and a non-positive
                // server time gives 0.
                if(mNetSynced == false && accountModule != null) {
                    mNetSynced = true;

                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            long now = FetchUrlManager.getInstance().getServerTime();
                            long deltaInSeconds = now > 0 ? ((now - System.currentTimeMillis()) / 1000) : 0;
                            TimeSync.setDeltaSeconds(deltaInSeconds);
                            StatusReporter.getInstance().setTimeDelta(TimeSync.getDeltaSeconds());
                        }
                    });
                }

                // Also runs once, after an account is known; the flag is set even when reporting
                // is disabled, so a later account that enables reporting does not trigger
                // initialization.
                if(mTimeSynced == false && accountModule != null) {
                    if (accountModule.reportEnabled) {
                        StorageManager stMgr = new StorageManager(activity, extra);
                        DeviceInfo deviceInfo = stMgr.getDeviceStorage().read();
                        ReportHelper.init(activity.getApplication(), extra, deviceInfo.deviceId, accountModule.reportConfig);
                    }
                    mTimeSynced = true;
                }

                // Dismissed and released after every round, whether or not this round showed it.
                if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }

                // The list is swapped for a fresh one, so callbacks queued after this point are
                // not invoked with this result.
                ArrayList callbacks = getOrCreateEntry(activity, extra).callbacks;

                getOrCreateEntry(activity, extra).callbacks = new ArrayList();
                return callbacks;
            }
        }, callback == null);

        task.execute();
    }

}
