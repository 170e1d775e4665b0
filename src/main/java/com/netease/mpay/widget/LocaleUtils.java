/*
 * Tells whether the configured locale's language is Chinese; any region, e.g. zh_CN or zh_TW,
 * counts.
 */
package com.netease.mpay.widget;

import android.content.Context;

import java.util.Locale;

public abstract class LocaleUtils {
    public static boolean isChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null && "zh".equals(locale.getLanguage());
    }
}
