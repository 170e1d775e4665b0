/*
 * Checks PluginManagerProxy.passes on one skin package. The package is accepted against
 * SkinCheckInfo version 2 when it has versionCode 2 and its certificate's MD5, written as 32
 * lowercase hex digits, is listed. It is refused when the listed digest does not match. It is also
 * refused once its versionCode drops to 1.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerProxyTest {
    @Test
    public void aSkinMustBeRecentAndSignedWithAListedCertificate() throws Exception {
        byte[] certificate = {1, 2, 3};
        // %032x pads the digest to 32 hex digits, keeping the leading zeros BigInteger would
        // otherwise drop. Signum 1 keeps the value positive.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(certificate)));
        PackageInfo skin = new PackageInfo();
        skin.versionCode = 2;
        skin.signatures = new Signature[]{new Signature(certificate)};

        assertTrue(PluginManagerProxy.passes(skin, new SkinCheckInfo(2L, "1.7.1", new String[]{md5}, true)));
        assertFalse(PluginManagerProxy.passes(skin, new SkinCheckInfo(2L, "1.7.1", new String[]{"00"}, true)));
        skin.versionCode = 1;
        assertFalse(PluginManagerProxy.passes(skin, new SkinCheckInfo(2L, "1.7.1", new String[]{md5}, true)));
    }
}
