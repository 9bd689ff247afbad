package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.cloud.CloudFirstRestoreOperationActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;

/**
 * Restore after the first sign-in on a device: the first-restore screen fetches the account's
 * backup at once, brings its data back and sends the user to sign in again.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRestoreJobTest {

    @Test
    public void firstRestoreBringsCallHistoryBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        CloudTestSupport.deviceReady();
        final CMCoreService core = CloudTestSupport.startCoreService();
        long bob = CloudTestSupport.backedUpCallWithBob(core);

        // the local data is lost
        DatabaseSchema.getInstance().getWritableDatabase().execSQL("delete from calllog");
        assertEquals(0, CloudTestSupport.queryInt("select count(*) from calllog"));

        Intent first = new Intent(ctx, CloudFirstRestoreOperationActivity.class)
                .putExtra("userID", ShadowJucoreAdpApi.selfUserId())
                .putExtra("kexinId", ShadowJucoreAdpApi.publicIdOf(ShadowJucoreAdpApi.selfUserId())).putExtra("pwd", "2468");
        final CloudFirstRestoreOperationActivity screen =
                Robolectric.buildActivity(CloudFirstRestoreOperationActivity.class, first).setup().get();
        CloudTestSupport.waitFor(60, new Runnable() {
            @Override
            public void run() {
                Intent next = Shadows.shadowOf(screen).peekNextStartedActivity();
                assertNotNull(next);
                assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
            }
        });
        assertTrue(SettingDao.getBooleanSetting(PreferenceKeys.cloudRecoverKey, ctx));
        assertEquals(1, CloudTestSupport.queryInt("select count(*) from calllog where isVoipCall = 1 and kId = "
                + bob + " and callTime = '00:42'"));
    }
}
