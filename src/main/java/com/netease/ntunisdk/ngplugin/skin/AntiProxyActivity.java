/*
 * Presents an existing activity to view code as if it had different resources, theme and inflater.
 * Those three getters return the values given, the layout inflater service returns the given
 * inflater, and window, finishing state and activity starts go to the wrapped activity.
 * attachBaseContext in the constructor makes the wrapped activity the base context, so other
 * Context calls reach it.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;

/**
 * Stands for an activity with other resources, theme and inflater: everything else (window, system
 * services, lifecycle state, starting activities) is the wrapped activity's.
 */
public class AntiProxyActivity extends Activity {
    private final Resources.Theme theme;
    private final Resources resources;
    private final LayoutInflater inflater;
    private final Activity activity;

    public AntiProxyActivity(Resources.Theme theme, Resources resources, LayoutInflater inflater, Activity activity) {
        this.theme = theme;
        this.resources = resources;
        this.inflater = inflater;
        this.activity = activity;
        attachBaseContext(activity);
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public Resources.Theme getTheme() {
        return theme;
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return inflater;
    }

    @Override
    public Object getSystemService(String name) {
        // Code that calls LayoutInflater.from on this object gets the given inflater, because that
        // method looks up this service.
        return Context.LAYOUT_INFLATER_SERVICE.equals(name) ? inflater : activity.getSystemService(name);
    }

    @Override
    public Window getWindow() {
        return activity.getWindow();
    }

    @Override
    public WindowManager getWindowManager() {
        return activity.getWindowManager();
    }

    @Override
    public boolean isFinishing() {
        return activity.isFinishing();
    }

    @Override
    public boolean isDestroyed() {
        return activity.isDestroyed();
    }

    @Override
    public void startActivity(Intent intent) {
        // Starts go through the real activity, since this object is created directly rather than
        // launched.
        activity.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
