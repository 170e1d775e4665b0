/*
 * Sends a login outcome as a broadcast limited to this app, then closes the sending activity.
 * AuthStateChecker keeps one random state in private preferences and accepts it only once.
 */
package com.netease.mpay.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The outcome of a login in another app, sent from the activity that received the other app's
 * answer to the login page that waits for it (a broadcast within this app); that activity then
 * closes. Codes: 0 success (the message is the other app's code), 1 failure, 2 cancelled, 3 denied.
 */
public class AuthResultBroadcaster {
    public static final String EXTRA_CODE = "mpay_auth_code";
    public static final String EXTRA_MESSAGE = "mpay_auth_message";

    private final int code;
    private final String message;

    public AuthResultBroadcaster(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public void send(Activity activity, String action) {
        // setPackage limits delivery to receivers in this app's own package.
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
                .putExtra(EXTRA_CODE, code).putExtra(EXTRA_MESSAGE, message));
        // The broadcast is already sent when the relay activity finishes.
        activity.finish();
    }

    /**
     * The state that a login request to another app carries, and the check of the state that comes
     * back with the answer: only the state of the last request passes, once.
     */
    public static class AuthStateChecker {
        private final SharedPreferences prefs;

        public AuthStateChecker(Context context) {
            prefs = context.getSharedPreferences("mpay_auth_state", Context.MODE_PRIVATE);
        }

        /** A new state for the next request. */
        public String newState() {
            // A UUID without its hyphens: 32 hex characters.
            String state = UUID.randomUUID().toString().replace("-", "");
            // Overwrites any earlier state, so only the latest request can pass.
            prefs.edit().putString("state", state).apply();
            return state;
        }

        public boolean isValidState(String state) {
            // A null, empty or mismatched state fails and leaves the stored state in place.
            if (TextUtils.isEmpty(state) || !state.equals(prefs.getString("state", null))) {
                return false;
            }
            // Removing the state on success makes a replayed answer fail; apply updates memory at
            // once and writes to disk later.
            prefs.edit().remove("state").apply();
            return true;
        }
    }
}
