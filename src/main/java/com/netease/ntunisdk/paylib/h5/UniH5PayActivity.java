/*
 * Runs one H5 payment. onCreate reads the request from the Intent, sets up the WebView through
 * H5PayHelper and loads the cashier. onBackPressed asks the server for the order's status on a
 * worker thread. finishWith takes the callback registered under the Intent's id, reports through
 * it on the main thread and closes. onDestroy takes the same callback, so a payment already
 * reported is not reported twice, and one that ends unreported hears userCancel("closed").
 */
package com.netease.ntunisdk.paylib.h5;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.canary.utils.LogHelper;
import com.netease.ntunisdk.paylib.api.ErrorResult;
import com.netease.ntunisdk.paylib.api.H5PayParams;
import com.netease.ntunisdk.paylib.api.PaymentCallback;
import com.netease.ntunisdk.paylib.api.PaymentRequest;
import com.netease.ntunisdk.paylib.api.PaymentResult;
import com.netease.ntunisdk.paylib.h5.webview.H5PayWebView;
import com.netease.ntunisdk.paylib.h5.webview.PreloadCallback;
import com.netease.ntunisdk.paylib.model.CallbackManager;
import com.netease.ntunisdk.paylib.net.PaymentHttpClient;
import com.netease.ntunisdk.paylib.track.H5PaymentClientLog;

import org.json.JSONObject;

/**
 * The H5 cashier: shows the cashier page of H5PayStrategy's request. When the user leaves it, the
 * cashier's server is asked for the order's status (GET <cashier address>/status, same query:
 * {"status":"paid"|...}) and the result goes to the request's callback; a page that does not load
 * is reported as a load failure.
 */
public class UniH5PayActivity extends Activity {

    private static final String TAG = "UniH5PayActivity";

    private final PaymentHttpClient httpClient = new PaymentHttpClient();
    private H5PayWebView payWebView;
    /**
     * Key into CallbackManager; when the Intent lacks it, takeCallback returns null and nothing is
     * reported.
     */
    private String callbackId;
    /**
     * Set just before the load starts; while it is null, a back press is a plain Activity back.
     */
    private String cashierUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackId = getIntent().getStringExtra("paymentCallbackId");
        PaymentRequest<H5PayParams> request = readRequest();
        H5PayHelper.PaymentRequestParseResult parseResult =
                request == null ? null : H5PayHelper.parsePaymentRequest(this, request);
        // A missing request or an empty url closes at once with CODE_PARAMS_NULL, before any
        // WebView is made.
        if (parseResult == null || TextUtils.isEmpty(parseResult.url)) {
            finishWith(null, ErrorResult.requestParamsIsNull("URL is empty"));
            return;
        }
        payWebView = new H5PayWebView();
        H5PaymentClientLog.init(H5PayHelper.initializeUploadMap(this, parseResult));
        H5PayHelper.configureWebViewUserAgent(payWebView, this, parseResult.gameid, parseResult.channel,
                getPackageName(), parseResult.udid);
        setContentView(payWebView.getWebView(this));
        String url = H5PayHelper.addCustomParams(parseResult.url, parseResult.uni_transaction_id,
                parseResult.transid, parseResult.base_version, parseResult.channel_version,
                parseResult.channel_uni_version, parseResult.urlCustomParams);
        cashierUrl = url;
        H5PayHelper.handlePreloadWebView(this, payWebView, url, getIntent().getBooleanExtra("isDebug", false),
                parseResult.loadTimeout, new PreloadCallback() {
                    @Override
                    public void onPreloadSuccess(String url, long duration) {
                        LogHelper.d(TAG, "cashier loaded in " + duration + " ms: " + url);
                    }

                    @Override
                    public void onPreloadFailed(String url, int errorCode, String description) {
                        // Any load failure, the timeout included, closes the cashier with
                        // CODE_H5_LOAD_FAIL.
                        finishWith(null, ErrorResult.h5LoadFailError("load failed: " + errorCode + " " + description));
                    }
                });
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private PaymentRequest<H5PayParams> readRequest() {
        // Raw Parcel bytes under h5_payment_request_bytes win; the Parcelable extra is read only
        // when they are absent.
        byte[] bytes = getIntent().getByteArrayExtra("h5_payment_request_bytes");
        if (bytes == null) {
            return getIntent().getParcelableExtra("h5_payment_request");
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it goes back to 0 before CREATOR
            // reads.
            parcel.setDataPosition(0);
            return PaymentRequest.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (cashierUrl == null) {
            super.onBackPressed();
            return;
        }
        // Adds a status path segment and keeps the query, so …/pay?transid=T1 becomes
        // …/pay/status?transid=T1.
        final String statusUrl = Uri.parse(cashierUrl).buildUpon().appendPath("status").build().toString();
        // The GET blocks for up to the client's timeouts, so it runs on its own thread; finishWith
        // moves the result back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String status = new JSONObject(httpClient.get(statusUrl)).optString("status");
                    // Only the exact status "paid" counts as success. Anything else, including a
                    // missing field (optString gives ""), is a user cancel.
                    if ("paid".equals(status)) {
                        finishWith(PaymentResult.paymentSuccess(status), null);
                    } else {
                        finishWith(null, ErrorResult.userCancel(status));
                    }
                } catch (Exception e) {
                    // Network errors, HTTP codes of 400 or more and bodies that are not a JSON
                    // object all end here.
                    finishWith(null, ErrorResult.unknownError("order status unknown: " + e.getMessage()));
                }
            }
        }).start();
    }

    /** Reports once, on the main thread, and closes the cashier. */
    private void finishWith(final PaymentResult result, final ErrorResult error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // takeCallback removes the callback, so when finishWith runs twice (say, a load
                // failure and then a back press), only the first reports.
                PaymentCallback callback = CallbackManager.getInstance().takeCallback(callbackId);
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(error);
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // After finishWith this finds nothing. It reports only when the activity ends another way,
        // such as the system closing it.
        PaymentCallback callback = CallbackManager.getInstance().takeCallback(callbackId);
        if (callback != null) {
            callback.onFailure(ErrorResult.userCancel("closed"));
        }
        if (payWebView != null) {
            payWebView.onDestroy();
        }
        super.onDestroy();
    }
}
