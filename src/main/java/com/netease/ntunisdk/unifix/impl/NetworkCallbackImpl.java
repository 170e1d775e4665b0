/*
 * Listens for system network events and keeps a process-wide network kind in the static netType,
 * where 0 means Wi-Fi and 1 means anything else, as read from UniFixUtils.isWifiState.
 * onCapabilitiesChanged is the main path: for a validated network it stores the kind, resets
 * SoFixUtils.currentState when the kind changed, and uses the shared properties
 * IS_EXECUTE_QUERY_UPDATE, net_type and is_unifix_default_update plus NetCallbackController to
 * decide whether to start UniFixBase's worker thread. onLost waits 600 ms on a lazily created
 * Handler, then re-reads the kind and saves it to net_type.
 */
package com.netease.ntunisdk.unifix.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.UniFixErrorLogger;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

public class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

    public static final String TAG = "NetworkCallbackImpl";
    /**
     * Static, so all instances share them; firstCheck lets the first validated network seed
     * lastNetType without counting as a change.
     */
    public static int netType;
    public static int lastNetType;
    public static boolean firstCheck = true;
    public Context context;

    public NetworkCallbackImpl(Context context) {
        this.context = context;
    }

    /**
     * Only writes a log entry.
     */
    public void cancelDownload() {
        UniFixLog.info(TAG, "downloadCancel... ");
    }

    public volatile Handler handler;

    /**
     * Double-checked lazy creation; volatile makes the published Handler visible to other threads.
     * The Handler is bound to the looper of the first calling thread, or to the main looper when
     * that thread has none (a network callback's thread).
     */
    public final Handler getHandler() {
        if (handler == null) {
            synchronized (NetworkCallbackImpl.class) {
                if (handler == null) {
                    Looper looper = Looper.myLooper();
                    handler = new Handler(looper != null ? looper : Looper.getMainLooper());
                }
            }
        }
        return handler;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        UniFixLog.info(TAG, "onAvailable: 网络已连接");
        // The kind comes from isWifiState, not from the Network argument, and is not written to
        // the net_type property here.
        boolean isWifi = UniFixUtils.isWifiState(context.getApplicationContext());
        UniFixLog.info(TAG, "onAvailable isWifi = " + isWifi);
        netType = isWifi ? 0 : 1;
    }


    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        try {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Networks that are not yet validated are ignored; nothing below runs until
            // NET_CAPABILITY_VALIDATED is reported.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    UniFixLog.info(TAG, "onCapabilitiesChanged: 网络类型为wifi");
                    netType = 0;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    UniFixLog.info(TAG, "onCapabilitiesChanged: 蜂窝网络");
                    netType = 1;
                } else {
                    UniFixLog.info(TAG, "onCapabilitiesChanged: 其他网络");
                    netType = 1;
                }
                // The transport checks above pick a log line, but netType is set again here from
                // isWifiState, and this value is the one the rest of the method uses.
                boolean isWifi = UniFixUtils.isWifiState(context.getApplicationContext());
                UniFixLog.info(TAG, "onCapabilitiesChanged isWifi = " + isWifi);
                netType = isWifi ? 0 : 1;
                if (firstCheck) {
                    firstCheck = false;
                    lastNetType = netType;
                }
                // Example: lastNetType 0 (Wi-Fi) and netType 1 sets lastNetType to 1 and
                // SoFixUtils.currentState to 0; equal values leave both untouched.
                if (lastNetType != netType) {
                    lastNetType = netType;
                    SoFixUtils.currentState = 0;
                }
                // With default updates on and an activation already pre-activated or confirmed,
                // only the current kind is saved and no query starts.
                if (ShareFunc.getPropInt("is_unifix_default_update", 1) == 1) {
                    if (NetCallbackController.isAlreadyRequested()) {
                        ShareFunc.setPropInt("net_type", netType);
                        return;
                    }
                }
                // First-query path: at launch status, with no query run yet and default updates
                // on, the query is marked as run before the worker thread starts, so later
                // callbacks find IS_EXECUTE_QUERY_UPDATE at 1 and skip both branches.
                if (UniFixBase.getInstance().isAppLaunchStatus
                        && ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0) == 0
                        && ShareFunc.getPropInt("is_unifix_default_update", 1) == 1) {
                    ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
                    ShareFunc.setPropInt("net_type", netType);
                    UniFixBase.getInstance().initWorkerThread();
                } else {
                    // Otherwise a query starts only if none has run and the kind differs from the
                    // saved net_type (default 1). Example: saved 1, now 0, default updates on sets
                    // isAppLaunchStatus, marks the query run and starts the worker thread; with
                    // default updates off it only saves 0.
                    if (ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0) == 0) {
                        int net_type = ShareFunc.getPropInt("net_type", 1);
                        if (netType != net_type) {
                            if (ShareFunc.getPropInt("is_unifix_default_update", 1) == 1) {
                                UniFixBase.getInstance().isAppLaunchStatus = true;
                                ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
                                ShareFunc.setPropInt("net_type", netType);
                                UniFixBase.getInstance().initWorkerThread();
                            } else {
                                ShareFunc.setPropInt("net_type", netType);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Every throwable from the block lands here, is printed only when logging is enabled,
            // and is always passed to UniFixErrorLogger.
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
            UniFixErrorLogger.logError("onCapabilitiesChanged -> t: ", t, TAG);
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);

        try {
            UniFixLog.warn(TAG, "onLost: 网络已断开");
            // The check runs 600 ms later on the Handler's looper rather than on the callback
            // thread; it saves the kind to net_type but leaves lastNetType and the query flags
            // alone.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        UniFixLog.info(TAG, "onLost delayed thread name = " + Thread.currentThread().getName());
                        boolean isWifi = UniFixUtils.isWifiState(context.getApplicationContext());
                        UniFixLog.info(TAG, "onLost isWifi = " + isWifi);
                        netType = isWifi ? 0 : 1;
                        ShareFunc.setPropInt("net_type", netType);
                    } catch (Throwable t) {
                        if (UniFixLog.enabled) {
                            t.printStackTrace();
                        }
                    }
                }
            }, 600);
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
        }
    }
}
