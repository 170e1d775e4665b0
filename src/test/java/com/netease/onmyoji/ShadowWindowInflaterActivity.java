/*
 * Shadows Activity.getLayoutInflater to return the inflater of the activity's window, read from
 * the private mWindow field, instead of looking up the activity's inflater service.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * An activity's layout inflater is its window's, as on a device. Robolectric's own asks the
 * activity for its inflater service, which never ends for an activity that hands out a skinned
 * inflater made from its own (ngplugin's PluginActivityProxy).
 */
@Implements(Activity.class)
public class ShadowWindowInflaterActivity extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected LayoutInflater getLayoutInflater() {
        // Before the window exists this fails, as on a device.
        Window window = ReflectionHelpers.getField(real, "mWindow");
        return window.getLayoutInflater();
    }
}
