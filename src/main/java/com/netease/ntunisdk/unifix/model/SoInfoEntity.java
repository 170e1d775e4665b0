/*
 * Describes one file by name, size, hash and remote URL, with an optional zipped variant of the
 * size, hash and URL. The *4Download getters return the zip value when it is present and otherwise
 * fall back to the plain value. The class implements Serializable, and all of its fields are
 * Strings or longs.
 */
package com.netease.ntunisdk.unifix.model;

import android.text.TextUtils;

import java.io.Serializable;

public class SoInfoEntity implements Serializable {
    private String name;
    private long size;
    private String hash;
    private String remoteUrl;
    // for zip
    private String zipRemoteUrl;
    private long zipSize;
    private String zipHash;

    public String getHash() {
        return hash;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as having no zip hash, so in either case the plain
     * hash is returned.
     */
    public String getHash4Download() {
        if (TextUtils.isEmpty(zipHash)) {
            return hash;
        }
        return zipHash;
    }

    public String getName() {
        return name;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getRemoteUrl4Download() {
        if (TextUtils.isEmpty(zipRemoteUrl)) {
            return remoteUrl;
        }
        return zipRemoteUrl;
    }

    public long getSize() {
        return size;
    }

    /**
     * Uses 0, not emptiness, as the no-zip marker. With size 4096 and zipSize 0 it returns 4096;
     * with zipSize 1024 it returns 1024. Each *4Download getter checks only its own zip field, so
     * if the zip fields are set only partly, the download values come from both sources.
     */
    public long getSize4Download() {
        return zipSize == 0 ? size : zipSize;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setZipHash(String zipHash) {
        this.zipHash = zipHash;
    }

    public void setZipRemoteUrl(String zipRemoteUrl) {
        this.zipRemoteUrl = zipRemoteUrl;
    }

    public void setZipSize(long zipSize) {
        this.zipSize = zipSize;
    }

    /**
     * Leaves size at 0 and the hash, URL and zip fields null, so the *4Download getters return the
     * plain values (0 and null) until setters run.
     */
    public SoInfoEntity(String name) {
        this.name = name;
    }

    public SoInfoEntity(String name, long size, String hash, String remoteUrl) {
        this.name = name;
        this.size = size;
        this.hash = hash;
        this.remoteUrl = remoteUrl;
    }
}
