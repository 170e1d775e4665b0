/* Stand-in for the plug-in host framework (not part of this project): resource lookup by name. */
package com.netease.ntunisdk.base.utils;

import android.content.Context;

public class ResUtils {
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
