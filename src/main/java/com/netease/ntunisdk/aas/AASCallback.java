/*
 * The host implements this to receive the module's events; onAASLeftTime carries seconds, and
 * onRefillRealname says whether a check is running and whether the real name is forced.
 */
package com.netease.ntunisdk.aas;

import java.util.HashMap;

/**
 * What the anti-addiction module tells its host: time left, time out, logout, errors, the result of
 * a real-name check and the real-name refill / refresh requests.
 */
public interface AASCallback {
    void onTimeOut();

    void onLogout();

    void onError(int errorCode, String errorMsg);

    void onCheckResult(boolean success, boolean needReCheck, HashMap<String, String> extra);

    void onAASLeftTime(boolean needAAS, long leftTimeSeconds);

    void onRefillRealname(boolean isChecking, boolean isForceRealName);

    void onRefreshRealname();
}
