package com.netease.mpay.intent;

/**
 * The user left a page without finishing it.
 */
public class CancelResult extends ActivityResultData {
}
