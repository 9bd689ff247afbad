package ws.cysano.im.settings.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.database3.MyProfileTable;
import ws.cysano.im.database3.RssSourceDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.cmn.QueryUserIdActivity;
import ws.cysano.im.ui.cmn.RssGuideActivity;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.privatecall.R;

/**
 * News edition: the first time a user with an account opens the news list, the guide comes
 * first; it stores the built-in news sources and its close button leads back to the list, and
 * the list opens directly from then on. The other edition of the app asks this one for the
 * user's id through the query screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RssGuideJobTest {
    private Context context;

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void guideStoresBuiltInSourcesOnce() throws Exception {
        RssNewsListActivity list = Robolectric.buildActivity(RssNewsListActivity.class).setup().get();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RssGuideActivity.class.getName(), next.getComponent().getClassName());

        RssGuideActivity guide = Robolectric.buildActivity(RssGuideActivity.class, next).setup().get();
        assertFalse(RssSourceDao.loadSystemRss(context).isEmpty());
        assertTrue(SettingDao.getBooleanSetting(PreferenceKeys.cmnGuideShownedKey, context));
        SettingsTestSupport.tap(guide, R.id.cmn_guide_close_button);
        assertTrue(guide.isFinishing());
        assertEquals(RssNewsListActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        RssNewsListActivity again = Robolectric.buildActivity(RssNewsListActivity.class).setup().get();
        assertFalse(again.isFinishing());
    }

    @Test
    public void queryScreenAnswersTheStoredUserId() {
        UserProfile profile = new UserProfile();
        profile.kexinId = 8000123L;
        MyProfileTable.insertProfile(profile, context);

        QueryUserIdActivity query = Robolectric.buildActivity(QueryUserIdActivity.class).create().get();

        assertTrue(query.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(query).getResultCode());
        assertEquals("8000123", shadowOf(query).getResultIntent().getStringExtra("kexinId"));
    }
}
