/*
 * Holds a device's id, its URS device id and its key bytes. The constructor keeps the given array
 * itself, so later changes to that array show here.
 */
package com.netease.mpay.server.response;

public class UrsDeviceResponse {
    public String id;
    public String ursDeviceId;
    public byte[] ursDeviceKey;

    public UrsDeviceResponse(String id, String ursDeviceId, byte[] ursDeviceKey) {
        this.id = id;
        this.ursDeviceId = ursDeviceId;
        this.ursDeviceKey = ursDeviceKey;
    }
}
