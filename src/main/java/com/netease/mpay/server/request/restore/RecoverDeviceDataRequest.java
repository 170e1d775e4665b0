/*
 * Fetches the data stored on the server for this device, identified by device id, ext_ci and
 * ci_code, and turns it into login restore data. The reply's data string is decoded to bytes by
 * ByteStringConverter, decrypted with the device's AES key by AesCipher and parsed by
 * RestoreDataParser. These steps reverse the encrypt-then-encode path that UploadDeviceDataRequest
 * uses.
 */
package com.netease.mpay.server.request.restore;

import android.content.Context;

import com.netease.mpay.login.restore.ExLoginData;
import com.netease.mpay.login.restore.RestoreDataParser;
import com.netease.mpay.net.internal.fetchurl.FetchUrlConfig;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.restore.RestoreResponse;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverDeviceDataRequest extends ApiRequest2 {

    /**
     * One DeviceInfo supplies both the identifying parameters and the decryption key, so its key
     * has to match the one the data was encrypted with.
     */
    private final DeviceInfo deviceInfo;

    public RecoverDeviceDataRequest(DeviceInfo deviceInfo) {
        super(1, "/api/devices/data/recovery");
        this.deviceInfo = deviceInfo;
    }

    @Override
    public ArrayList getParams(Context c) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceInfo.deviceId));
        arrayList.add(new NameValuePair("ext_ci", deviceInfo.extCi));
        arrayList.add(new NameValuePair("ci_code", deviceInfo.ciCode));
        return arrayList;
    }

    @Override
    protected RestoreResponse parseResponse(Context c, JSONObject jsonObject) throws JSONException {
        // In debug mode a fixed sample is returned instead of the server data
        if (FetchUrlConfig.debugEnabled) {
            return new RestoreResponse(RestoreDataParser.parse(new JSONObject("{\"guest_account\":\"er47y1o0pqc7pra1m70k1tzzatuvb62f\",\"account_list\":[{\"uid\":\"aebf7ikkqvig5jwe\",\"type\":1,\"clientUsername\":\"player@mail.example\",\"lastLoginTimestamp\":1713503860331,\"isInAccountDeletion\":false,\"maskRelatedMobile\":\"\",\"login_by_sms\":false}],\"version\":1}")));
        }
        String data = getString(jsonObject, "data");
        byte[] encoded = ByteStringConverter.decode(data);

        final byte[] bytes = AesCipher.decrypt(encoded, deviceInfo.aesKey);
        // A null result from decrypt yields an empty restore set rather than an error, built from
        // a null first argument and an empty list.
        if (bytes == null) {
            return new RestoreResponse(ExLoginData.create(null, new ArrayList()));
        } else {
            // The decrypted bytes are turned into text with the platform default charset;
            // malformed JSON throws JSONException to the caller.
            final JSONObject json = new JSONObject(new String(bytes));
            return new RestoreResponse(RestoreDataParser.parse(json));
        }

    }
}
