/*
 * Runs strategy pre-initialisation through PreInitRegistryImpl, found by name at runtime. If that
 * class is absent, the call is skipped rather than failing.
 */
package com.netease.ntunisdk.paylib.strategy;

import android.content.Context;

import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.lang.reflect.Method;

public class PreInitRegistry {
    
    private static final String IMPL_CLASS = "com.netease.ntunisdk.paylib.strategy.PreInitRegistryImpl";
    
    public static void preInitAll(Context context) {
        try {
            Class<?> implClass = Class.forName(IMPL_CLASS);
            Method method = implClass.getMethod("preInitAll", Context.class);
            // A null receiver works because preInitAll is static. Exceptions thrown inside it
            // arrive wrapped and are logged by the generic catch.
            method.invoke(null, context);
        } catch (ClassNotFoundException e) {
            LogHelper.w("PreInitRegistry: impl class not found, skip");
        } catch (Exception e) {
            LogHelper.e("PreInitRegistry: preInitAll failed", e);
        }
    }
}
