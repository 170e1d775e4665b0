/*
 * Holds a project's download config in four sections and keeps the last loaded model per project
 * in a static map. copy parses JSON into new section objects and then swaps them in. append
 * publishes the model under its projectid for getInstance, and competeHostEntry places each host
 * at index 0 of its own mirror list. pickHost turns a mirror index into a host, and changeIndex
 * chooses the next untried mirror when a download switches hosts.
 */
package com.dev.downloader.model;

import com.dev.downloader.utils.Untitles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A project's download config (remote, cached or built in):
 * {"pcdn": {"enable", "buffer", "limit", "max_concurrency", "version_blacklist": []},
 *  "host_option": {"resolve_mode": 1 for HTTP DNS}, "host_resolve": {"host": ["mirror host", ...]},
 *  "report": {"enable", "url"}}.
 * Mirror index i of a host is entry i of its list; entry 0 is the host itself.
 */
public class ConfigModel3 {
    /**
     * Shared by all jobs; a later append for the same project replaces the earlier model.
     */
    private static final Map<String, ConfigModel3> LOADED = new ConcurrentHashMap<>();

    public final String projectid;
    public volatile boolean useDefault;
    public volatile boolean didStateCallback;
    public short oversea;
    public String md5;
    public String etagB64;
    public Pcdn pcdn = new Pcdn();
    public HostOption hostOption = new HostOption();
    public HostResolve hostResolve = new HostResolve();
    public Report report = new Report();

    public static class Pcdn {
        public boolean enable;
        /**
         * The default PCDN buffer is 2097152 bytes (2 MiB). It is kept when the section or its
         * "buffer" key is absent.
         */
        public long buffer = 2097152L;
        public long limit;
        public int maxConcurrency;
        public final List<String> versionBlacklist = new ArrayList<>();
    }

    public static class HostOption {
        public int resolveMode;
    }

    public static class HostResolve {
        /**
         * LinkedHashMap keeps the hosts in the order the JSON gave them.
         */
        public final Map<String, List<String>> map = new LinkedHashMap<>();
    }

    public static class Report {
        public boolean enable;
        public String url = "";
    }

    public ConfigModel3(String projectid) {
        this.projectid = projectid;
    }

    /** The config last loaded for the project, or null. */
    public static ConfigModel3 getInstance(String projectid) {
        return projectid == null ? null : LOADED.get(projectid);
    }

    /** Takes every section from the JSON; a missing section gets its defaults. */
    public void copy(JSONObject json) {
        // Each section is built separately and assigned only at the end, so no reader sees a
        // half-filled section. A section missing from the JSON comes back with fresh defaults
        // rather than keeping the old values.
        Pcdn p = new Pcdn();
        JSONObject o = json.optJSONObject("pcdn");
        if (o != null) {
            p.enable = BaseModel.flag(o, "enable");
            p.buffer = o.optLong("buffer", p.buffer);
            p.limit = o.optLong("limit", 0);
            p.maxConcurrency = o.optInt("max_concurrency", 0);
            JSONArray black = o.optJSONArray("version_blacklist");
            for (int i = 0; black != null && i < black.length(); i++) {
                p.versionBlacklist.add(black.optString(i));
            }
        }
        HostOption h = new HostOption();
        o = json.optJSONObject("host_option");
        if (o != null) {
            h.resolveMode = o.optInt("resolve_mode", 0);
        }
        HostResolve r = new HostResolve();
        o = json.optJSONObject("host_resolve");
        // A host whose value is not an array gets an empty list, so pickHost returns the host
        // itself for it.
        for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
            String host = it.next();
            JSONArray mirrors = o.optJSONArray(host);
            List<String> list = new ArrayList<>();
            for (int i = 0; mirrors != null && i < mirrors.length(); i++) {
                list.add(mirrors.optString(i));
            }
            r.map.put(host, list);
        }
        Report rep = new Report();
        o = json.optJSONObject("report");
        if (o != null) {
            rep.enable = BaseModel.flag(o, "enable");
            rep.url = o.optString("url");
        }
        pcdn = p;
        hostOption = h;
        hostResolve = r;
        report = rep;
    }

    /** Makes this the project's loaded config. */
    public void append() {
        if (projectid != null) {
            LOADED.put(projectid, this);
        }
    }

    /** Puts each host first in its own mirror list, so that index 0 is always the host itself. */
    public void competeHostEntry() {
        for (Map.Entry<String, List<String>> e : hostResolve.map.entrySet()) {
            List<String> list = e.getValue();
            // Removes the first copy of the host before inserting it at index 0. For "a.com", the
            // list ["b.com", "a.com"] becomes ["a.com", "b.com"], and repeated calls do not grow
            // the list.
            list.remove(e.getKey());
            list.add(0, e.getKey());
        }
    }

    /** The host to use for a mirror index; the host itself when it has no such mirror. */
    public String pickHost(String host, short mirrorIndex) {
        List<String> list = hostResolve.map.get(host);
        // Example: with "a.com" mapped to ["a.com", "b.com"], index 1 gives "b.com", while index
        // -1 or 5 gives "a.com".
        return list == null || mirrorIndex < 0 || mirrorIndex >= list.size() ? host : list.get(mirrorIndex);
    }

    /**
     * The next mirror of the URL's host after index that mirrorBit (bit i: mirror i tried) has not
     * tried; once all are tried, simply the next one. -1 when the host has no mirrors.
     */
    public short changeIndex(String url, short index, int mirrorBit) {
        List<String> list = hostResolve.map.get(Untitles.simpleGetHostFromUrl(url));
        // A list of one entry holds only the host itself, so there is nothing to switch to.
        if (list == null || list.size() < 2) {
            return -1;
        }
        int n = list.size();
        // A current index of -1 (the URL as given) starts the search as if from mirror 0.
        int from = Math.max(0, index);
        // Scans the next n indexes around the list. Example: with three entries, index 0 and
        // mirrorBit 0b011, index 1 is marked tried and index 2 is not, so 2 is returned. With
        // 0b111 the loop finds nothing and 1 is returned.
        for (int k = 1; k <= n; k++) {
            int j = (from + k) % n;
            if ((mirrorBit & (1 << j)) == 0) {
                return (short) j;
            }
        }
        return (short) ((from + 1) % n);
    }
}
