/*
 * Hosts the server's login page in a web view. onCreate builds the layout and a web view adapter
 * whose whitelist holds only the server's base url; subclasses supply a WebConfig and call load to
 * open a request's page. The adapter reports page events and bridge calls through the listener
 * methods here. Only login, close, title, toast, alert and log calls act; the rest are empty. Both
 * ending calls finish through the LoginParams in intentData, so the activity must be started with
 * LoginParams.
 */
package com.netease.mpay.widget.webview;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.netease.mpay.BaseActivityPresenter;
import com.netease.mpay.Logger2;
import com.netease.mpay.R;
import com.netease.mpay.ServerAddress;
import com.netease.mpay.intent.CancelResult;
import com.netease.mpay.intent.LoginParams;
import com.netease.mpay.intent.LoginResult;
import com.netease.mpay.net.util.UrlParamsUtil;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.widget.webview.adapter.WebViewAdapter;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterConfig;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterFactory;
import com.netease.mpay.widget.webview.adapter.WebViewAdapterListener;
import com.netease.mpay.widget.webview.adapter.internal.webviewex.WebViewExAdapter;
import com.netease.mpay.widget.webview.js.WebViewEx;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * A login page that is a web page of the server: the page's bridge (window.NeteaseMpayJSBridge)
 * ends it with a login (onUserLogin, the server's login answer) or closes it (closeWindow, a
 * CancelResult); back goes back in the page first.
 */
public abstract class BaseWebActivity extends BaseActivityPresenter implements WebViewAdapterListener {
    /**
     * Created in onCreate and null before that, a case that onBackPressed and onDestroy both check
     * for.
     */
    private WebViewAdapter webView;
    private WebConfig webConfig;
    private TextView title;

    public BaseWebActivity(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Called once, at the start of onCreate and before any load; it may return null, and then load
     * adds no extra arguments.
     */
    protected abstract WebConfig createWebConfig();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webConfig = createWebConfig();
        activity.setContentView(R.layout.netease_mpay__web_page);
        title = activity.findViewById(R.id.netease_mpay__web_title);
        activity.findViewById(R.id.netease_mpay__web_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });
        webView = WebViewAdapterFactory.create(activity);
        // Only a WebViewExAdapter is given a new WebViewEx, and it gets it before initialize runs;
        // other adapters are used as the factory built them.
        if (webView instanceof WebViewExAdapter) {
            ((WebViewExAdapter) webView).setWebView(new WebViewEx(activity));
        }
        // Orientation is read once, at creation; the adapter config is not rebuilt if it changes
        // later.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // This activity is the listener for every page event and bridge call.
        webView.initialize(activity, new WebViewAdapterConfig(landscape, "5.21.0", false, "phone")
                .setWhiteList(Collections.singletonList(ServerAddress.getBaseUrl())), this);
        ((ViewGroup) activity.findViewById(R.id.netease_mpay__web_container)).addView(webView.getView());
    }

    protected void setPageTitle(String text) {
        title.setText(text);
    }

    /** Opens the request's page, with the page's extra arguments. */
    protected void load(ApiRequest2 request) {
        // The page url is the request url, then the query from its params, then webArgs. For
        // example, params a=1 and webArgs "b=2" give url?a=1&b=2, no params give url?b=2, and when
        // both are empty no '?' is added.
        String query = UrlParamsUtil.toQueryString(request.getParams(activity));
        if (webConfig != null && webConfig.webArgs != null && !webConfig.webArgs.isEmpty()) {
            query = query.isEmpty() ? webConfig.webArgs : query + "&" + webConfig.webArgs;
        }
        String url = request.getUrl(activity, "UTF-8");
        webView.loadUrl(query.isEmpty() ? url : url + "?" + query);
    }

    @Override
    public boolean onBackPressed() {
        // Back steps through the page's history first and cancels only when there is none. It
        // always returns true, so the press is never passed on.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            closeWindow();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The adapter is destroyed only if onCreate created one.
        if (webView != null) {
            webView.destroy();
        }
    }

    /** What the page adds to its address. */
    public static class WebConfig {
        /**
         * Query text that load appends exactly as given, adding the '?' or '&' before it itself;
         * null or empty adds nothing.
         */
        public final String webArgs;

        public WebConfig(String webArgs) {
            this.webArgs = webArgs;
        }
    }

    // ---- the page's bridge

    @Override
    public void onUserLogin(String loginRetFormat) {
        // The argument is the login answer as JSON object text. If it does not parse, the error is
        // only logged and the page stays open.
        try {
            LoginSuccessResponse login = LoginSuccessResponse.parse(new JSONObject(loginRetFormat));
            ((LoginParams) intentData).finishWithResult(activity, new LoginResult(login));
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Reached from the page's bridge, from the close button, and from back when there is no page
     * history.
     */
    @Override
    public void closeWindow() {
        ((LoginParams) intentData).finishWithResult(activity, new CancelResult());
    }

    @Override
    public void changeNavigationTitle(String content) {
        setPageTitle(content);
    }

    @Override
    public void toast(String content) {
        Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void alert(String content) {
        // An alert from the page is shown as a short toast, not as a dialog.
        toast(content);
    }

    @Override
    public void clientLog(String log) {
        Logger2.d(log);
    }

    /**
     * The page events and bridge calls below are left empty, so they have no effect on this page.
     */
    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        Logger2.e("BaseWebActivity: " + errorCode + " " + description + " " + failingUrl);
    }

    @Override
    public void onError(int errorCode) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
    }

    @Override
    public void onReceivedTitle(WebView webview, String title) {
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // False: no new window is opened for the page.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // False: the web view loads every url itself.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        // Null: each request goes to the network as usual.
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return null;
    }

    @Override
    public void onUserLogout() {
    }

    @Override
    public void onTokenRefresh(String tokenFormat) {
    }

    @Override
    public void onLogout(String reason) {
    }

    @Override
    public void onUrsMobileLogin(String loginRetFormat) {
    }

    @Override
    public void onQrcodeLogin(String qrcodeMsg, String userName) {
    }

    @Override
    public void onRealnameVerify(String result) {
    }

    @Override
    public void onSignOneStepPay(String jsonData) {
    }

    @Override
    public void onPayRedirect(int gwType) {
    }

    @Override
    public void onPayFinished(int result) {
    }

    @Override
    public void onMobileBindRelatedAccount(String data) {
    }

    @Override
    public void onVerifyRelatedMobile(String data) {
    }

    @Override
    public void onVerifyRelatedMobile() {
    }

    @Override
    public void onMobileChanged(String mobileWithHost) {
    }

    @Override
    public void jumpToMobileChangePage() {
    }

    @Override
    public void onVerify(String data) {
    }

    @Override
    public void onVerifyFailure(String data) {
    }

    @Override
    public void onYiDunAliveDetect(String data) {
    }

    @Override
    public void onGLFaceDetect(String data) {
    }

    @Override
    public void setBackButton(boolean show) {
    }

    @Override
    public void setNavigationVisibility(String jsonData) {
    }

    @Override
    public void saveImage(String base64ImageData) {
    }

    @Override
    public void saveToClipboard(String content) {
    }
}
