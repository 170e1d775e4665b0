/*
 * Checks through reflection whether the device reports a screen notch and, if it does, gives the
 * activity window a solid background colour. adaptHuaWei calls hasNotchInScreen, which loads a
 * vendor utility class by name and invokes its static hasNotchInScreen method.
 */
package com.netease.unisdk.ngvideoeditor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.netease.unisdk.ngvideoeditor.lib.R;

import java.lang.reflect.Method;

public class NgVeHuaWeiUtil {

    /**
     * The Context must be an Activity, or the cast throws ClassCastException once a notch is
     * reported.
     */
    public static void adaptHuaWei(Context activity) {
        if (hasNotchInScreen(activity)){
            Resources resources = activity.getResources();
            Drawable drawable = resources.getDrawable(R.color.ng_ve_act_background);
            ((Activity)activity).getWindow().setBackgroundDrawable(drawable);
        }
    }

    public static boolean hasNotchInScreen(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // The class is loaded by name through the context's class loader, so this code still
            // compiles and runs where the class is absent.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static, so the receiver passed to invoke is ignored. Any failure,
            // including a missing class or method, is logged and leaves ret false.
            ret = (Boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            return ret;
        }
    }

}
