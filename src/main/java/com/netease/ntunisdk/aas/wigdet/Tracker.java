/*
 * Lazily created singleton that forwards analytics events to ClientLogAgent under the channel_aas
 * tag. The constructor checks once whether the agent class is installed. When the class is
 * missing, the getters return an empty string or false and the log methods do nothing. After
 * saveLoginUniTransactionId runs, each event carries that id as a uni_transaction_id extra.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.ClientLogAgent;
import com.netease.ntunisdk.core.others.Utils;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    public static volatile Tracker instance;

    /**
     * Empty until saveLoginUniTransactionId runs. While it is empty, events are sent with a null
     * extra map.
     */
    public String loginUniTransactionId = "";

    /**
     * Each path into ClientLogAgent checks this flag first, directly or through isEnabled, so the
     * class is never touched when it is absent.
     */
    public final boolean clientLogMissing;

    public Tracker() {
        this.clientLogMissing = !Utils.isClassInstalled("com.netease.mcount.ClientLogAgent");
    }

    public static Tracker getInstance() {
        if (null == instance) {
            synchronized (Tracker.class) {
                if (null == instance) {
                    instance = new Tracker();
                }
            }
        }
        return instance;
    }

    public String getLoginUniTransactionId() {
        return this.loginUniTransactionId;
    }

    public void saveLoginUniTransactionId() {
        // When the agent is absent this stores an empty string, which keeps the id out of later
        // events.
        this.loginUniTransactionId = this.getUniTransactionId();
    }

    public String getTransId() {
        if (this.clientLogMissing) {
            return "";
        } else {
            return ClientLogAgent.getInst().getTransId();
        }
    }

    public String getUniTransactionId() {
        if (this.clientLogMissing) {
            return "";
        } else {
            return ClientLogAgent.getInst().getUniTransactionId();
        }
    }

    public boolean isEnabled() {
        if (this.clientLogMissing) {
            return false;
        } else {
            return !ClientLogAgent.getInst().isDisabled();
        }
    }

    public void logViewClickedEvent(Context context, String page, String action) {
        // isEnabled is also false when the agent class is missing.
        if (!this.isEnabled()) {
            return;
        }
        Map<String, Object> extra = null;
        if (!TextUtils.isEmpty(this.loginUniTransactionId)) {
            extra = new HashMap<>();
            extra.put("uni_transaction_id", this.loginUniTransactionId);
        }
        ClientLogAgent.getInst().saveViewClickedEvent(context, "channel_aas", page, action, extra);
    }

    public void logPageSwitch(Context context, String page) {
        if (!this.isEnabled()) {
            return;
        }
        Map<String, Object> extra = null;
        if (!TextUtils.isEmpty(this.loginUniTransactionId)) {
            extra = new HashMap<>();
            extra.put("uni_transaction_id", this.loginUniTransactionId);
        }
        ClientLogAgent.getInst().savePageSwitch(context, "channel_aas", page, extra);
    }

    public void logServerApi(Context context, String id, Object[] args) {
        if (!this.isEnabled()) {
            return;
        }
        Map<String, Object> extra = null;
        if (!TextUtils.isEmpty(this.loginUniTransactionId)) {
            extra = new HashMap<>();
            extra.put("uni_transaction_id", this.loginUniTransactionId);
        }
        ClientLogAgent.getInst().saveServerApi(context, "channel_aas", id, args, extra);
    }

    public void saveClientLog(Context context, Map<String, Object> extra) {
        if (!this.isEnabled()) {
            return;
        }
        // Unlike the other log methods, this writes into the caller's map. When an id is saved,
        // extra must therefore be non-null and mutable.
        if (!TextUtils.isEmpty(this.loginUniTransactionId)) {
            extra.put("uni_transaction_id", this.loginUniTransactionId);
        }
        ClientLogAgent.getInst().saveClientLog(context, extra);
    }
}
