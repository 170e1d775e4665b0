/*
 * Builds one job's options from its JSON, with a default for every missing key, and answers the
 * type and validity questions that later checks ask. newInstance reads each key once, and flag
 * turns loose boolean forms into a real boolean; ConfigModel3 and GlobalOptions use flag too. The
 * type and the downlist file are the only values judged here, and they are judged by setting
 * invalidInitType and dlListError rather than by throwing. fetchConfig links the job to its
 * ConfigModel3, which DownFile.url later reads to pick mirror hosts.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.task.ConfigTask3;
import com.dev.downloader.utils.LogUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * The options of one download job, read from its JSON. Flags may come as booleans, numbers or
 * the strings "true"/"false"; numbers may come as strings. Nothing here throws: check() in
 * GroupTask judges the values.
 */
public class BaseModel {
    public String projectid;
    public String downloadid;
    public String client;
    public String configurl;
    public String env;
    /**
     * priority and oversea are narrowed from JSON ints to short, with defaults 5 and 0.
     */
    public short priority;
    public short oversea;
    public int threadnum;
    public boolean wifionly;
    public boolean logopen;
    public boolean isrenew;
    public boolean pcdn;
    public long dnsTimeout;
    public String acceptEncodingType;
    public String decompressType;
    public boolean mergemode;
    public boolean mergefileblock;
    public long mergemax;
    public boolean rammode;
    public long ramlimit;
    public boolean appendmode;
    public int callbackFinishCount;
    public long callbackFinishInterval;
    public boolean callbackFinishFilter;
    /** Extra request headers ("http_header"). */
    public JSONObject headers;
    /** "downlist": a file holding a JSON array of downfile entries, of which [offset, count) are taken. */
    public String dltFilelist;
    public int dltCount;
    public int dltOffset;
    public long dltSize;
    public String dlListError;
    public boolean withBatch;
    public boolean invalidInitType;
    public ConfigModel3 config;
    private DownloadType type = DownloadType.None;

    public static BaseModel newInstance(JSONObject json) {
        BaseModel b = new BaseModel();
        b.projectid = json.optString("projectid");
        b.downloadid = json.optString("downloadid");
        b.client = json.optString("client", "default");
        b.configurl = json.optString("configurl");
        b.env = json.optString("env");
        b.priority = (short) json.optInt("priority", 5);
        b.oversea = (short) json.optInt("oversea", 0);
        // At least one thread: a "threadnum" of 0 or less becomes 1.
        b.threadnum = Math.max(1, json.optInt("threadnum", 3));
        b.wifionly = flag(json, "wifionly");
        b.logopen = flag(json, "logopen");
        b.isrenew = flag(json, "isrenew");
        b.pcdn = flag(json, "pcdn");
        b.dnsTimeout = json.optLong("dns_timeout", 10000);
        b.acceptEncodingType = json.optString("accept_encoding_type");
        b.decompressType = json.optString("decompress_type");
        b.mergemode = flag(json, "mergemode");
        b.mergefileblock = flag(json, "mergefileblock");
        // 4L << 20 is 4194304 bytes, that is 4 MiB.
        b.mergemax = json.optLong("mergemax", 4L << 20);
        b.rammode = flag(json, "rammode");
        // 32L << 20 is 33554432 bytes, the heap that RamLimitCount lets a RAM-mode job hold by
        // default.
        b.ramlimit = json.optLong("ramlimit", 32L << 20);
        b.appendmode = flag(json, "appendmode");
        b.callbackFinishCount = json.optInt("callback_finish_count", 0);
        b.callbackFinishInterval = json.optLong("callback_finish_interval", 0);
        b.callbackFinishFilter = flag(json, "callback_finish_filter");
        b.headers = json.optJSONObject("http_header");
        String type = json.optString("type");
        // An absent or empty "type" keeps None and is not flagged. A non-empty one is flagged when
        // it names no DownloadType constant, or when it names None itself.
        if (!TextUtils.isEmpty(type)) {
            try {
                b.type = DownloadType.valueOf(type);
            } catch (IllegalArgumentException e) {
                b.invalidInitType = true;
            }
            b.invalidInitType |= DownloadType.None == b.type;
        }
        // Only the list file is checked here: it must be named and must be a regular file. Its
        // entries are read later by DownFile.newInstances.
        JSONObject list = json.optJSONObject("downlist");
        if (list != null) {
            b.dltFilelist = list.optString("filelist");
            b.dltCount = list.optInt("count", 0);
            b.dltOffset = list.optInt("offset", 0);
            b.dltSize = list.optLong("size", 0);
            if (TextUtils.isEmpty(b.dltFilelist)) {
                b.dlListError = "invalid [filelist] in downlist";
            } else if (!new File(b.dltFilelist).isFile()) {
                b.dlListError = "[filelist] in downlist not found: " + b.dltFilelist;
            }
        }
        return b;
    }

    /**
     * A Boolean is taken as is. A Number counts by its int value, so 2 is true and 0.5 truncates
     * to 0 and is false. A String is true only when it is "true" in any case or exactly "1". A
     * missing key or any other type is false.
     */
    static boolean flag(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value instanceof String && ("true".equalsIgnoreCase((String) value) || "1".equals(value));
    }

    /** Fetches the project's remote config (blocking); the result is also kept in config. */
    public ConfigModel3 fetchConfig() {
        ConfigModel3 model = new ConfigModel3(projectid);
        new ConfigTask3(model, this).start();
        // Assigned only after the task's start call returns, replacing any earlier config of this
        // job.
        config = model;
        return model;
    }

    public DownloadType getType() {
        return type;
    }

    public boolean isListType() {
        return DownloadType.list == type;
    }

    public boolean isOtherType() {
        return DownloadType.other == type;
    }

    public boolean isAetValid() {
        // Accepts an empty value and the names "system", "gzip" and "identity"; anything else is
        // reported invalid.
        return TextUtils.isEmpty(acceptEncodingType) || "system".equals(acceptEncodingType)
                || "gzip".equals(acceptEncodingType) || "identity".equals(acceptEncodingType);
    }

    public boolean isDecompressTypeValid() {
        // Only an empty value or "zlib" is valid, so needDecompress is true exactly for the one
        // valid non-empty value.
        return TextUtils.isEmpty(decompressType) || needDecompress();
    }

    public boolean needDecompress() {
        return "zlib".equals(decompressType);
    }

    public void print() {
        // Logs all options on one line; the downlist part prints as path[offset,count).
        LogUtil.i("BaseModel", "projectid=" + projectid + " downloadid=" + downloadid + " client=" + client
                + " type=" + type + " priority=" + priority + " threadnum=" + threadnum + " oversea=" + oversea
                + " wifionly=" + wifionly + " isrenew=" + isrenew + " pcdn=" + pcdn + " rammode=" + rammode
                + " mergemode=" + mergemode + " mergefileblock=" + mergefileblock + " appendmode=" + appendmode
                + " decompress_type=" + decompressType + " accept_encoding_type=" + acceptEncodingType
                + " downlist=" + dltFilelist + "[" + dltOffset + "," + dltCount + ")");
    }
}
