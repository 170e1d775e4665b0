/*
 * Exchanges a scanned QR login code for a token. The constructor encrypts the code once with the
 * supplied AES key, and addParams sends that ciphertext with the game and device ids.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;

import java.util.ArrayList;

public class QrCodeExchangeTokenRequest extends ExtLoginRequest {

    String deviceId;
    String gameId;
    String encryptedCode;

    public QrCodeExchangeTokenRequest(String gameId, String deviceId, byte[] encryptKey, String code) {
        super("/api/users/login/qrcode/exchange_token","");
        this.gameId = gameId;
        this.deviceId = deviceId;
        // Encryption runs in the constructor, so a null code fails here, and only the encoded
        // result is kept, not the key.
        encryptedCode = ByteStringConverter.encode(AesCipher.encrypt(code.getBytes(),encryptKey));
    }

    @Override
    void addParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("game_id", gameId));
        params.add(new NameValuePair("encrypt_code", encryptedCode));
    }
}
