/*
 * Compares a value against a replaceable static expectation; an empty or null expectation never
 * matches.
 */
package com.netease.nis.quicklogin.settings;

import android.text.TextUtils;

public class ExpectedValue {
    public static String expected = "";
    public static boolean matches(String value) {
        return expected != null && !TextUtils.isEmpty(expected) && expected.equals(value);
    }
}
