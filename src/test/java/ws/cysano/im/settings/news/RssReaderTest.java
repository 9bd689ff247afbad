package ws.cysano.im.settings.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.settings.LocalHttp;
import ws.cysano.im.ui.cmn.RssAddSourceActivity;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.cmn.rssmodel.RssFeed;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.privatecall.R;

/**
 * News reader: the user adds a source (a feed served on this machine) on the add-source screen;
 * the news list then loads that source and lists its stories.
 */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    private LocalHttp http;
    private Context context;

    @Before
    public void setUp() throws Exception {
        SettingsTestSupport.freshSession(); // a new session; the launcher has run
        http = new LocalHttp();
        http.answer("/feed.xml", 200, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<item><title>Local story</title><link>http://news.local/1</link>"
                + "<description>Body</description></item></channel></rss>");
        context = RuntimeEnvironment.getApplication();
        SettingDao.saveSetting(PreferenceKeys.cmnGuideShownedKey, true, context);
    }

    @After
    public void tearDown() {
        http.stop();
    }

    @Test
    public void emptyFieldIsRefused() {
        RssAddSourceActivity add = Robolectric.buildActivity(RssAddSourceActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.cmn_rss_add_source_name_edittext)).setText("Local");
        add.findViewById(R.id.cmn_rss_add_source_verify).performClick();

        assertEquals(context.getString(R.string.Key_6089_cmn_rss_add_source_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void addedSourceIsReadInTheNewsList() throws Exception {
        RssAddSourceActivity add = Robolectric.buildActivity(RssAddSourceActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.cmn_rss_add_source_name_edittext)).setText("Local");
        ((EditText) add.findViewById(R.id.cmn_rss_add_source_url_edittext)).setText(http.base() + "feed.xml");
        add.findViewById(R.id.cmn_rss_add_source_verify).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(add).getResultCode());

        // Only the added source is in use, so the list opens on it.
        int index = RssSourceDao.loadUsedRss(context).size() - 1;
        SettingDao.saveSetting(PreferenceKeys.cmnLastReadRssPosKey, index, context);
        RssNewsListActivity list = Robolectric.buildActivity(RssNewsListActivity.class).setup().get();
        ListView news = (ListView) list.findViewById(R.id.cmn_rss_news_list);
        for (int i = 0; i < 50 && news.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(http.requests.contains("GET /feed.xml"));
        assertEquals(1, news.getAdapter().getCount());
        assertEquals("Local story", ((RssFeed) news.getAdapter().getItem(0)).getTitle());
    }
}
