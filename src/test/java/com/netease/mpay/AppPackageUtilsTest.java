/*
 * Checks AppPackageUtils against Robolectric's package manager. Before the package is installed,
 * the install check is false and the signature hash is null. Once a PackageInfo whose signing info
 * holds one certificate is installed, the check is true and the hash is the hex MD5 of that
 * certificate's bytes. The hash must match when given in upper case, but an empty string must not
 * match.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.netease.mpay.widget.ByteStringConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AppPackageUtilsTest {
    @Test
    public void installedAppsAndTheirSignatureHash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AppPackageUtils.isAlipayInstalled(context));
        assertNull(AppPackageUtils.getSignatureHash(context, "com.eg.android.AlipayGphone"));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.eg.android.AlipayGphone";
        byte[] cert = {1, 2, 3, 4};
        // Only signingInfo carries the certificate; the signatures field is left unset.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(cert)});
        shadowOf(context.getPackageManager()).installPackage(info);

        assertTrue(AppPackageUtils.isAlipayInstalled(context));
        // Expected hash: the MD5 of the raw certificate bytes {1, 2, 3, 4}, turned into hex by
        // ByteStringConverter.
        String md5 = ByteStringConverter.toHexString(MessageDigest.getInstance("MD5").digest(cert));
        assertEquals(md5, AppPackageUtils.getSignatureHash(context, "com.eg.android.AlipayGphone"));
        // Matching ignores letter case: the upper-cased hash still matches.
        assertTrue(AppPackageUtils.isSignatureMatch(context, "com.eg.android.AlipayGphone", md5.toUpperCase()));
        assertFalse(AppPackageUtils.isSignatureMatch(context, "com.eg.android.AlipayGphone", ""));
    }
}
