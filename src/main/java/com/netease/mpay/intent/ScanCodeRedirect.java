/*
 * Result that ends the page with RESULT_OK and this result's own intent, leaving the code to its
 * starter.
 */
package com.netease.mpay.intent;

import android.app.Activity;

/**
 * A scanned code that the module does not handle: the page ends, and the page that started it
 * takes the code elsewhere.
 */
public class ScanCodeRedirect extends ActivityResultData {
    public void redirect(Activity activity) {
        activity.setResult(Activity.RESULT_OK, toIntent());
        activity.finish();
    }
}
