/*
 * Schedules run on the shared BackgroundExecutor and posts its outcome to the main looper, so that
 * for tasks started with execute, onResult, onError and the callbacks they reach run on the main
 * thread. A TaskException from run becomes onError with its code and message; any returned value
 * becomes onResult. fetch is the shared request path: it builds a GET or a form POST from an
 * ApiRequest2 and sends it through the network adapter. It turns transport, parse and server
 * failures into TaskException codes before handing the JSON to the request's parser.
 */
package com.netease.mpay.task.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.NetworkAdapterFactory;
import com.netease.mpay.net.NetworkException;
import com.netease.mpay.net.NetworkRequest2;
import com.netease.mpay.net.NetworkResponse;
import com.netease.mpay.net.util.UrlParamsUtil;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.widget.BackgroundExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A piece of work against the server: run() on a worker thread, its result or error then on the
 * main thread (to the TaskCallback unless the task reports otherwise).
 */
public abstract class BaseTask {
    /** The server's error code for a QR code that is no longer valid. */
    public static final int SERVER_CODE_QR_CODE_EXPIRED = 1305;
    /**
     * Bound to the main looper once, when the class loads, so posts reach the main thread
     * whichever thread created the task.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final Activity activity;
    protected final TaskCallback callback;

    protected BaseTask(Activity activity, TaskCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Runs on a worker thread; throwing TaskException reports a failure, and any returned value,
     * null included, goes to onResult.
     */
    protected abstract Object run() throws TaskException;

    protected void onResult(Object result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    protected void onError(TaskCallback.ErrorCode error, String message) {
        if (callback != null) {
            callback.onTaskError(error, message);
        }
    }

    public void execute() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = BaseTask.this.run();
                } catch (final TaskException e) {
                    Logger2.d(getClass().getSimpleName() + ": " + e.error + " " + e.getMessage());
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(e.error, e.getMessage());
                        }
                    });
                    // Returning here stops onResult from also being posted after an error.
                    return;
                }
                // Copied into a final local so the posted Runnable can capture it.
                final Object done = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(done);
                    }
                });
            }
        });
    }

    /**
     * Sends the request through the module's network adapter and reads the answer. A non-200
     * answer is the server's error {"code", "reason"}.
     */
    public static Object fetch(Context context, ApiRequest2 request) throws TaskException {
        // getUrl receives an Activity only when the context is one, otherwise null.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        String url = request.getUrl(activity, "UTF-8");
        // Method 1 means POST; any other value, 0 included, means GET.
        boolean post = request.method == 1;
        ArrayList params = request.getParams(context, post ? "POST" : "GET", url, null);
        String form;
        try {
            // Null or empty params build no form text; for a GET the same encoded text becomes the
            // query string.
            form = params != null && !params.isEmpty() ? UrlParamsUtil.toFormBody(params, "UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            throw new TaskException(TaskCallback.ErrorCode.ERR_DATA, e.toString());
        }
        NetworkRequest2.NetworkRequestBuilder builder;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (post) {
            builder = NetworkRequest2.post(url);
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            // A POST with no params still sends an empty body.
            builder.setBodyText(form != null ? form : "");
        } else {
            // Joins with & when the URL already has a query, otherwise with ?; for example /a?x=1
            // plus y=2 becomes /a?x=1&y=2.
            builder = NetworkRequest2.get(form == null ? url : url + (url.contains("?") ? "&" : "?") + form);
        }
        NetworkResponse response;
        try {
            response = NetworkAdapterFactory.getInstance(context).execute(builder.setHeaders(headers).build());
        } catch (NetworkException e) {
            // Transport failures map to ERR_NETWORK.
            throw new TaskException(TaskCallback.ErrorCode.ERR_NETWORK, e.getMessage());
        }
        String text = response.getBodyText();
        JSONObject json;
        try {
            // A null body parses as empty text and fails like any other body that is not JSON.
            json = new JSONObject(text != null ? text : "");
        } catch (JSONException e) {
            // For a body that is not JSON, status 200 means the server answered badly (ERR_DATA);
            // any other status, such as 502 with an HTML page, counts as ERR_NETWORK.
            throw new TaskException(response.getStatusCode() == 200 ? TaskCallback.ErrorCode.ERR_DATA
                    : TaskCallback.ErrorCode.ERR_NETWORK, "HTTP " + response.getStatusCode());
        }
        // A JSON body with a status other than 200 is a server error: code 1305 becomes
        // ERR_QR_CODE_EXPIRED, and the message is the body's reason, or for example "HTTP 400"
        // when there is none.
        if (response.getStatusCode() != 200) {
            int code = json.optInt("code");
            throw new TaskException(code == SERVER_CODE_QR_CODE_EXPIRED ? TaskCallback.ErrorCode.ERR_QR_CODE_EXPIRED
                    : TaskCallback.ErrorCode.ERR_SERVER, json.optString("reason", "HTTP " + response.getStatusCode()));
        }
        try {
            // Only 200 replies reach the request's parser, and a JSONException from it becomes
            // ERR_DATA.
            return request.parse(context, json);
        } catch (JSONException e) {
            throw new TaskException(TaskCallback.ErrorCode.ERR_DATA, e.getMessage());
        }
    }
}
