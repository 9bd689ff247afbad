package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ws.cysano.im.ui.view.CmnBaseActivity;
import ws.cysano.privatecall.R;

/**
 * Shows one news article from the "link" and "title" extras in a WebView, with a page-load
 * progress bar and a back button that closes the screen.
 */
public class RssNewsDetailActivity extends CmnBaseActivity implements View.OnClickListener {

    private String link = null;
    private String title = null;
    private WebView webView = null;
    private TextView titleView = null;
    private Button backButton = null;
    private ProgressBar progressBar = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.cmn_rss_news_detail);
        // This is where backButton gets looked up, so it must run before the listener is attached
        // on the next line.
        dispatchPendingCall();
        backButton.setOnClickListener(this);
    }

    private void dispatchPendingCall() {
        Intent intent = getIntent();
        link = intent.getStringExtra("link");
        title = intent.getStringExtra("title");
        webView = (WebView) findViewById(R.id.cmn_rss_news_detail_webview);
        titleView = (TextView) findViewById(R.id.cmn_rss_news_detail_title);
        backButton = (Button) findViewById(R.id.cmn_rss_news_detail_top_back_btn);
        progressBar = (ProgressBar) findViewById(R.id.cmn_rss_news_detail_progressbar);

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The title takes half the screen width; for example, a 1080-pixel-wide display gives a
        // 540-pixel title.
        titleView.setWidth(screenWidth >> 1);
        titleView.setText(title);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(link);

        webView.setWebViewClient(new UrlOverrideClient());
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Only a finished load hides the bar. Any lower value shows it again, so following
                // a link inside the page brings the bar back.
                if(progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if(View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }

    private class UrlOverrideClient extends WebViewClient {
        /**
         * Returning true after loading the URL here keeps every link inside this WebView instead
         * of handing it to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean backed = false;
        // Back steps through the page history first and reaches default handling only when there
        // is nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            backed = true;
        } else {
            backed = super.onKeyDown(keyCode, event);
        }
        return backed;
    }

    public void onClick(View view) {
        if(view == backButton) {
            finish();
        }
    }
}
