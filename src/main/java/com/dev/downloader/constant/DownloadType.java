/*
 * Four plain constants with no fields or behaviour of their own.
 */
package com.dev.downloader.constant;

/**
 * The job's "type": patch (files kept once complete), list (files fetched again each time) or
 * other. None when the job names no type.
 */
public enum DownloadType {
    None, patch, list, other
}
