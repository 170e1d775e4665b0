/*
 * Converts the SDK's language codes into Locale objects and checks whether a context's primary
 * locale is Arabic. languageMap normalizes a raw code, or returns null when no language should be
 * forced. createLocal turns the normalized code into a Locale, and isAr reads the first locale of
 * a resource configuration.
 */
package com.netease.ntunisdk.douyinshare;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtil {
    public static Locale createLocal(String languageSdk) {
        // A null code throws NullPointerException here, so callers must pass a non-null value.
        // Matching ignores case, so "zh_tw" also yields TRADITIONAL_CHINESE.
        if (languageSdk.equalsIgnoreCase("zh-Hans") || languageSdk.equalsIgnoreCase("ZH_CN")) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (languageSdk.equalsIgnoreCase("zh-Hant") ||
                languageSdk.equalsIgnoreCase("ZH_HK") ||
                languageSdk.equalsIgnoreCase("ZH_TW")) {
            return Locale.TRADITIONAL_CHINESE;
        } else {
            // Any other code becomes the whole language part, so something like "en_US" is not
            // split into a language and a region.
            return new Locale(languageSdk);
        }

    }

    public static String languageMap(String language_code) {
        // null, empty or "AUTO" return null, meaning no override. "id" becomes "in", the older
        // code Locale uses for Indonesian.
        if(!TextUtils.isEmpty(language_code) && !"AUTO".equalsIgnoreCase(language_code)) {
            if("id".equalsIgnoreCase(language_code)) {
                return "in";
            } else if("ES_EUR".equalsIgnoreCase(language_code)) {
                return "ES";
            } else if("PT_EUR".equalsIgnoreCase(language_code)) {
                return "PT";
            }
            return language_code;
        }
        return null;
    }

    public static boolean isAr(Context ctx) {
        if(ctx == null) {
            return false;
        } else if(Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = ctx.getResources().getConfiguration().getLocales();
            if(localeList.size() > 0) {
                Locale locale = localeList.get(0);
                return "ar".equalsIgnoreCase(locale.getLanguage());
            } else {
                return false;
            }
        } else {
            return "ar".equalsIgnoreCase(ctx.getResources().getConfiguration().locale.getLanguage());
        }
    }
}
