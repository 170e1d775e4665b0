/*
 * Turns SdkBase's login, logout, user-center, order-check and user-info calls into no-ops and
 * reports no uid or session. A subclass therefore only has to supply payment. Callers get null,
 * not an empty string, for the uid and the session.
 */
package com.netease.ntunisdk.h5payment;

import android.content.Context;

import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

/**
 * Base of a plug-in that only pays: login, the user center and orders stay with the login channel.
 */
public abstract class StubSdkBase extends SdkBase {

    public StubSdkBase(Context ctx) {
        super(ctx);
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }
}
