/*
 * Turns the font settings of a UniAutoConfig into a Typeface, preferring a file path over an asset
 * path. Each Typeface it creates is kept in a static map keyed by its path, so later calls for the
 * same path reuse it.
 */
package com.netease.autotext;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;

public class UniAutoCompleteTextTypeface {

    /**
     * Keyed by the raw path string and shared by every config for the life of the process.
     */
    private static HashMap<String, Typeface> sCachedTypefaces = new HashMap<>();

    /**
     * Returns null when both paths are empty or when creation throws; a path that failed is not
     * cached, so the next call tries it again.
     */
    static Typeface getTypeface(Context context, UniAutoConfig uniAutoConfig) {
        Typeface typeface = null;
        try {
            if (!TextUtils.isEmpty(uniAutoConfig.fontPath)) {
                typeface = sCachedTypefaces.get(uniAutoConfig.fontPath);
                if (typeface == null) {
                    typeface = Typeface.createFromFile(uniAutoConfig.fontPath);
                    sCachedTypefaces.put(uniAutoConfig.fontPath, typeface);
                }
            } else if (!TextUtils.isEmpty(uniAutoConfig.fontPathInAssets)) {
                typeface = sCachedTypefaces.get(uniAutoConfig.fontPathInAssets);
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), uniAutoConfig.fontPathInAssets);
                    sCachedTypefaces.put(uniAutoConfig.fontPathInAssets, typeface);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return typeface;
    }
}
