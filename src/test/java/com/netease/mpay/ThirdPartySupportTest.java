/*
 * Checks which pay channels and login types the SDK reports as available, and how support for a
 * login type combines a config value, an installed callback activity and static support or
 * override flags. Those flags live in ThirdPartySupport as static state, so tearDown resets the
 * two this test sets.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartySupportTest {
    @After
    public void tearDown() {
        // Resets the static flags set below; otherwise a later test could see type 24 overridden
        // and type 9 supported.
        ThirdPartySupport.setOverrideFlag(24, false);
        ThirdPartySupport.setSupportFlag(9, false);
    }

    @Test
    public void payChannelsFollowThePaySdksOnTheClassPath() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PayChannels.isChannelAvailable(context, "alipay"));
        assertTrue(PayChannels.isChannelAvailable(context, "bankcard"));
        assertFalse(PayChannels.isChannelAvailable(context, "yunshanfu"));
        assertFalse(PayChannels.isChannelAvailable(context, "douyinpay"));
        assertFalse(PayChannels.isChannelAvailable(context, "tiktokpay_v2"));
        assertTrue(PayChannels.isChannelAvailable(context, "weixinpay"));
        // A null channel name is reported as unavailable rather than throwing.
        assertFalse(PayChannels.isChannelAvailable(context, null));
        assertTrue(PayChannels.isDirectChannel("epay"));
        // A known channel maps to its target activity, while an unknown one yields null.
        assertEquals(ScanCodeLauncher.ActivityTarget.EcardDepositActivity, PayChannels.getChannelActivity("ecard", true));
        assertNull(PayChannels.getChannelActivity("bitcoin", false));
        // Only checks that registration completes without throwing.
        ThirdPartySupport.AlipaySupport.registerApp(context, "2021000000000000");
    }

    @Test
    public void loginTypesNeedTheirAppSdkAndConfig() {
        Context context = RuntimeEnvironment.getApplication();
        // Type 24 is unsupported by default; the override flag alone turns it on, with no config
        // or activity.
        assertFalse(ThirdPartySupport.isLoginSupported(context, 24));
        ThirdPartySupport.setOverrideFlag(24, true);
        assertTrue(ThirdPartySupport.isLoginSupported(context, 24));

        // Type 9 needs a config value, the WXEntryActivity under the app's package and the support
        // flag together; each assertion shows the earlier steps alone are not enough.
        ThirdPartySupport.setConfigValue(9, "wx0123");
        assertFalse(ThirdPartySupport.isLoginSupported(context, 9));
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity(context, ".wxapi.WXEntryActivity"));
        assertFalse(ThirdPartySupport.isLoginSupported(context, 9));
        ThirdPartySupport.setSupportFlag(9, true);
        assertTrue(ThirdPartySupport.isLoginSupported(context, 9));

        // An empty config value counts as absent.
        ThirdPartySupport.setConfigValue(10, "");
        assertFalse(ThirdPartySupport.isLoginSupported(context, 10));
    }

    /**
     * Builds an activity entry in the app's own package with the given suffix, so the package
     * manager lists it like a declared callback activity.
     */
    private static ActivityInfo activity(Context context, String suffix) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = context.getPackageName();
        info.name = context.getPackageName() + suffix;
        return info;
    }
}
