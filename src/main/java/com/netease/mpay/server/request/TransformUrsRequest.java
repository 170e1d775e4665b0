/*
 * Asks the server to transform a device for URS. The constructor puts the game and device ids into
 * the path. getParams packs the device fields into one JSON object, which is sent only as an
 * encrypted params entry. parseResponse returns the device id, the URS device id and the decoded
 * URS device key.
 */
package com.netease.mpay.server.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.net.util.Param;
import com.netease.mpay.server.response.UrsDeviceResponse;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;
import com.netease.mpay.widget.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TransformUrsRequest extends ApiRequest2 {

    DeviceInfo deviceInfo;
    String ursUdid;

    public TransformUrsRequest(String gameId, DeviceInfo deviceInfo, String ursUdid) {
        // deviceInfo is dereferenced here, outside any catch, so it must be non-null when the
        // request is built.
        super(1, "/games/" + gameId + "/devices/" + deviceInfo.deviceId + "/transform_urs");
        this.deviceInfo = deviceInfo;
        this.ursUdid = ursUdid;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ret = new ArrayList();
        try {
            JSONObject params = new JSONObject();
            params.put("device_id", deviceInfo.deviceId);
            params.put("mac", DeviceUtils.getMacAddress(context));
            if (!TextUtils.isEmpty(ursUdid)) {
                params.put("urs_udid", ursUdid);
            }
            // Device params are merged after the fixed fields and skip empty values; a name equal
            // to an earlier key replaces that key.
            for (Param fixRes : (ArrayList<Param>) DeviceParams.getDeviceParams(deviceInfo)) {
                if (!TextUtils.isEmpty(fixRes.getValue())) {
                    params.put(fixRes.getName(), fixRes.getValue());
                }
            }
            String data = ByteStringConverter.encode(AesCipher.encrypt(params.toString().getBytes(), deviceInfo.key));
            ret.add(new NameValuePair("params", data));
        } catch (JSONException e) {
            Logger2.logException(e);
        } catch (NullPointerException e) {
            Logger2.logException(e);
        }
        return ret;
    }

    @Override
    protected UrsDeviceResponse parseResponse(Context context, JSONObject response) throws JSONException {
        JSONObject ursDevice = getJSONObject(response, "device");
        // urs_device_key arrives as text and is decoded to bytes before it goes into the response.
        return new UrsDeviceResponse(getString(ursDevice, "id"), getString(ursDevice, "urs_device_id"),
                ByteStringConverter.decode(getString(ursDevice, "urs_device_key")));
    }
}
