package com.netease.mpay.intent;

/**
 * A pay page's end with the order paid.
 */
public class PayResult extends ActivityResultData {
}
