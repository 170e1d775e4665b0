/*
 * Holds the callback that picks a colour for tagged text content.
 */
package com.netease.mpay.aas.widget;

/**
 * Colours of tagged text.
 */
public abstract class NtSdkTagParser {
    public interface ColorReplacer {
        /** The colour for the tagged content; null keeps its own. */
        Integer replace2Color(String content);
    }
}
