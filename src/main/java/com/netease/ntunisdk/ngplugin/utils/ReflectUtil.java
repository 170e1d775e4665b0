/*
 * Invokes a method declared directly on clazz, found by name and parameter types; lookup and
 * invocation errors go to the caller.
 */
package com.netease.ntunisdk.ngplugin.utils;

import java.lang.reflect.Method;

/**
 * Calls a method that is not public API.
 */
public final class ReflectUtil {
    public static Object invokeMethod(Class<?> clazz, Object target, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = clazz.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
