/*
 * Stand-in for the payment SDK (not part of this project, not to be had). It keeps the settings
 * that its callers switch (test or live servers; its H5 cashier address or its own pages), has
 * nothing to preload and takes no payment: no order is ever paid through it.
 */
package com.netease.epay.sdk.core;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class EpayHelper {
    private static final String TAG = "EpayHelper";
    private static volatile boolean testEnv;
    private static volatile boolean h5Cashier;

    public static String getSdkVerisonName() {
        return "0-standin";
    }

    public static void h5cPreload(FragmentActivity activity) {
        Log.i(TAG, "h5cPreload: nothing to preload");
    }

    public static void switchTestEnv(boolean test) {
        testEnv = test;
        Log.i(TAG, "servers: " + (test ? "test" : "live"));
    }

    public static boolean isTestEnv() {
        return testEnv;
    }

    public static void switchH5Cashier(boolean on) {
        h5Cashier = on;
        Log.i(TAG, "H5 cashier address: " + (on ? "on" : "off"));
    }

    public static boolean isH5Cashier() {
        return h5Cashier;
    }
}
