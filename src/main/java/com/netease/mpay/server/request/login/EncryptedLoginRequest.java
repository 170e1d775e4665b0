/*
 * Base for login requests whose body is a single AES-encrypted JSON parameter. Subclasses supply
 * their fields through putExtraFields, and addParams merges them with any bind info and encrypts
 * the result with the key given at construction.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EncryptedLoginRequest extends ExtLoginRequest {
    byte[] encryptKey;

    protected EncryptedLoginRequest(String url, String extUserId, byte[] encryptKey) {
        super(url, extUserId);
        this.encryptKey = encryptKey;
    }

    /**
     * Called after the bind fields are written, so a key a subclass puts with the same name
     * overwrites them.
     */
    abstract void putExtraFields(JSONObject root) throws JSONException;

    // Bind info and extra fields are sent as a single encrypted JSON value
    @Override
    void addParams(ArrayList params) {
        JSONObject obj = new JSONObject();
        String encryptedParams;
        try {
            LoginUtils.LoginBindInfo bindInfo = this.bindInfo;
            if(null != bindInfo) {
                obj.put("bind_user_id", bindInfo.bindUserId);
                obj.put("bind_token", this.bindInfo.bindToken);
            }
            putExtraFields(obj);
        }
        catch (JSONException ex) {
            Logger2.logException(ex);
        }
        // The JSON text is converted to bytes with the platform default charset before encryption,
        // and ByteStringConverter turns the ciphertext into the string sent as params.
        encryptedParams = ByteStringConverter.encode(AesCipher.encrypt(obj.toString().getBytes(), encryptKey));
        params.add(new NameValuePair("params", encryptedParams));
    }

}
