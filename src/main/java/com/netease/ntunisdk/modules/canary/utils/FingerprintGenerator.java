/*
 * Builds a SHA-256 fingerprint from game, platform, package, channel, debug and version fields.
 * generate writes them as key=value lines in a fixed order and appends sub-channels sorted by key.
 * It then drops the trailing newline and hashes the UTF-8 text with sha256Hex. The result is
 * always 64 lowercase hex characters.
 */
package com.netease.ntunisdk.modules.canary.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 指纹生成工具类。
 * 必须保持字段拼接与排序规则不变，否则指纹值会变化。
 */
public class FingerprintGenerator {

    /**
     * 生成SDK指纹值（SHA-256）。
     */
    public static String generate(String gameId,
                                  String platform,
                                  String packageName,
                                  String appChannel,
                                  boolean isDebug,
                                  int cpSdkVersionCode,
                                  Map<String, String> subChannels) {
        StringBuilder source = new StringBuilder();
        // Null strings become empty, so a missing field still contributes its key= line and the
        // line layout stays the same.
        source.append("gameid=").append(nullToEmpty(gameId)).append("\n");
        source.append("platform=").append(nullToEmpty(platform)).append("\n");
        source.append("packagename=").append(nullToEmpty(packageName)).append("\n");
        source.append("appchannel=").append(nullToEmpty(appChannel)).append("\n");
        source.append("debug=").append(isDebug ? "1" : "0").append("\n");
        source.append("d_s=").append(cpSdkVersionCode).append("\n");
        if (subChannels != null && !subChannels.isEmpty()) {
            // TreeMap orders sub-channels by natural String key order, so equal maps give the same
            // fingerprint whatever their own iteration order; a null key throws here.
            Map<String, String> sorted = new TreeMap<>(subChannels);
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                source.append("channel:").append(entry.getKey()).append("=")
                        .append(nullToEmpty(entry.getValue())).append("\n");
            }
        }
        int len = source.length();

        // 去掉末尾的换行符
        if (len > 0 && source.charAt(len - 1) == '\n') {
            // For example, gameId g1, other strings null, debug false, version 5 and no
            // sub-channels hash the text
            // gameid=g1\nplatform=\npackagename=\nappchannel=\ndebug=0\nd_s=5.
            source.setLength(len - 1);
        }

        return sha256Hex(source.toString());
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte is split into its high and low nibble, and masking with 0xf drops sign
                // extension, so byte -1 becomes ff.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm on the Java platform, so this branch
            // is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
