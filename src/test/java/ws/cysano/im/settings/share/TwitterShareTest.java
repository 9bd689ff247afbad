package ws.cysano.im.settings.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import ws.cysano.im.settings.LocalHttp;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.twitter.SendTwitterActivity;
import ws.cysano.im.ui.twitter.WebsiteActivity;
import ws.cysano.privatecall.R;

/**
 * Share to Twitter: the sign-in page hands back the OAuth verifier when it reaches the app's
 * callback address; the send screen posts the share text with the user's token through the
 * Twitter API (a server on this machine, set through twitter4j's own setting) and closes with
 * the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareTest {
    private LocalHttp http;
    private Context context;

    @Before
    public void setUp() throws Exception {
        SettingsTestSupport.freshSession();
        http = new LocalHttp();
        context = RuntimeEnvironment.getApplication();
        System.setProperty("twitter4j.restBaseURL", http.base());
    }

    @After
    public void tearDown() {
        System.clearProperty("twitter4j.restBaseURL");
        http.stop();
    }

    @Test
    public void signInPageHandsBackTheVerifier() {
        Intent intent = new Intent(context, WebsiteActivity.class).putExtra("url", http.base() + "oauth/authorize");
        WebsiteActivity site = Robolectric.buildActivity(WebsiteActivity.class, intent).setup().get();
        WebView web = (WebView) site.findViewById(R.id.mywebview);
        assertEquals(http.base() + "oauth/authorize", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "oauth://t4jsample?oauth_token=t&oauth_verifier=v42");

        assertTrue(site.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
        assertEquals("v42", shadowOf(site).getResultIntent().getStringExtra("VERIFIER"));
    }

    private SendTwitterActivity sendShare() throws Exception {
        Intent intent = new Intent(context, SendTwitterActivity.class)
                .putExtra("accessToken", "tok123").putExtra("accessTokenSecret", "sec456");
        SendTwitterActivity send = Robolectric.buildActivity(SendTwitterActivity.class, intent).setup().get();
        SettingsTestSupport.tap(send, R.id.btn_send);
        for (int i = 0; i < 100 && !send.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return send;
    }

    @Test
    public void shareTextIsPostedWithTheUsersToken() throws Exception {
        http.answer("/statuses/update.json", 200,
                "{\"id\":7,\"text\":\"x\",\"created_at\":\"Mon Dec 14 13:00:00 +0000 2026\",\"user\":{\"id\":1,\"screen_name\":\"a\"}}");

        SendTwitterActivity send = sendShare();

        assertTrue(send.isFinishing());
        assertTrue(http.requests.toString(), http.requests.contains("POST /statuses/update.json"));
        String body = URLDecoder.decode(http.bodies.get("/statuses/update.json"), "UTF-8");
        assertTrue(body, body.contains("status=" + context.getString(R.string.sina_share)));
        assertTrue(http.authHeaders.get("/statuses/update.json").contains("oauth_token=\"tok123\""));
        assertEquals("Share success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPostIsReported() throws Exception {
        http.answer("/statuses/update.json", 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");

        SendTwitterActivity send = sendShare();

        assertTrue(send.isFinishing());
        assertEquals("Failed to share", ShadowToast.getTextOfLatestToast());
    }
}
