package ws.cysano.im.settings.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import ws.cysano.im.ui.others.DownloadHelper;
import ws.cysano.im.ui.others.RecommendApp;
import ws.cysano.im.ui.others.RecommendAppActivity;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.privatecall.R;

/**
 * Recommended apps: the list shows the apps of this build's channel, and the download button of
 * a row hands its apk to the download manager (the download manager stand-in fetches nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppTest {

    @Before
    public void startedApp() throws Exception {
        SettingsTestSupport.freshSession(); // a new session; the launcher has run
    }

    @Test
    public void downloadButtonQueuesTheAppsApk() {
        RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv);
        assertEquals(2, list.getAdapter().getCount()); // channel "google": no channel-only app
        RecommendApp first = (RecommendApp) list.getAdapter().getItem(0);

        View row = list.getAdapter().getView(0, null, list);
        Button download = (Button) ((ViewGroup) row).getChildAt(2);
        assertEquals(activity.getString(R.string.recommend_app_download), download.getText().toString());
        download.performClick();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        assertEquals(1, shadowDm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(0));
        assertEquals(first.downloadUrl, request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith(first.fileName + ".apk"));
        assertTrue(request.getDestination().getPath().startsWith(DownloadHelper.getDownloadDir()));
    }
}
