/*
 * Shows a WebView that loads the authorization URL from the intent extra "url" and watches its
 * navigation. Any URL that starts with SinaApi's redirect URL is parsed into success, cancel or
 * error and passed to the activity itself, which acts as its own SinaAuthListener. On success the
 * token is stored in SinaApi, a share post is made and the activity closes. Load errors and cancel
 * also close it.
 */
package ws.cysano.im.net;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class SinaBindActivity extends BaseActivity implements View.OnClickListener,
        SinaAuthListener {
    private WebView webView;
    private SinaAuthListener listener;
    private String appKey;

    private String authUrl;

    private Button backButton;
    private final String logTag = "SinaBindActivity";
    private LoadingDialog loadingDialog;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Callbacks go through this field, so the WebViewClient reaches the activity's own
        // listener methods.
        this.listener = this;
        setContentView(R.layout.webview_sina);
        authUrl = getIntent().getStringExtra("url");
        loadingDialog = new LoadingDialog(this);
        backButton = (Button) findViewById(R.id.sina_top_back_button);
        backButton.setOnClickListener(this);
        initWebView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The dialog may still be open if a page never finished; dismissing it here keeps it from
        // outliving the window.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public void initWebView() {
        webView = (WebView) findViewById(R.id.mywebview);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client must be installed before loadUrl so that the very first navigation is already
        // watched.
        webView.setWebViewClient(new AuthWebViewClient());
        webView.loadUrl(authUrl);
    }

    /**
     * Parses the redirect query. No error fields means success, "access_denied" means the user
     * refused, and any other error becomes a SinaException carrying the numeric error_code (-1 when
     * there is none).
     */
    private void handleRedirect(WebView view, String url) {
        // UrlUtil.parseUrl turns the query into a Bundle; a redirect such as
        // ?access_token=a&expires_in=3600 has neither error key, so success is reported with that
        // Bundle.
        Bundle values = UrlUtil.parseUrl(url);
        String error = values.getString("error");
        String error_code = values.getString("error_code");

        // A non-numeric error_code makes Integer.parseInt throw NumberFormatException out of this
        // method.
        if (error == null && error_code == null) {
            listener.onAuthSuccess(values);
        } else if ("access_denied".equals(error)) {
            // 用户或授权服务器拒绝授予数据访问权限
            listener.onAuthCancel();
        } else {
            // A redirect without error_code carries the unknown code -1, as SinaException does.
            listener.onAuthError(new SinaException(error, error_code == null ? -1 : Integer
                    .parseInt(error_code)));
        }
    }

    @Override
    public void onAuthSuccess(Bundle values) {
        String token = values.getString("access_token");
        String expires_in = values.getString("expires_in");
        values.getString("uid");
        SinaToken sinatoken = new SinaToken(token, appKey);
        sinatoken.setExpiresIn(expires_in);

        // The token must be stored first, because postShare reads it back from
        // SinaApi.getInstance().
        SinaApi.getInstance().setToken(sinatoken);

        try {
            postShare(getResources().getString(R.string.sina_share),
                    "icon");
            // finish runs only when sharing throws no SinaException; otherwise the trace is
            // printed and the page stays open.
            finish();
        } catch (SinaException e) {
            e.printStackTrace();
        }
    }

    private void postShare(String status, String imagePath) throws SinaException {
        SinaApi api = SinaApi.getInstance();
        api.share(SinaBindActivity.this,
                api.getToken().getAccessToken(), api.getToken().getSecret(), status, imagePath);
    }

    @Override
    public void onAuthError(SinaException exception) {
        // 认证失败
        exception.printStackTrace();
    }

    @Override
    public void onAuthException(SinaAuthError exception) {
        // 认证失败
        exception.printStackTrace();
    }

    @Override
    public void onAuthCancel() {
        // 用户取消了本次认证请求
        finish();
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.trace(logTag, "Redirect URL: " + url);
            // 必须以客户端回调函数开头来拦截
            // 这意味着此应用程序回调
            if (url.startsWith(SinaApi.getInstance().getRedirectUrl())) {
                handleRedirect(view, url);
            } else {
                // 不这样的话回调地址，从而使重定向
                // 没有意义打开网站的认证提供程序
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            // Returning true means the WebView never follows a link itself: redirect URLs are
            // handled here, and other URLs go to another app through ACTION_VIEW.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Reports through the listener and then closes the activity, so a failed page load
            // ends the flow.
            listener.onAuthException(new SinaAuthError(description, errorCode,
                    failingUrl));
            finish();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.trace(logTag, "onPageStarted URL: " + url);
            // Shown at every page start, including the redirect, and dismissed in onPageFinished
            // or onDestroy.
            loadingDialog.show();
            // 拦截函数认证重定向
            // 注意：不应该依赖于一般的网页处理程序（我们可能不会被访问）
            if (url.startsWith(SinaApi.getInstance().getRedirectUrl())) {
                handleRedirect(view, url);
                // stopLoading keeps the WebView from requesting the callback address after it has
                // been handled.
                view.stopLoading();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.trace(logTag, "onPageFinished URL: " + url);
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            super.onPageFinished(view, url);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sina_top_back_button:
                finish();
                break;
            default:
                break;
        }
    }

}
