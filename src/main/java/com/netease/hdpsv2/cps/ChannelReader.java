/*
 * Prints the channel of the APK whose path is args[0]. It first calls ApkChannelTool.readChannel;
 * only when that returns null does it open the APK and check each entry directly under "assets/"
 * whose name ends in "_data". Each such entry is Base64-decoded if possible, or else used as raw
 * text, and searched for an "APP_CHANNEL" key. The first non-empty quoted value ends the search,
 * and IOExceptions are printed rather than thrown.
 */
package com.netease.hdpsv2.cps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelReader {

    public static void printAppChannel(String[] args) {
        if (args == null || 1 > args.length) {
            System.err.println("invalid params: pass your apk path");
            return;
        }
        String inputApk = args[0];

        File apkTarget = new File(inputApk);

        String appChannel = null;
        try {
            appChannel = ApkChannelTool.readChannel(apkTarget);
            if (appChannel == null) {
                ZipFile zipFile = new ZipFile(apkTarget);
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                ZipEntry zipEntry = null;
                while (enumeration.hasMoreElements()) {
                    zipEntry = enumeration.nextElement();
                    String fileName = zipEntry.getName();

                    if (!fileName.startsWith("assets") || !fileName.endsWith("_data")) continue;
                    // substring(7) drops "assets/", so only files with no further "/" (none in
                    // subfolders) are read.
                    if (-1 == fileName.substring(7).indexOf("/")) {
                        int fileSize = (int) zipEntry.getSize();
                        byte[] fileContent = new byte[fileSize];

                        InputStream is = zipFile.getInputStream(zipEntry);

                        // read may return fewer bytes than asked, so this loops, advancing offset
                        // and shrinking fileSize to the bytes still missing, until read returns 0
                        // or -1.
                        int offset = 0;
                        while (true) {
                            int len = is.read(fileContent, offset, fileSize);
                            if (len <= 0) {
                                break;
                            }
                            offset += len;
                            fileSize -= len;
                        }

                        String jsonContent = null;
                        try {
                            // Keeps the raw text as a fallback: if Base64 decoding throws, the
                            // catch leaves this value.
                            jsonContent = new String(fileContent);
                            Base64.Decoder decoder = Base64.getDecoder();
                            jsonContent = new String(decoder.decode(fileContent));
                        } catch (Exception e) {

                        }

                        final String appChannelKey = "\"APP_CHANNEL\"";
                        if (!jsonContent.contains(appChannelKey)) continue;

                        // Takes the first quoted string after the key's colon, so "APP_CHANNEL":
                        // "abc" gives abc.
                        String subStr1 = jsonContent.substring(jsonContent.indexOf(appChannelKey) + appChannelKey.length());

                        String subStr2 = subStr1.substring(subStr1.indexOf(":") + 1);
                        String subStr3 = subStr2.substring(subStr2.indexOf("\"") + 1);
                        appChannel = subStr3.substring(0, subStr3.indexOf("\""));
                        if (appChannel == null || appChannel.length() <= 0) {
                            is.close();
                            continue;
                        }
                        break;
                    }
                }

                zipFile.close();
            }
            System.out.println("app_channel: " + appChannel);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
