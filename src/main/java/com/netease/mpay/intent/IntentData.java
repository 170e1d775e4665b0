/*
 * Hands page data between activities without serializing it. writeTo keeps the object in a static
 * table under a fresh id and puts only the id into the intent. Subclasses call read from their
 * Intent constructors to get the same object back and copy its fields. finishWithResult ends a
 * page and picks the result code from the result's type.
 */
package com.netease.mpay.intent;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * What a page's intent carries, read by the page's presenter. The data stays in this process (it
 * may hold callbacks): the intent carries its id (writeTo), and the page's data class reads it
 * back (read).
 */
public abstract class IntentData {
    private static final String KEY_DATA = "mpay_intent_data";
    private static final SparseArray<IntentData> KEPT = new SparseArray<>();
    private static int sNextId = 1;

    /** Puts this data into the intent that starts the page. */
    public Intent writeTo(Intent intent) {
        synchronized (KEPT) {
            int id = sNextId++;
            KEPT.put(id, this);
            intent.putExtra(KEY_DATA, id);
        }
        return intent;
    }

    /** The data that the intent carries; null when none. */
    protected static IntentData read(Intent intent) {
        // A null intent and an intent without the extra both read as 0, an id never issued because
        // sNextId starts at 1, so the lookup gives null.
        int id = intent == null ? 0 : intent.getIntExtra(KEY_DATA, 0);
        synchronized (KEPT) {
            return KEPT.get(id);
        }
    }

    /** Ends the page with its result for the page that started it. */
    public void finishWithResult(Activity activity, ActivityResultData result) {
        // Only a CancelResult gives RESULT_CANCELED. Every other result, PayCancelResult and
        // ScanCodeErrorResult included, is sent as RESULT_OK, so the code alone does not tell them
        // apart.
        activity.setResult(result instanceof CancelResult ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result.toIntent());
        activity.finish();
    }

    /** What every page of a flow shares: the game, the kind of flow and its session. */
    public static class CommonData {
        public final String appId;
        public final String type;
        public final String sessionId;

        public CommonData(String appId, String type, String sessionId) {
            this.appId = appId;
            this.type = type;
            this.sessionId = sessionId;
        }
    }
}
