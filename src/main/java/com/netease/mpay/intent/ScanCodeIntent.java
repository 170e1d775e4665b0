/*
 * Scan-code page data: the fixed facts of the scan (app, session, request id and parsed request)
 * plus optional game hooks that are set after construction. The Intent constructor restores all of
 * these from the object that writeTo kept. The ScanRequest subclasses tell which flow a scanned
 * code goes to. Options pairs the game's permission flags with the callback the game uses to take
 * over order fetching or login.
 */
package com.netease.mpay.intent;

import android.content.Intent;

import com.netease.mpay.User;
import com.netease.mpay.server.response.LoginConfig;

/**
 * The scan-code page's data: the game, the session, the scanned request and what the game wants
 * to hear of the flow (a logout, the finish code, a fetched order, a login).
 */
public class ScanCodeIntent extends IntentData {
    private final String appId;
    private final String sessionId;
    private final String requestId;
    /**
     * Its runtime subclass (order, login or pay) selects the flow; a plain ScanRequest marks a
     * code that no flow takes.
     */
    private final ScanRequest request;
    /**
     * These four are public and unset by the constructor; the creator fills them in before
     * writeTo.
     */
    public Callback callback;
    public LoginConfig loginConfig;
    public FinishListener finishListener;
    public Options options;

    public ScanCodeIntent(String appId, String sessionId, String requestId, ScanRequest request) {
        this.appId = appId;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.request = request;
    }

    public ScanCodeIntent(Intent intent) {
        // The kept data is cast straight to ScanCodeIntent. When nothing is kept, every field
        // stays null.
        ScanCodeIntent kept = (ScanCodeIntent) read(intent);
        appId = kept != null ? kept.appId : null;
        sessionId = kept != null ? kept.sessionId : null;
        requestId = kept != null ? kept.requestId : null;
        request = kept != null ? kept.request : null;
        if (kept != null) {
            callback = kept.callback;
            loginConfig = kept.loginConfig;
            finishListener = kept.finishListener;
            options = kept.options;
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public ScanRequest getRequest() {
        return request;
    }

    /** A scanned code that none of the module's flows takes. */
    public static class ScanRequest {
    }

    /** An order to pay. */
    public static class OrderScanRequest extends ScanRequest {
        public final String orderId;
        public final String extInfo;

        public OrderScanRequest(String orderId, String extInfo) {
            this.orderId = orderId;
            this.extInfo = extInfo;
        }
    }

    /** A login on another device. */
    public static class LoginScanRequest extends ScanRequest {
        public final String bizData;

        public LoginScanRequest(String bizData) {
            this.bizData = bizData;
        }
    }

    /** A payment on another device. */
    public static class PayScanRequest extends ScanRequest {
        public final String bizData;

        public PayScanRequest(String bizData) {
            this.bizData = bizData;
        }
    }

    public interface Callback {
        void onLogout(String userId, boolean byUser);
    }

    public interface FinishListener {
        void onFinish(int code);
    }

    public interface InnerOptionsCallback {
        void onFetchOrder(String orderId, String extInfo, String userId);

        void onLoginSuccess(User user);
    }

    /** What the game allows the flow to do, and what it takes over itself through its callback. */
    public static class Options {
        /**
         * All fields are final, so an Options value cannot change once built.
         */
        private final boolean allowLogin;
        private final boolean allowPay;
        private final boolean fetchOrder;
        private final boolean notifyLogin;
        private final InnerOptionsCallback innerOptionsCallback;

        public Options(boolean allowLogin, boolean allowPay, boolean fetchOrder, boolean notifyLogin,
                       InnerOptionsCallback innerOptionsCallback) {
            this.allowLogin = allowLogin;
            this.allowPay = allowPay;
            this.fetchOrder = fetchOrder;
            this.notifyLogin = notifyLogin;
            this.innerOptionsCallback = innerOptionsCallback;
        }

        public boolean isAllowLogin() {
            return allowLogin;
        }

        public boolean isAllowPay() {
            return allowPay;
        }

        /** The game fetches a paid order itself (through its callback). */
        public boolean canFetchOrder() {
            // Needs both the flag and a callback. For example, Options(true, true, true, false,
            // null).canFetchOrder() is false.
            return fetchOrder && innerOptionsCallback != null;
        }

        /** The game takes a login from a scan itself (through its callback). */
        public boolean canNotifyLogin() {
            // Same rule as canFetchOrder: a true notifyLogin with a null callback still reads
            // false.
            return notifyLogin && innerOptionsCallback != null;
        }

        public InnerOptionsCallback getInnerOptionsCallback() {
            return innerOptionsCallback;
        }
    }
}
