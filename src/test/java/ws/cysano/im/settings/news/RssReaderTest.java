package ws.cysano.im.settings.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.settings.LocalHttp;
import ws.cysano.im.ui.cmn.RssAddSourceActivity;
import ws.cysano.im.ui.cmn.RssEditSourceActivity;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.cmn.rssmodel.RssFeed;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.privatecall.R;

/**
 * News reader: from the news list's menu the user opens the source editor, its "+" the
 * add-source screen, and adds a source (a feed served on this machine); back on the list, the
 * source picked from the menu loads and lists its stories.
 */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    private LocalHttp http;
    private Context context;
    private RssEditSourceActivity edit;
    private Intent editRequest;
    private ShadowActivity.IntentForResult toAdd;

    @Before
    public void setUp() throws Exception {
        SettingsTestSupport.freshSession(); // a new session; the launcher has run
        http = new LocalHttp();
        http.answer("/feed.xml", 200, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<item><title>Local story</title><link>http://news.local/1</link>"
                + "<description>Body</description></item></channel></rss>");
        context = RuntimeEnvironment.getApplication();
        // an account on this device, past the news guide: the list starts with no source to fetch
        SettingsTestSupport.signUp("1357");
        SettingDao.saveSetting(PreferenceKeys.cmnGuideShownedKey, true, context);
    }

    /** The news list's menu, its title (the source editor) and the editor's "+". */
    private RssAddSourceActivity openAddSource(RssNewsListActivity list) {
        list.findViewById(R.id.cmn_rss_news_top_menu_btn).performClick();
        list.findViewById(R.id.cmn_rss_left_slidemenu_title).performClick();
        ShadowActivity.IntentForResult toEdit = Shadows.shadowOf(list).getNextStartedActivityForResult();
        assertEquals(RssEditSourceActivity.class.getName(), toEdit.intent.getComponent().getClassName());
        edit = Robolectric.buildActivity(RssEditSourceActivity.class, toEdit.intent).setup().get();
        editRequest = toEdit.intent;
        edit.findViewById(R.id.cmn_rss_head_info_img).performClick();
        toAdd = Shadows.shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(RssAddSourceActivity.class.getName(), toAdd.intent.getComponent().getClassName());
        return Robolectric.buildActivity(RssAddSourceActivity.class, toAdd.intent).setup().get();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    @Test
    public void emptyFieldIsRefused() {
        RssNewsListActivity list = Robolectric.buildActivity(RssNewsListActivity.class).setup().get();
        RssAddSourceActivity add = openAddSource(list);
        ((EditText) add.findViewById(R.id.cmn_rss_add_source_name_edittext)).setText("Local");
        add.findViewById(R.id.cmn_rss_add_source_verify).performClick();

        assertEquals(context.getString(R.string.Key_6089_cmn_rss_add_source_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // its back button leaves the form
        add.findViewById(R.id.cmn_rss_head_back_btn).performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void addedSourceIsReadInTheNewsList() throws Exception {
        RssNewsListActivity list = Robolectric.buildActivity(RssNewsListActivity.class).setup().get();
        RssAddSourceActivity add = openAddSource(list);
        ((EditText) add.findViewById(R.id.cmn_rss_add_source_name_edittext)).setText("Local");
        ((EditText) add.findViewById(R.id.cmn_rss_add_source_url_edittext)).setText(http.base() + "feed.xml");
        add.findViewById(R.id.cmn_rss_add_source_verify).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
        Shadows.shadowOf(edit).receiveResult(toAdd.intent, Activity.RESULT_OK, null);

        // the editor's back button returns to the list, whose menu now holds the source
        edit.findViewById(R.id.cmn_rss_head_back_btn).performClick();
        assertTrue(edit.isFinishing());
        Shadows.shadowOf(list).receiveResult(editRequest, Shadows.shadowOf(edit).getResultCode(), null);
        ListView sources = (ListView) list.findViewById(R.id.cmn_rss_left_slidemenu_list);
        assertEquals(1, sources.getAdapter().getCount());
        Shadows.shadowOf(sources).populateItems();
        Shadows.shadowOf(sources).performItemClick(0);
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
