/*
 * Builds the order to show after a scan. run() fills a PayOrderResponse with the scanned order id
 * and extra info. If the stored account for appId is logged in, it then asks the server for that
 * order's status, using the account's user id and token. It copies the status, reason, pay amount
 * and repay flag onto the order. Without a login the server is not asked and those fields keep
 * their defaults.
 */
package com.netease.mpay.task.pay;

import android.app.Activity;

import com.netease.mpay.server.request.pay.OrderStatusRequest;
import com.netease.mpay.server.response.OrderStatusResponse;
import com.netease.mpay.server.response.PayOrderResponse;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.task.core.TaskException;

/**
 * A scanned order (PayOrderResponse). Its state can only be read with a login: with the current
 * login the server's state is filled in; without one only the order's id and extra info are.
 */
public class PayOrderTask extends BaseTask {
    private final String appId;
    private final String orderId;
    private final String extInfo;

    public PayOrderTask(Activity activity, String appId, String orderId, String extInfo, TaskCallback callback) {
        super(activity, callback);
        this.appId = appId;
        this.orderId = orderId;
        this.extInfo = extInfo;
    }

    @Override
    protected Object run() throws TaskException {
        PayOrderResponse order = new PayOrderResponse();
        order.orderId = orderId;
        order.extInfo = extInfo;
        // The account is read from this app id's storage on every run, so a login made after the
        // task was created is still seen.
        AccountRecord login = new StorageManager(activity, appId).getAccountRecords().loadAccount();
        if (login != null && login.isLoggedIn) {
            // The cast relies on OrderStatusRequest being answered with an OrderStatusResponse. If
            // fetch throws, run ends before returning, so no partly filled order reaches the
            // caller.
            OrderStatusResponse status = (OrderStatusResponse) fetch(activity,
                    new OrderStatusRequest(appId, login.userId, login.accessToken, orderId));
            order.status = status.status;
            order.reason = status.reason;
            order.payAmount = status.payAmount;
            order.needRepay = status.needRepay;
        }
        return order;
    }
}
