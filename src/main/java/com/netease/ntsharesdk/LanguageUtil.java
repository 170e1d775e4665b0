/*
 * Converts language codes from the SDK into Android locales and detects an Arabic device locale;
 * languageMap normalizes a raw code first, and createLocal turns that result into a Locale.
 */
package com.netease.ntsharesdk;

import android.content.Context;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtil {
    static public Locale createLocal(String lan){
        Locale locale;
        // Chinese variants map to fixed simplified or traditional locales, ignoring case.
        if("zh-Hans".equalsIgnoreCase(lan) ||
                "ZH_CN".equalsIgnoreCase(lan)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if("zh-Hant".equalsIgnoreCase(lan) ||
                "ZH_HK".equalsIgnoreCase(lan) ||
                "ZH_TW".equalsIgnoreCase(lan)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else {
            // Any other code is taken as a plain language code; a null lan throws here, so callers
            // pass a non-null result from languageMap.
            locale = new Locale(lan);
        }

        return  locale;
    }


    static public String languageMap(String lan){
        String srcLan = null;
        if (!TextUtils.isEmpty(lan)) {
            // Null means no override, the same result as an empty input.
            if ("AUTO".equalsIgnoreCase(lan)) {
                srcLan = null;
            } else if ("id".equalsIgnoreCase(lan)) {
                srcLan = "in";//印尼语
            } else if ("ES_EUR".equalsIgnoreCase(lan)) {
                srcLan = "ES";//西班牙语
            } else if ("PT_EUR".equalsIgnoreCase(lan)) {
                srcLan = "PT";//葡萄牙语
            } else { //其它语言
                srcLan = lan;
            }

        }
        return srcLan;
    }

    static public boolean isAr(Context context) {
        LocaleList list = context.getResources().getConfiguration().getLocales();
        if (list.size() > 0) {
            // Only the first, highest-priority locale is checked.
            if ("ar".equalsIgnoreCase(list.get(0).getLanguage())) {
                return true;
            }
        }
        return false;
    }
}
