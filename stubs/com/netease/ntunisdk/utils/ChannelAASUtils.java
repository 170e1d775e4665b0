/*
 * Stand-in for the host framework's anti-addiction helper (not part of this project).
 * shouldClientEnter / shouldCheckEnter: the client reports enter and checks real names itself when
 * the host has an anti-addiction server (host prop UNISDK_JF_GAS3_URL). addJFGasSign signs a
 * request: it puts the headers X-JF-Stream ("streamId/subStreamId") and X-JF-Sign (hex
 * HMAC-SHA256 of "streamId\nsubStreamId\ntext" with the key); the server stand-in checks them.
 */
package com.netease.ntunisdk.utils;

import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChannelAASUtils {
    public static boolean shouldClientEnter() {
        return SdkMgr.getInst() != null && !TextUtils.isEmpty(SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL"));
    }

    public static boolean shouldCheckEnter() {
        return shouldClientEnter();
    }

    public static void addJFGasSign(Map<String, String> params, String key, String streamId, String subStreamId,
                                    String text) throws Exception {
        params.put("X-JF-Stream", streamId + "/" + subStreamId);
        params.put("X-JF-Sign", sign(key, streamId + "\n" + subStreamId + "\n" + (text == null ? "" : text)));
    }

    /** HMAC-SHA256 in lower-case hex; an empty key throws IllegalArgumentException. */
    public static String sign(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Alternating key, value; a trailing key without a value is dropped. */
    public static Map<String, Object> stringArgs2Map(String... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
