/*
 * Sends a pending report through HttpUtils.sendPostData using the stored app key and token. It
 * deletes the pending file only when the server answers with JSON code 200; every other outcome
 * keeps the file.
 */
package com.netease.ntunisdk.unifix.util;

import android.text.TextUtils;

import com.netease.ntunisdk.ThrowableLogger;

import java.io.File;

import org.json.JSONObject;

public class PendingReport {

	public final String appKey;
	public final String token;
	public final File pendingFile;

	public PendingReport(String appKey, String token, File pendingFile) {
		this.appKey = appKey;
		this.token = token;
		this.pendingFile = pendingFile;
	}

	public void reportPending(String logTag) {
		String result;
		boolean failed;
		try {
			if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(token)) return;
			result = HttpUtils.sendPostData(appKey, token, null);
			UniFixLog.debug(logTag, "sendPendingReport result: " + result);
			if (pendingFile == null || TextUtils.isEmpty(result)) return;
			// A response of "-1" marks a failed send and keeps the file.
			failed = "-1".equals(result);
		} catch (Throwable t) {
			ThrowableLogger.logThrowable(t, new StringBuilder("sendPendingReport error: "), logTag);
			return;
		}
		try {
			// optInt returns 0 for a missing code field, so such responses keep the file, as do
			// bodies that are not JSON.
			if (!failed && new JSONObject(result).optInt("code") == 200) {
				UniFixLog.debug(logTag, "sendPendingReport deleted: " + pendingFile.delete());
			}
		} catch (Throwable t) {
			// 响应无法解析时保留待上报文件
		}
	}
}
