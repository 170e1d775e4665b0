/*
 * Sends a ticket to the URL stored with the current account. Only the four-argument getParams
 * supplies the ticket; the one-argument form returns null.
 */
package com.netease.mpay.server.request.web;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.storage.store.AccountStore;

import java.util.ArrayList;

/**
 * 通过ticket跳转获取url
 *
 */
public class TicketRequest extends WebRequest {
    private String ticket;

    public TicketRequest(String ticket) {
        super("");
        this.ticket = ticket;
    }

    @Override
    public ArrayList getParams(Context context, String method, String urlString, String requestContent) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("ticket", ticket));
        return params;
    }
    
    @Override
    public ArrayList getParams(Context context) {
        return null;
    }

    @Override
    public String getUrl(Activity activity, String encoding) {
        // A new AccountStore is built from the activity on each call, and the URL is read from the
        // account it loads.
        return new AccountStore(activity).loadAccount().url;
    }
}
