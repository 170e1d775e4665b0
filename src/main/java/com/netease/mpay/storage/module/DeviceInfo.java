/*
 * Device identity read from device storage; tasks send deviceId with their requests, and AuthTask
 * also sends key, encoded, as device_key.
 */
package com.netease.mpay.storage.module;

/**
 * This device as the server knows it: its id, the key that signs device requests, the key that
 * encrypts the device's data, and its identity codes.
 */
public class DeviceInfo {
    public String deviceId;
    public byte[] key;
    public byte[] aesKey;
    public String extCi;
    public String ciCode;
}
