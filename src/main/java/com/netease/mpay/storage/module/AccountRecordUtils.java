/*
 * True only for a non-null record whose loginType is LoginTypes.MOBILE; a null record yields
 * false.
 */
package com.netease.mpay.storage.module;

import com.netease.mpay.storage.consts.LoginTypes;

public abstract class AccountRecordUtils {
    public static boolean isLoginBySms(AccountRecord record) {
        return record != null && record.loginType == LoginTypes.MOBILE;
    }
}
