/*
 * Stand-in for the plug-in host framework (not part of this project): the host's deep-link screen.
 * The link that opens it (the intent's data, e.g. from WeChat's message) goes to the game as the
 * callback "deepLink", and the screen finishes.
 */
package com.netease.ntunisdk.base.deeplink;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.netease.ntunisdk.base.SdkMgr;

public class UniDeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        if (link != null) {
            SdkMgr.callGame("deepLink", link.toString());
        }
        finish();
    }
}
