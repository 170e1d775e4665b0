/*
 * Tags each saved state with a random id made once when the class loads, which means once per
 * process, and treats any bundle without the current id as foreign. onSaveInstanceState must run
 * on every save. onCreate must run before the activity's super.onCreate, or the fragments are
 * restored before they can be dropped.
 */
package com.netease.mpay;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

/**
 * A page's saved state can only be rebuilt in the process that saved it: its intent data and
 * callbacks live in that process. A page restored in a new process closes (needRebuild), and the
 * fragments of its state are dropped so that FragmentActivity does not restore them.
 */
public abstract class InstanceStateHelper {
    private static final String KEY_PROCESS = "mpay_process";
    private static final String KEY_FRAGMENTS = "android:support:fragments";
    private static final String PROCESS = UUID.randomUUID().toString();

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        if (needRebuild(savedInstanceState)) {
            savedInstanceState.remove(KEY_FRAGMENTS);
        }
    }

    public static boolean needRebuild(Bundle savedInstanceState) {
        // A bundle without the id also counts as foreign, because null never equals PROCESS; a
        // null bundle is a fresh start, not a rebuild.
        return savedInstanceState != null && !PROCESS.equals(savedInstanceState.getString(KEY_PROCESS));
    }

    public static void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_PROCESS, PROCESS);
    }
}
