package ws.cysano.im.ui.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ws.cysano.privatecall.R;

public class WebsiteActivity extends Activity implements View.OnClickListener {
    private WebView webView;
    private String url;
    /**
     * Ensures the result is set and finish called only once, even if the callback URL is seen
     * again before the activity closes.
     */
    private boolean redirected;
    private boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.webview_twitter);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");

        loadWebPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void loadWebPage() {
        webView = (WebView) findViewById(R.id.mywebview);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps normal pages inside this WebView
            // instead of handing them to another app.
            if (url == null || !url.startsWith("oauth://t4jsample")) {
                view.loadUrl(url);
                return true;
            }
            // Callback reached: hand the verifier back once
            if (!redirected) {
                redirected = true;
                // getQueryParameter gives null when the callback has no oauth_verifier, so the
                // VERIFIER extra can be null.
                String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");

                Intent i = new Intent();
                i.putExtra("VERIFIER", oauthVerifier);
                setResult(Activity.RESULT_OK, i);

                finish();
            }
            // True is returned for the callback as well, so the WebView never tries to load the
            // custom oauth scheme itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }
}
