package com.netease.mpay.intent;

/**
 * What a page sends back to the page that started it.
 */
public abstract class ActivityResultData {
}
