/*
 * Hashes strings two ways: as an MD5 hex string and as a seed-0 xxHash32 int, both over the bytes
 * of the platform default charset.
 */
package com.dev.downloader.utils;

import com.dev.downloader.hash.XxHash32Orbit;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HashUtil {
    public static String calculateMd5(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            byte[] digest = messageDigest.digest();
            // The digest is read as a positive number, so leading zero bytes are dropped and a
            // digest starting with a zero byte gives fewer than 32 hex chars. Any failure returns
            // "".
            BigInteger bigInt = new BigInteger(1, digest);

            return bigInt.toString(16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static int calculateXxhash32(String str) {
        XxHash32Orbit hashOrbit32 = new XxHash32Orbit(0);
        int ret = 0;

        // A null string hashes the same as the empty string.
        if (str == null) {
            str = "";
        }
        byte[] data = str.getBytes();
        hashOrbit32.update(data, 0, data.length);
        ret = hashOrbit32.getIntResult();
        return ret;
    }

}
