/*
 * Fetches the pay configuration from the server. execute() sends a POST to the get_pay_config path
 * under the UNISDK_JF_GAS3_URL property, with a JSON body built from PayConfigArgs plus the game
 * id and pay channel, and queues it on the "PAY" HTTPQueue. Before queueing, Utils.addJFGasSign
 * fills the header map. The response callback reports success, carrying h5_cashier_preload_url,
 * only when the JSON code is 200. Every other outcome, including an empty or malformed reply, ends
 * in onFailure(-5, "server error").
 */
package com.netease.ntunisdk.h5payment.task;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.h5payment.Utils;
import com.netease.ntunisdk.h5payment.task.resp.PayConfigArgs;
import com.netease.ntunisdk.h5payment.task.resp.PayConfigResp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPayConfigTask extends BaseTask<PayConfigResp> {
	private static final String TAG = "UniSDK NeteaseH5Payment";
	private static final String MSG_PREFIX = "[GetPayConfigTask]: ";

	/**
	 * Read only by buildBody inside execute; its fields are sent as they are, so the empty-string
	 * defaults of PayConfigArgs reach the server as empty values.
	 */
	private final PayConfigArgs mPayConfigArgs;

	public GetPayConfigTask(final PayConfigArgs args, ServerApiCallback<PayConfigResp> callback) {
		super(callback);
		this.mPayConfigArgs = args;
	}

	@Override
	public void execute() {
		HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
		item.method = "POST";
		item.url = this.buildUrl();
		item.bSync = true;
		item.leftRetry = 0;
		// The body is built once and the same string is used both as the request body and for
		// Utils.addJFGasSign, so both see identical text.
		final String bodyStr = buildBody();
		item.setBody(bodyStr);
		item.callback = new HTTPCallback() {
			@Override
			public boolean processResult(String result, String status) {
				UniSdkUtils.d(TAG, MSG_PREFIX + "processResult: " + result);
				// An empty result, a code other than 200, a missing data object or a JSONException
				// all fall through to the single failure call below.
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject result_json = new JSONObject(result);
						int code = result_json.getInt("code");
						if (code == 200) {
							JSONObject dataJson = result_json.getJSONObject("data");
							PayConfigResp payConfigResp = new PayConfigResp();
							// optString returns an empty string when the key is absent, so a
							// success can carry an empty preload URL.
							payConfigResp.mH5CashierPreloadUrl = dataJson.optString("h5_cashier_preload_url");
							mCallback.onSuccess(payConfigResp);
							return false;
						}
					} catch (JSONException e) {
						UniSdkUtils.e(TAG, MSG_PREFIX  + e.getMessage());
					}
				}
				mCallback.onFailure(-5, "server error");
				return false;
			}
		};


		HashMap<String, String> head = new HashMap<>();
		// The JF_LOG_KEY property is passed as the last argument to Utils.addJFGasSign, together
		// with the item, the body and the header map.
		String addFlag = SdkMgr.getInst().getPropStr("JF_LOG_KEY");

		try {
			// If this throws, the item is never queued, and the caller gets onFailure(-5,
			// "addSecureHeader error") instead of a response callback.
			Utils.addJFGasSign(item, bodyStr, head, addFlag);
		} catch (Exception e) {
			e.printStackTrace();
			mCallback.onFailure(-5, "addSecureHeader error");
			return;
		}

		item.setHeaders(head);

		HTTPQueue.getInstance("PAY").addItem(item);
	}

	private String buildBody() {
		JSONObject body = new JSONObject();
		try {
			// Pay channel for pid "1"; a null or empty result falls back to "netease".
			String payChannel = SdkMgr.getInst().getPayChannelByPid("1");
			if (TextUtils.isEmpty(payChannel)) {
				payChannel = "netease";
			}

			body.put("gameid", SdkMgr.getInst().getPropStr("JF_GAMEID"));
			body.put("login_channel", mPayConfigArgs.loginChannel);
			body.put("pay_channel", payChannel);
			body.put("platform", mPayConfigArgs.platform);
			body.put("app_channel", mPayConfigArgs.appChannel);
			body.put("sdk_version", mPayConfigArgs.sdkVersion);
		} catch (JSONException e) {
			// On a JSONException the keys put so far stay in the object, and that partial body is
			// still returned.
			e.printStackTrace();
		}
		return body.toString();
	}

	private String buildUrl() {
		// appendEncodedPath adds a segment to the base path, so a base ending in /api becomes
		// /api/get_pay_config.
		Uri host = Uri.parse(SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL"));
		Uri.Builder builder = host.buildUpon()
				.appendEncodedPath("get_pay_config");
		return builder.build().toString();
	}
}
