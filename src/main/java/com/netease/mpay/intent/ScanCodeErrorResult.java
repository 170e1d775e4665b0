/*
 * Result that ends a scan-code page and carries only the message to show.
 */
package com.netease.mpay.intent;

/**
 * A page of the scan-code flow ended with an error to show.
 */
public class ScanCodeErrorResult extends ActivityResultData {
    public final String errorMessage;

    public ScanCodeErrorResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
