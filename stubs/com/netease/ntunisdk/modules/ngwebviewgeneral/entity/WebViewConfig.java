/*
 * Stand-in for the maker's general WebView module (ngwebviewgeneral, not part of this project):
 * the settings a UniWebView is made with.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.entity;

public class WebViewConfig {
    /** 1 portrait, 2 landscape. */
    public int orientation;
    public String scriptVersion;
    public String customJS;
    public String languageCode;
    public String additionalUserAgent;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setScriptVersion(String scriptVersion) {
        this.scriptVersion = scriptVersion;
    }

    public void setCustomJS(String customJS) {
        this.customJS = customJS;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setAdditionalUserAgent(String additionalUserAgent) {
        this.additionalUserAgent = additionalUserAgent;
    }
}
