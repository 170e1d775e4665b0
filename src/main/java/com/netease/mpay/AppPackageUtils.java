/*
 * Answers questions about other apps on the device: whether a package is installed, whether an
 * activity handles a given custom URL scheme, and which MD5 hashes its signing certificates have.
 * The signature path runs getSignatureHashes, then getSignatureHashesWithAlgorithm,
 * getPackageSignatures and digest, each turning its null or blank input into an empty result. The
 * class keeps no state, so its methods can be called in any order.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mostone.open.sdk.MConfigure;
import com.netease.mpay.widget.ByteStringConverter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class AppPackageUtils {
    public static boolean isAlipayInstalled(Context someContext) {
        return isPackageInstalledCheck(someContext, "com.eg.android.AlipayGphone");
    }

    public static boolean isNeteaseGlInstalled(Context someContext) {
        return isPackageInstalledCheck(someContext, "com.netease.gl");
    }

    public static boolean isGodlikeLiteInstalled(Context someContext) {
        return isPackageInstalledCheck(someContext, "com.netease.godlikelite");
    }

    public static boolean isPackageInstalled(Context someContext, String packageName) {
        return isPackageInstalledCheck(someContext, packageName);
    }

    /**
     * Short-circuits, so the second package lookup runs only when the first app is missing.
     */
    public static boolean isAnyNeteaseAppInstalled(Context someContext) {
        return isNeteaseGlInstalled(someContext) || isGodlikeLiteInstalled(someContext);
    }

    public static boolean isQqInstalled(Context someContext) {
        return isPackageInstalledCheck(someContext, "com.tencent.mobileqq");
    }

    private static boolean isQqLiteInstalled(Context someContext) {
        return isPackageInstalledCheck(someContext, "com.tencent.qqlite");
    }

    /**
     * True if either of the two package names is present; the second name is checked only through
     * this method.
     */
    public static boolean isAnyQqInstalled(Context someContext) {
        return isQqInstalled(someContext) || isQqLiteInstalled(someContext);
    }

    public static boolean isNtesGlAuthAvailable(Context context) {
        Intent intent;
        if (context == null) {
            return false;
        }
        intent = new Intent("android.intent.action.VIEW");
        intent.setData(new Uri.Builder().scheme("ntesglauth").authority("login").build());
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, so a handler
        // that lacks it makes this false.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean isWeChatInstalled(Context someContext) {
        return isPackageInstalledCheck(someContext, "com.tencent.mm");
    }

    public static boolean isYixinInstalled(Context someContext) {
        return isPackageInstalledCheck(someContext, "im.yixin");
    }


    public static boolean isMoAppInstalled() {
        try {
            // Any Throwable, including a missing class at runtime, is logged and read as not
            // installed, so callers never see an exception.
            return MConfigure.isMOAppInstalled();
        } catch (Throwable t){
            Logger2.logError(t);
            return false;
        }
    }


    public static boolean isSignatureMatch(final Context context, final String packageName, final String signature) {
        // A null or empty expected value is rejected before any package lookup happens.
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        // The comparison ignores case, so an expected "AB12" matches a computed "ab12"; one
        // matching signer out of several is enough.
        for (String pkgSignature : (List<String>) getSignatureHashes(context, packageName))
            if (signature.equalsIgnoreCase(pkgSignature)) {
                return true;
            }
        return false;
    }

    public static List getSignatureHashes(Context context, String packageName) {
        return getSignatureHashesWithAlgorithm(context, packageName, "MD5");
    }

    public static boolean isNtesGlAuthLoginAvailable(Context context) {
        Intent intent;
        if (context == null) {
            return false;
        }
        intent = new Intent("android.intent.action.VIEW");
        // Same check as isNtesGlAuthAvailable, but for a different scheme and host.
        intent.setData(new Uri.Builder().scheme("neteaseglauthlogin").authority("applinks").build());
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }


    public static boolean isPackageInstalledCheck(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // Flags 0 asks for no extra package data; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    public static String getSignatureHash(Context context, String packageName) {
        if (context == null || isBlank(packageName)) return null;
        final List<String> hashes = getSignatureHashes(context, packageName);
        // Returns only the first hash, so for a package with several signers the others are
        // dropped; an empty list gives null.
        return hashes.isEmpty() ? null : hashes.get(0);
    }

    public static Signature[] getPackageSignatures(Context context, String packageName) {
        if (isBlank(packageName)) {
            return null;
        }
        try {
            final PackageManager packageManager = context.getPackageManager();
            // From API 28 signing data comes from SigningInfo, while older releases use the
            // signatures field requested with GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo == null) return null;
                final SigningInfo signingInfo = packageInfo.signingInfo;
                // With several signers the current APK signers are returned; with one, the signing
                // history, which can include earlier rotated certificates.
                return signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null) return null;
                return packageInfo.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.logError(e);
            return null;
        }
    }

    private static List getSignatureHashesWithAlgorithm(Context context, String packageName, String algorithm) {
        final List<String> signatureHashes = new ArrayList<>();
        // Every early exit returns the empty list rather than null, so the loop in
        // isSignatureMatch can always iterate.
        if (isBlank(packageName)) return signatureHashes;
        final Signature[] signatures = getPackageSignatures(context, packageName);
        if (signatures == null) return signatureHashes;
        for (Signature s : signatures) {
            // Each certificate's encoded bytes are hashed, then turned into a hex string by
            // ByteStringConverter.
            final String sigHash = ByteStringConverter.toHexString(digest(s.toByteArray(), algorithm));
            // Empty hex strings are skipped so the list holds only usable hashes.
            if (!TextUtils.isEmpty(sigHash)) {
                signatureHashes.add(sigHash);
            }
        }
        return signatureHashes;
    }

    public static boolean isBlank(final String s) {
        if (s == null) {
            return true;
        }
        final int strLen = s.length();
        // A string is blank when it is null, empty, or made only of whitespace: "  " gives true,
        // while " a" stops at 'a' and gives false.
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;

    }

    public static byte[] digest(byte[] data, String algorithm) {
        // Null or empty input gives null without asking for a digest.
        if (data == null || data.length == 0) return null;
        try {
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger2.logError(e);
        }
        return null;
    }

}
