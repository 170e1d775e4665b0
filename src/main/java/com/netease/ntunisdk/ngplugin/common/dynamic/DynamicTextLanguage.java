/*
 * Lists the supported dynamic-text languages; each carries the code that goes into a text key.
 */
package com.netease.ntunisdk.ngplugin.common.dynamic;

/**
 * The language of a plugin's dynamic texts.
 */
public enum DynamicTextLanguage {
    ZH_CN("zh_CN");

    public final String code;

    DynamicTextLanguage(String code) {
        this.code = code;
    }
}
