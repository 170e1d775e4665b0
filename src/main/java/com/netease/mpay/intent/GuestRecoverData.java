/*
 * Carries the guest-recover page's arguments in an Intent. writeTo sets the Uri as the intent's
 * data and keeps the callback in a static table under a fresh id, putting only that id in the
 * extras. The Intent constructor reads the Uri back and looks the callback up by id, so both ends
 * must run in the same process.
 */
package com.netease.mpay.intent;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.netease.mpay.GuestRecoverHandler;

/**
 * The guest-recover page's intent: the content Uri to check (the intent's data) and the callback,
 * which stays in this process and travels as an id.
 */
public class GuestRecoverData extends IntentData {
    private static final String KEY_CALLBACK = "mpay_guest_recover_callback";
    /**
     * Shared by writeTo and the Intent constructor; id handout and insert happen together under
     * this table's own lock.
     */
    private static final SparseArray<GuestRecoverHandler.ResultCallback> CALLBACKS = new SparseArray<>();
    private static int sNextId = 1;

    public final Uri uri;
    public final GuestRecoverHandler.ResultCallback callback;

    public GuestRecoverData(Uri uri, GuestRecoverHandler.ResultCallback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    public GuestRecoverData(Intent intent) {
        uri = intent.getData();
        // A missing extra reads as id 0, which is never handed out because ids start at 1, so the
        // callback comes back null.
        int id = intent.getIntExtra(KEY_CALLBACK, 0);
        synchronized (CALLBACKS) {
            callback = CALLBACKS.get(id);
        }
    }

    /** Puts this data into the intent that starts the page. */
    public Intent writeTo(Intent intent) {
        intent.setData(uri);
        if (callback != null) {
            synchronized (CALLBACKS) {
                int id = sNextId++;
                CALLBACKS.put(id, callback);
                intent.putExtra(KEY_CALLBACK, id);
            }
        }
        return intent;
    }
}
