package ws.cysano.im.settings.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.net.SinaApi;
import ws.cysano.im.net.SinaBindActivity;
import ws.cysano.im.settings.LocalHttp;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.privatecall.R;

/**
 * Share to weibo: the bind screen loads the auth page, the auth server redirects back with a
 * token, and the screen posts the share text through the API (a server on this machine, set in
 * the settings) and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SinaShareTest {
    private LocalHttp http;
    private Context context;

    @Before
    public void setUp() throws Exception {
        SettingsTestSupport.freshSession(); // a new session; the launcher has run
        http = new LocalHttp();
        context = RuntimeEnvironment.getApplication();
        PreferenceKeys.putString2(SinaApi.KEY_API_URL, http.base(), context);
        PreferenceKeys.putString2(SinaApi.KEY_REDIRECT_URL, http.base() + "callback", context);
    }

    @After
    public void tearDown() {
        http.stop();
    }

    private SinaBindActivity openBindScreen() {
        Intent intent = new Intent(context, SinaBindActivity.class);
        intent.putExtra("url", http.base() + "oauth2/authorize");
        ActivityController<SinaBindActivity> controller = Robolectric.buildActivity(SinaBindActivity.class, intent);
        return controller.setup().get();
    }

    private WebViewClient client(SinaBindActivity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.mywebview);
        assertEquals(http.base() + "oauth2/authorize", shadowOf(webView).getLastLoadedUrl());
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void tokenRedirectPostsShareTextAndCloses() throws Exception {
        http.answer("/statuses/update.json", 200, "{\"id\":1}");
        SinaBindActivity activity = openBindScreen();
        WebView webView = (WebView) activity.findViewById(R.id.mywebview);

        client(activity).shouldOverrideUrlLoading(webView,
                http.base() + "callback#access_token=tok123&expires_in=3600&uid=42");

        assertTrue(http.requests.contains("POST /statuses/update.json"));
        assertEquals("OAuth2 tok123", http.authHeaders.get("/statuses/update.json"));
        String body = URLDecoder.decode(http.bodies.get("/statuses/update.json"), "UTF-8");
        assertEquals("status=" + context.getString(R.string.sina_share), body);
        assertEquals("tok123", SinaApi.getInstance().getToken().getAccessToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedAuthClosesWithoutPosting() {
        SinaBindActivity activity = openBindScreen();
        WebView webView = (WebView) activity.findViewById(R.id.mywebview);

        client(activity).shouldOverrideUrlLoading(webView,
                http.base() + "callback?error=access_denied&error_code=21330");

        assertTrue(http.requests.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void authErrorWithoutCodeKeepsScreenOpen() {
        SinaBindActivity activity = openBindScreen();
        WebView webView = (WebView) activity.findViewById(R.id.mywebview);

        client(activity).shouldOverrideUrlLoading(webView, http.base() + "callback?error=invalid_request");

        assertTrue(http.requests.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rejectedShareKeepsScreenOpen() {
        http.answer("/statuses/update.json", 400, "{\"error\":\"expired_token\",\"error_code\":21327}");
        SinaBindActivity activity = openBindScreen();
        WebView webView = (WebView) activity.findViewById(R.id.mywebview);

        client(activity).shouldOverrideUrlLoading(webView,
                http.base() + "callback#access_token=old&expires_in=0");

        assertTrue(http.requests.contains("POST /statuses/update.json"));
        assertFalse(activity.isFinishing());
    }
}
