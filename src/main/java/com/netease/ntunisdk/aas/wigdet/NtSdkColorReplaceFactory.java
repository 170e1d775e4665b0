/*
 * Supplies color replacements for NtSdkTagParser; both methods ignore the context and return a new
 * NullColorReplacement.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.content.Context;

public class NtSdkColorReplaceFactory {
    public static NtSdkTagParser.OnColorReplacement replace2H21(Context context){
        return new NullColorReplacement();
    }

    public static NtSdkTagParser.OnColorReplacement replace2H22(Context context){

        return new NullColorReplacement();
    }
}
