/*
 * Holds the reply's extra object as JSON text; AuthTask builds one only when that object is
 * present.
 */
package com.netease.mpay.storage.module;

/**
 * Extra data of an auth result (the reply's "extra" object, kept as text).
 */
public class ExtraInfo {
    public String json;

    public ExtraInfo(String json) {
        this.json = json;
    }
}
