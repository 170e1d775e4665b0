/*
 * Holds the settings for one dialog as public, mutable fields. The one-argument constructor marks
 * the result as a success, while the two-argument form stores an auth code and marks it as a
 * failure.
 */
package com.netease.mpay.aas.widget;

public class DialogParams {

    public String authCode;
    public boolean success;
    public String message;
    public String content;
    public String confirmText;
    public String cancelText;
    public boolean showCloseButton;
    public String iconUrl;
    public String title;
    public boolean cancelable;

    public DialogParams(String message) {
        this.message = message;
        this.success = true;
    }

    public DialogParams(String message, String authCode) {
        this.message = message;
        this.authCode = authCode;
        this.success = false;
    }
}
