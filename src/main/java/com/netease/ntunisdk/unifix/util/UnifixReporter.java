/*
 * Reports the shared static errorCode to the channel_unifix SDK instance by building a JSON
 * request and passing it to that instance's extendFuncCall. Callers set errorCode before calling
 * reportError. If no manager or channel instance is found, nothing is sent, and any thrown error
 * is swallowed.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.Locale;

import org.json.JSONObject;

public class UnifixReporter {

	/**
	 * Read by reportError; if it is null, the code lookup throws, the catch absorbs it, and
	 * nothing is sent.
	 */
	public static ErrorCode errorCode;

	/**
	 * 通过channel_unifix的extendFuncCall上报当前错误码
	 */
	public static void reportError() {
		try {
			SdkBase inst = (SdkBase) SdkMgr.getInst();
			if (inst != null) {
				SdkBase unifixInst = (SdkBase) inst.getSdkInstMap().get("channel_unifix");
				if (unifixInst != null) {
					JSONObject json = new JSONObject();
					json.put("channel", "channel_unifix");
					json.put("methodId", "queryUpdateApkMatch");
					json.put("code", errorCode.code);
					// The constant name in lower case, e.g. OLD_APK_HASH_NOT_MATCH becomes
					// "old_apk_hash_not_match"; Locale.ROOT keeps the result the same whatever the
					// device language.
					json.put("errMsg", errorCode.toString().toLowerCase(Locale.ROOT));
					unifixInst.extendFuncCall(json.toString());
				}
			}
		} catch (Throwable t) {
			// Stack traces are printed only when UniFixLog.enabled is set.
			if (UniFixLog.enabled) t.printStackTrace();
		}
	}

	public enum ErrorCode {
		/**
		 * Codes run from 0 to 31 in declaration order and are sent as the report's code field.
		 */
		NO_ERROR(0),
		EMPTY_UPDATE_CONFIG_OR_NULL_CONTEXT(1),
		NOT_ALLOW_UNIFIX(2),
		OLD_VER_CODE_NOT_MATCH(3),
		OLD_VER_NAME_NOT_MATCH(4),
		INVALID_NEW_VER_CODE(5),
		INVALID_NEW_VER_NAME(6),
		OLD_APK_HASH_NOT_MATCH(7),
		CHECK_OLD_APK_HASH_EXCEPTION(8),
		INSUFFICIENT_HASH_COMPARISON_CONDITIONS(9),
		PACKAGE_NAME_NOT_MATCH(10),
		CHANNEL_ID_NOT_MATCH(11),
		PROJECT_NOT_MATCH(12),
		UNIFIX_APP_KEY_NOT_MATCH(13),
		SERVER_NAME_NOT_MATCH(14),
		INVALID_DIFF_ADDRESS(15),
		INVALID_DIFF_MD5(16),
		INVALID_NEW_APK_MD5(17),
		INVALID_DIFF_SIZE(18),
		INVALID_NEW_APK_SIZE(19),
		STORAGE_NOT_ENOUGH(20),
		INVALID_OVERLAY_INSTALLATION_CODE(21),
		CPS_NOT_MATCH(22),
		INVALID_DIFF_ARITHMETIC(23),
		DIFF_ARITHMETIC_NOT_MATCH(24),
		INVALID_SIGN_SHA1(25),
		SIGN_SHA1_NOT_MATCH(26),
		INVALID_SIGN_MD5(27),
		SIGN_MD5_NOT_MATCH(28),
		NOT_SUPPORT_API(29),
		INVALID_ABI(30),
		NOT_SUPPORT_HOT_FIX(31);

		public final int code;

		ErrorCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
