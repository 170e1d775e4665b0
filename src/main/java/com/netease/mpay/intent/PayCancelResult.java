package com.netease.mpay.intent;

/**
 * The user left a pay page without paying.
 */
public class PayCancelResult extends ActivityResultData {
}
