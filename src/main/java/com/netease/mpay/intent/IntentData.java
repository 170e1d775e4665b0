package com.netease.mpay.intent;

/**
 * What a page's intent carries, read by the page's presenter.
 */
public abstract class IntentData {
}
