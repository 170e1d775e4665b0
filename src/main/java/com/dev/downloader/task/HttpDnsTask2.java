/*
 * Resolves one domain through an HTTP DNS service and caches the answer. The constructor picks the
 * service URL and reduces the target to a host. syncReqIfNecessary returns at once when
 * HttpDnsModel2 already holds addresses; otherwise it sends a blocking GET, and onResponse
 * validates the JSON answer and stores it in HttpDnsModel2 and DnsRecords. Any error text
 * collected in exceptionMsg is appended to HttpDnsFailure together with the service host and the
 * server IP the call reached.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.HttpDnsFailure;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.RealConIpUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDnsTask2 {

    private final BaseModel base;
    private final String toGetDomain;
    /**
     * Set by a failed request or an invalid answer; whether it is non-empty decides if a failure
     * record is written.
     */
    private String exceptionMsg;
    /**
     * IP that the service call actually connected to. It is written as the text null in failure
     * records when it is unset or empty.
     */
    private String httpDnsServIp;
    private String urlPrefix;

    public HttpDnsTask2(BaseModel baseModel, String domain) {
        base = baseModel;
        urlPrefix = Untitles.getUrl(base, "https://httpdns.example/v2/");
        String httpDnsServHost = Untitles.simpleGetHostFromUrl(urlPrefix);
        ConfigModel3 config = ConfigModel3.getInstance(base.projectid);
        // When a config with hostResolve exists but has no entry for the default service host, the
        // alternative URL is taken only if its host does have an entry; otherwise the default
        // stays.
        if (config != null && config.hostResolve != null && !config.hostResolve.map.containsKey(httpDnsServHost)) {
            String altUrl = Untitles.getUrl(UniBaseUtil.isEB(), "https://httpdns.example/v2/");
            httpDnsServHost = Untitles.simpleGetHostFromUrl(altUrl);
            if (config.hostResolve.map.containsKey(httpDnsServHost)) {
                urlPrefix = altUrl;
            }
        }
        // A full URL is reduced to its host. HttpUrl.get throws on a malformed URL that starts
        // with "http://" or "https://".
        if (domain.startsWith("http://") || domain.startsWith("https://")) {
            toGetDomain = HttpUrl.get(domain).host();
        } else {
            toGetDomain = domain;
        }
    }

    public boolean syncReqIfNecessary() {
        boolean success = false;
        boolean haveDNS;
        Queue<InetAddress> queue = HttpDnsModel2.get(toGetDomain);
        if (queue == null || queue.isEmpty()) {
            Call call = null;
            try {
                long start = System.currentTimeMillis();
                call = DownloadClient.getClient(base).newCall(request());
                Response response = call.execute();
                onResponse(call, response, start);
                response.close();
                // success is true once onResponse returns, even if it recorded an error for bad
                // content or a non-2xx code.
                success = true;
            } catch (IOException e) {
                LogUtil.w("syncReqIfNecessary", "" + e);
                exceptionMsg = e.getMessage();
            }
            haveDNS = false;
        } else {
            haveDNS = true;
        }
        // Failure records take the form serviceHost#serverIp#domain#filteredMessage.
        if (!TextUtils.isEmpty(exceptionMsg)){
            HttpDnsFailure.getInstance().append(Untitles.simpleGetHostFromUrl(urlPrefix) + '#' + (TextUtils.isEmpty(httpDnsServIp) ? "null" : httpDnsServIp) + '#' +
                toGetDomain + '#' + getFilteredExceptionMsg());
        }
        return haveDNS || success;
    }

    private Request request() {
        // The domain is appended as is, without URL encoding.
        String getUrl = urlPrefix + "?domain=" + toGetDomain;
        Request request = new Request.Builder()
                .url(getUrl)
                .get()

                .addHeader("AUTH-TOKEN", "YOUR_AUTH_TOKEN")
                .addHeader("AUTH-PROJECT", "YOUR_AUTH_PROJECT")
                .addHeader("X-NTES-PROJECT", base.projectid)
                .addHeader("X-NTES-SDK", "orbit")
                .build();
        // The logged copy of the headers drops the two auth headers; the request that is sent
        // still carries them.
        LogUtil.i(HttpDnsTask2.class.getSimpleName(), "" + request.headers().newBuilder().removeAll("AUTH-TOKEN").removeAll("AUTH-PROJECT").build());
        return request;
    }

    private void onResponse(Call call, Response response, long startMillis) throws IOException {
        httpDnsServIp = RealConIpUtil.get(call);
        if (response.isSuccessful()) {
            String result = response.body().string();
            LogUtil.i(HttpDnsTask2.class.getSimpleName(), "" + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                String domain = jsonObject.optString("domain");
                JSONArray jsonArray = jsonObject.optJSONArray("addrs");
                // An answer counts only if addrs is a non-empty array and domain matches the
                // requested host exactly. Otherwise the raw body is kept in exceptionMsg with the
                // BadContent code.
                if (jsonArray == null || 0 >= jsonArray.length() || !TextUtils.equals(domain, toGetDomain)) {
                    exceptionMsg = "httpcode=" + (int) HttpCodeConst.Extras.BadContent.code + ", result invalid: " + result;
                } else {
                    String[] ipArray = new String[jsonArray.length()];
                    for (int i = 0; i != jsonArray.length(); i++) {
                        ipArray[i] = jsonArray.optString(i);
                    }
                    HttpDnsModel2.update(toGetDomain, ipArray);
                    // Elapsed time runs from just before the call was created to after parsing.
                    DnsRecords.appendHttpDns(toGetDomain, ipArray, System.currentTimeMillis() - startMillis);
                }
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
                exceptionMsg = "httpcode=" + (int) HttpCodeConst.Extras.BadContent.code + ", " + e.getMessage();
            }
        } else {
            exceptionMsg = "http code " + response.code();
        }
    }

    private String getFilteredExceptionMsg() {
        if (TextUtils.isEmpty(exceptionMsg)) {
            return "null";
        }
        if (exceptionMsg.startsWith("SSL handshake aborted")) {
            // Handle fragments such as ssl=0x7f3a: are removed, so messages that differ only in
            // that handle read alike.
            return exceptionMsg.replaceAll("ssl=0x[0-9a-fA-F]+: ", "");
        }
        if (exceptionMsg.startsWith("failed to connect to") && exceptionMsg.contains("from")) {
            // Everything from the first "from" onward is cut: "failed to connect to x (port 443)
            // from y" becomes "failed to connect to x (port 443) ", trailing space included.
            return exceptionMsg.substring(0, exceptionMsg.indexOf("from"));
        }
        return exceptionMsg;
    }
}
