package ws.cysano.im.ui.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;

/**
 * Shows one of the service's web pages. The "type" extra is passed as a String by every caller:
 * "0" terms of service and "1" privacy policy (activation screen), "2" help, "3" privacy policy,
 * "4" terms of service, "5" help on setting a password. The window title follows the page title.
 */
public class WebViewActivity extends BaseActivity {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    /** Base address of the service's pages (placeholder host, as the other server addresses). */
    static final String PAGE_BASE_URL = "http://www.server.example/m/";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links of the page stay inside this screen
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });

        String url = pageUrl(getIntent());
        Logger.debug(TAG, "load " + url);
        webView.loadUrl(url);
    }

    /**
     * Address of the page that the "type" extra names; an unknown or missing type shows help.
     */
    static String pageUrl(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("type");
        String page;
        if ("0".equals(type) || "4".equals(type)) {
            page = "terms.html";
        } else if ("1".equals(type) || "3".equals(type)) {
            page = "privacy.html";
        } else if ("5".equals(type)) {
            page = "help_password.html";
        } else {
            page = "help.html";
        }
        return PAGE_BASE_URL + page;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
