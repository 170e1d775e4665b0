/*
 * Requests a device ticket. getParams sends the device id, a timestamp in seconds and a sign
 * computed over both, and parseResponse returns the ticket string from the reply. The sign depends
 * on deviceInfo.key, but the key itself is never added to the sent parameters.
 */
package com.netease.mpay.server.request;

import android.content.Context;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.net.util.Param;
import com.netease.mpay.server.response.SimpleResponse;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.widget.ByteStringConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTicketRequest extends ApiRequest2 {

    DeviceInfo deviceInfo;

    public DeviceTicketRequest(DeviceInfo deviceInfo) {
        super(1, "/api/devices/ticket");
        this.deviceInfo = deviceInfo;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ret = new ArrayList();
        ret.add(new NameValuePair("device_id", deviceInfo.deviceId));
        // Dividing milliseconds by 1000 gives whole seconds, so 1500 ms becomes 1.
        ret.add(new NameValuePair("ts", String.valueOf(new Date().getTime() / 1000)));
        ArrayList<String> paramList = new ArrayList<String>();
        for (Param p : (ArrayList<Param>) ret) {
            String param = p.getName() + "=" + p.getValue();
            try {
                // If this charset step throws, that pair is logged and left out of the signed
                // string, but it is still sent.
                paramList.add(new String(param.getBytes(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger2.logException(e);
            }
        }
        // Sorting fixes the order, so device_id=a and ts=5 always join as device_id=a&ts=5 before
        // the encoded key is appended and the whole string is digested.
        Collections.sort(paramList);
        StringBuilder paramBuilder = new StringBuilder();
        for (int pi = 0; pi < paramList.size(); ++pi) {
            String param = paramList.get(pi);
            if (pi != 0) {
                paramBuilder.append("&");
            }
            paramBuilder.append(param);
        }
        // sign: digest of the sorted query string followed by the encoded device key
        String sign = ByteStringConverter.encode(ByteStringConverter.digest((paramBuilder.toString() + ByteStringConverter
                .encode(deviceInfo.key)).getBytes()));
        // The sign is added after signing, so it is not part of its own input.
        ret.add(new NameValuePair("sign", sign));
        return ret;
    }

    @Override
    protected SimpleResponse parseResponse(Context context, JSONObject response) throws JSONException {
        return new SimpleResponse(getString(response, "ticket"));
    }
}
