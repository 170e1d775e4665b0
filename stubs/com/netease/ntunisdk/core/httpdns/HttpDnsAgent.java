/*
 * Stand-in for the maker's HTTP DNS library (not part of this project). The real library asks an
 * HTTP DNS service for a host's address after the system resolver failed; this one resolves with
 * the JVM's resolver (which honours -Djdk.net.hosts.file). switchDnsMode turns the mode on for a
 * URL's host (or a caller's tag) when the host resolves; resolveDnsResult then gives the URL with
 * the address in place of the host.
 */
package com.netease.ntunisdk.core.httpdns;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.core.network.ResolveDnsResult;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsAgent {
    private static final String TAG = "HttpDnsAgent";
    private static final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private static final Set<String> switched = ConcurrentHashMap.newKeySet();
    private static volatile String jfGameId = "";

    public static void initHttpDns(Context context, String host) {
        initHttpDns(context == null ? "" : context.getPackageName(), host);
    }

    public static void initHttpDns(String tag, String appKey) {
        appKeys.put(tag == null ? "" : tag, appKey == null ? "" : appKey);
        Log.d(TAG, "initHttpDns tag=" + tag + " key=" + appKey);
    }

    public static void setJfGameId(String gameId) {
        jfGameId = gameId == null ? "" : gameId;
    }

    public static String getVersion() {
        return "1.0-standin";
    }

    /** Whether HTTP DNS is on for a tag, a host or a URL's host. */
    public static boolean isUsingHttpDns(String tagOrUrl) {
        if (tagOrUrl == null) {
            return false;
        }
        String host = tagOrUrl.contains("://") ? hostOf(tagOrUrl) : null;
        return switched.contains(tagOrUrl) || (host != null && switched.contains(host));
    }

    public static boolean switchDnsMode(Context context, String url) {
        return switchDnsMode("", url);
    }

    /** Turns HTTP DNS on for the URL's host and the tag; false when the host is an address already or does not resolve. */
    public static boolean switchDnsMode(String tag, String url) {
        String host = hostOf(url);
        if (TextUtils.isEmpty(host) || isAddress(host) || resolve(host) == null) {
            return false;
        }
        switched.add(host);
        if (!TextUtils.isEmpty(tag)) {
            switched.add(tag);
        }
        return true;
    }

    public static ResolveDnsResult resolveDnsResult(String url) {
        String host = hostOf(url);
        if (host == null || !switched.contains(host)) {
            return null;
        }
        String address = resolve(host);
        if (address == null) {
            return null;
        }
        int at = url.indexOf(host);
        return new ResolveDnsResult(url.substring(0, at) + address + url.substring(at + host.length()), host);
    }

    private static String hostOf(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    private static boolean isAddress(String host) {
        return host.matches("[0-9.]+") || host.contains(":");
    }

    private static String resolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            Log.w(TAG, "resolve " + host + " failed: " + e);
            return null;
        }
    }
}
