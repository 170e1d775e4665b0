/*
 * Decides whether a candidate version and content tag match a stored ignore rule, and stores rules
 * as version-2 JSON. fromJson and the constructor normalize input so that an unusable tag always
 * gives version 0. match then separates a definite same-content match from the case where the
 * candidate gives no tag.
 */
package com.netease.ntunisdk.unifix.util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 稳定内容号比对。v2 格式仅使用忽略版本号与忽略内容号。
 */
public final class IgnoreRule {
    public static final int FORMAT_VERSION = 2;

    public final String ignoreTag;
    public final int ignoreVersion;

    /**
     * Example: (5, " AbC ") becomes tag "abc" with version 5. (5, "  ") and (0, "abc") both become
     * a null tag with version 0, an empty rule that never matches.
     */
    public IgnoreRule(int ignoreVersion, String ignoreTag) {
        String normalizedTag = ignoreVersion > 0 ? normalizeTag(ignoreTag) : null;
        this.ignoreTag = normalizedTag;
        this.ignoreVersion = normalizedTag == null ? 0 : ignoreVersion;
    }

    public static IgnoreRule fromJson(JSONObject json) {
        // JSON without format_version 2 gives an empty rule. A non-string ignore_tag is treated as
        // missing.
        if (json.optInt("format_version", 0) != FORMAT_VERSION) {
            // 非 v2 格式的 ignore_ver/ignore_tag 不参与匹配
            return new IgnoreRule(0, null);
        }
        Object rawTag = json.opt("ignore_tag");
        return new IgnoreRule(
                json.optInt("ignore_ver", 0),
                rawTag instanceof String ? (String) rawTag : null);
    }

    public static String normalizeTag(String tag) {
        if (tag == null) {
            return null;
        }
        String normalized = tag.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null when the rule is empty or the versions differ. It returns CANDIDATE_TAG_UNKNOWN
     * when the candidate tag is blank, and SAME_CONTENT when the normalized tags are equal.
     * Example: rule (5, "abc") with candidate (5, " ABC ") gives SAME_CONTENT.
     */
    public MatchResult match(int candidateVersion, String candidateTag) {
        if (ignoreVersion <= 0 || ignoreVersion != candidateVersion) {
            return null;
        }
        String normalizedCandidate = normalizeTag(candidateTag);
        if (normalizedCandidate == null) {
            return MatchResult.CANDIDATE_TAG_UNKNOWN;
        }
        return ignoreTag.equals(normalizedCandidate) ? MatchResult.SAME_CONTENT : null;
    }

    public boolean matches(int candidateVersion, String candidateTag) {
        return match(candidateVersion, candidateTag) != null;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("format_version", FORMAT_VERSION);
        json.put("ignore_ver", ignoreVersion);
        // The tag is written only for a non-empty rule, which fromJson reads back as the same
        // empty rule.
        if (ignoreVersion > 0) {
            json.put("ignore_tag", ignoreTag);
        }
        return json;
    }

    public enum MatchResult {
        SAME_CONTENT("SO content unchanged"),
        CANDIDATE_TAG_UNKNOWN("response so_list incomplete, cannot prove change");

        public final String description;

        MatchResult(String description) {
            this.description = description;
        }
    }
}
