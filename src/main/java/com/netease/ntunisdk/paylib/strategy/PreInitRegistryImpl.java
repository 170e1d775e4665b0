/*
 * Calls H5PayStrategy.doStaticPreInit by reflection, which registers the payment WebView helper
 * with PayWebViewHelper.
 */
package com.netease.ntunisdk.paylib.strategy;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class PreInitRegistryImpl {
    
    public static void preInitAll(Context context) {
        try {
            Method method = H5PayStrategy.class.getDeclaredMethod("doStaticPreInit", Context.class);
            // The static check guards the null-receiver invoke, which needs a static method.
            if (Modifier.isStatic(method.getModifiers())) {
                method.invoke(null, context);
            }
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            Log.w("PreInitRegistry", "preInit failed for H5", e);
        }
    }
}
