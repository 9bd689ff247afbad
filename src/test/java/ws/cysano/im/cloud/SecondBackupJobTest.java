package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.privatecall.R;

/**
 * A second backup in the same run of the app: a call to a friend backed up from the cloud screen,
 * one more call, a second backup; once the calls are lost from the phone, the restore screen
 * brings both back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SecondBackupJobTest {

    @Test
    public void secondBackupTakesWhatCameSinceTheFirst() throws Exception {
        CloudTestSupport.deviceReady();
        AccountTestSupport.signUp("2468");
        CMCoreService core = CloudTestSupport.startedCore();
        Intent cloud = CloudTestSupport.cloudAfterSignUp();
        long bob = ShadowJucoreAdpApi.registerAccount("Bob");
        CloudTestSupport.befriend(bob);
        CloudTestSupport.callFirstFriend();
        CloudOperationChooseActivity choose = Robolectric.buildActivity(CloudOperationChooseActivity.class, cloud)
                .setup().get();
        CloudTestSupport.backUp(choose, core);
        CloudTestSupport.callFirstFriend();
        CloudTestSupport.backUp(choose, core);

        // the calls are lost from the phone
        DatabaseSchema.getInstance().getWritableDatabase().execSQL("delete from calllog");
        CloudTestSupport.restoreFrom(choose, core);
        assertEquals(2, CloudTestSupport.queryInt("select count(*) from calllog where isVoipCall = 1 and kId = "
                + ShadowJucoreAdpApi.publicIdOf(bob)));
    }
}
