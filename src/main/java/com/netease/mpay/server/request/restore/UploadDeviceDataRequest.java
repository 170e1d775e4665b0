/*
 * Uploads the device's login restore data: the data is serialized to JSON, encrypted with the
 * device's AES key, encoded to a string and sent alongside the device identifiers.
 */
package com.netease.mpay.server.request.restore;

import android.content.Context;

import com.netease.mpay.login.restore.ExLoginData;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;

import java.util.ArrayList;

public class UploadDeviceDataRequest extends ApiRequest2 {

    private final DeviceInfo deviceInfo;
    private final ExLoginData restoreData;

    public UploadDeviceDataRequest(DeviceInfo deviceInfo, ExLoginData restoreData) {
        super(1, "/api/devices/data/upload");
        this.deviceInfo = deviceInfo;
        this.restoreData = restoreData;
    }

    @Override
    public ArrayList getParams(Context c) {
        final ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceInfo.deviceId));
        arrayList.add(new NameValuePair("ext_ci", deviceInfo.extCi));
        arrayList.add(new NameValuePair("ci_code", deviceInfo.ciCode));
        // The JSON text becomes bytes in the platform default charset, and
        // RecoverDeviceDataRequest reverses these steps; a null restoreData would throw here while
        // the parameters are built.
        final String data = ByteStringConverter.encode(AesCipher.encrypt(restoreData.toJson().toString().getBytes(), deviceInfo.aesKey));
        arrayList.add(new NameValuePair("data", data));
        return arrayList;
    }
}
