/*
 * Turns a list of so entries, plus optional unity and addition md5 values, into one md5 hash and a
 * version tag that carries it. sortSoEntries validates and orders the list, and buildSoFixHash
 * wraps it and the optional parts into a JSON array whose text md5Hex hashes. buildSoVersionTag
 * then prefixes that hash with version numbers. Every md5 input goes through normalizeMd5, so case
 * and outer spaces do not change the hash.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoHashUtil {

    /**
     * Written into tags as the _v2_ part; the hash itself is computed without it.
     */
    public static final int SO_HASH_VERSION = 2;

    /**
     * Returns null when the list fails sortSoEntries, when a given unity or addition lacks its
     * non-blank string md5 field, or when anything throws. A null unity or addition is simply left
     * out, so adding one changes the hash.
     */
    public static String buildSoFixHash(JSONArray soList, JSONObject unity, JSONObject addition) {
        try {
            JSONArray normalizedSoList = sortSoEntries(soList);
            if (normalizedSoList == null) {
                return null;
            }
            JSONArray signature = new JSONArray();
            // The section order is fixed as so, unity, addition, e.g.
            // [["so",[["liba.so","ab12","cd34"]]],["unity","ef56"]].
            signature.put(new JSONArray().put("so").put(normalizedSoList));

            if (unity != null) {
                String unityMd5 = normalizeMd5(optStringValue(unity, UnifixConfigKeys.MD5_KEY));
                if (unityMd5 == null) {
                    return null;
                }
                signature.put(new JSONArray().put("unity").put(unityMd5));
            }

            if (addition != null) {
                String additionZipMd5 = normalizeMd5(optStringValue(addition, "zip_md5"));
                if (additionZipMd5 == null) {
                    return null;
                }
                signature.put(new JSONArray().put("addition").put(additionZipMd5));
            }

            return md5Hex(signature.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: (100, 20, 12345, " AB12 ") gives so_ver_100_20_12345_v2_ab12.
     */
    public static String buildSoVersionTag(int apkVersionCode, int engineVersionCode, int timestamp, String soFixHash) {
        String normalizedHash = normalizeMd5(soFixHash);
        if (normalizedHash == null) {
            return null;
        }
        // The tag carries the hash format version.
        return "so_ver_" + apkVersionCode + "_" + engineVersionCode + "_" + timestamp
            + "_v" + SO_HASH_VERSION + "_" + normalizedHash;
    }

    public static String md5Hex(String content) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        byte[] digest = messageDigest.digest(content.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(32);
        for (byte value : digest) {
            // Masking after the shift undoes sign extension, so byte -1 becomes ff; the output is
            // always 32 lowercase hex characters.
            builder.append(Character.forDigit((value >>> 4) & 0x0f, 16));
            builder.append(Character.forDigit(value & 0x0f, 16));
        }
        return builder.toString();
    }

    /**
     * There is no length or hex check: " AB12 " becomes ab12, and an all-space string becomes
     * null.
     */
    public static String normalizeMd5(String md5) {
        if (md5 == null) {
            return null;
        }
        md5 = md5.trim();
        if (md5.isEmpty()) {
            return null;
        }
        return md5.toLowerCase(Locale.ROOT);
    }

    /**
     * A number or boolean stored under key yields null instead of being converted.
     */
    public static String optStringValue(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Rows are [name, md5, zip_md5] in String.compareTo order of the untrimmed name. Null also
     * results from a non-object item or from a missing, non-string or blank field.
     */
    public static JSONArray sortSoEntries(JSONArray soList) throws JSONException {
        if (soList == null) {
            return null;
        }
        if (soList.length() == 0) {
            return null;
        }
        // Sorted by so name; any repeated name rejects the whole list.
        TreeMap<String, String[]> normalized = new TreeMap<>();
        for (int index = 0; index < soList.length(); index++) {
            JSONObject item = soList.optJSONObject(index);
            if (item == null) {
                return null;
            }
            Object nameValue = item.opt("name");
            Object md5Value = item.opt(UnifixConfigKeys.MD5_KEY);
            Object zipMd5Value = item.opt("zip_md5");
            if (!(nameValue instanceof String) || !(md5Value instanceof String) || !(zipMd5Value instanceof String)) {
                return null;
            }
            String name = (String) nameValue;
            String md5 = normalizeMd5((String) md5Value);
            String zipMd5 = normalizeMd5((String) zipMd5Value);
            if (name.trim().isEmpty() || md5 == null || zipMd5 == null) {
                return null;
            }
            String[] previous = normalized.put(name, new String[]{md5, zipMd5});
            if (previous != null) {
                return null;
            }
        }

        JSONArray sorted = new JSONArray();
        for (Map.Entry<String, String[]> entry : normalized.entrySet()) {
            sorted.put(new JSONArray()
                .put(entry.getKey())
                .put(entry.getValue()[0])
                .put(entry.getValue()[1]));
        }
        return sorted;
    }
}
