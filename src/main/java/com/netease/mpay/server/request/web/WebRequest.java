/*
 * Base for the web requests here. It forwards a path suffix to ApiRequest2 and offers helpers that
 * build form lists in a fixed order: device_id, then opt_fields, then an optional encrypted params
 * field.
 */
package com.netease.mpay.server.request.web;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.request.login.LoginUtils;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;

import java.util.ArrayList;

public abstract class WebRequest extends ApiRequest2 {

    /**
     * Package-private, so only classes in this package can extend it.
     */
    WebRequest(String pathSuffix) {
        super(0, pathSuffix);
    }

    ArrayList deviceParams(String deviceId) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("device_id", deviceId));
        return params;
    }

    ArrayList commonParams(String deviceId) {
        ArrayList params = deviceParams(deviceId);
        params.add(new NameValuePair("opt_fields", LoginUtils.optFields()));
        return params;
    }

    ArrayList buildParams(String deviceId, byte[] aesKey, byte[] paramBytes) {
        ArrayList params = commonParams(deviceId);
        // When paramBytes is null, only device_id and opt_fields are returned.
        if (paramBytes != null) {
            try {
                // aesKey is the key for AesCipher. ByteStringConverter then turns the ciphertext
                // into a string for the form.
                byte[] encryptBytes = AesCipher.encrypt(paramBytes, aesKey);
                String encodeString = ByteStringConverter.encode(encryptBytes);
                params.add(new NameValuePair("params", encodeString));
            }
            catch (NullPointerException e) {
                Logger2.logError(e);
            }
        }
        return params;
    }
}
