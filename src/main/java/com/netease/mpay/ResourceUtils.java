/*
 * Returns a string resource by delegating to ThemeManager.getString, which reads it from the given
 * context.
 */
package com.netease.mpay;

import android.content.Context;

/**
 * The module's texts, read through the page's resources (which a skin may replace).
 */
public abstract class ResourceUtils {
    public static String getString(Context context, int stringRes) {
        return ThemeManager.getString(context, stringRes);
    }
}
