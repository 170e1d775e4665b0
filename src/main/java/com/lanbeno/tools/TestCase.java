/*
 * Runs the ZipPrint command line on one fixed local APK path with verbose listing turned on.
 */
package com.lanbeno.tools;

public class TestCase {

    public static void main(String[] args) {
        String[] strArr = {
                "-i", "F:\\Downloads\\com.tencent.tmgp.dwrg-2025.1119.1452-253231452-1764300328.apk",
                "-v"
        };

        ZipPrint.main(strArr);
    }

}
