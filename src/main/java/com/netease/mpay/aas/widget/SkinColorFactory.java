/*
 * Builds a color replacer for the tag parser that ignores the content passed in. It returns the
 * theme's font color while a skin is applied, and null otherwise.
 */
package com.netease.mpay.aas.widget;

import android.content.Context;

import com.netease.mpay.R;
import com.netease.mpay.ThemeManager;

public abstract class SkinColorFactory {
    public static NtSdkTagParser.ColorReplacer createReplacer(final Context context) {
        return new NtSdkTagParser.ColorReplacer() {
            @Override
            public Integer replace2Color(String content) {
                if (ThemeManager.getInstance().getApplySkin()) {
                    return ThemeManager.getColor(R.color.netease_mpay__font_h22);
                }
                return null;
            }
        };
    }
}
