/*
 * Holds one page's logic, driven by its activity. The activity passes its intent to parseIntent
 * and forwards its lifecycle, window, touch, result and permission calls to the matching methods
 * here. Subclasses override only the calls they need, and every other call does nothing.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.intent.ActivityResultData;
import com.netease.mpay.intent.IntentData;

/**
 * The logic of one page: the page's activity hands it its intent (parseIntent, kept as
 * intentData) and each of its lifecycle calls. The defaults do nothing; onBackPressed and onCancel
 * answer false (not handled).
 */
public abstract class BaseActivityPresenter {
    public final FragmentActivity activity;
    /**
     * The constructor does not set it, so it is null until assigned.
     */
    public IntentData intentData;

    /**
     * The activity is fixed for the presenter's life; ScanCodeLauncher reads the page target from
     * this activity's intent.
     */
    public BaseActivityPresenter(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Turns the page's intent into its data; each subclass returns the IntentData type its page
     * expects.
     */
    protected abstract IntentData parseIntent(Intent intent);

    public void prepare() {
    }

    public void refresh() {
    }

    public void beforeCreate(Bundle savedInstanceState) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPostResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onDetachedFromWindow() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onScreenConfigChanged() {
    }

    public void onDispatchTouchEvent(MotionEvent ev) {
    }

    /**
     * Returning null means this presenter creates no view for that name.
     */
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, ActivityResultData resultData) {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onCancel() {
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
