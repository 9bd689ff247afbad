package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.cloud.CloudFirstRestoreOperationActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudRestoreOperationActivity;
import ws.cysano.im.ui.login_registe.CloudRecoverPickupActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.privatecall.R;

/**
 * Restore on signing in again, for an account made by sign-up: its call to a friend and a hidden
 * contact's head picture backed up from the cloud screen and lost from the phone. The first
 * restore brings the account's database back at once and sends the user to sign in; the vault
 * tab then offers to restore the vault, which brings the head picture back.
 */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen; below 320 x 480 pixels the welcome screen first warns about the display.
@Config(qualifiers = "w360dp-h640dp")
public class FirstRestoreJobTest {

    @Test
    public void firstRestoreBringsCallsBackThenTheVaultOfferTheHeadPicture() throws Exception {
        CloudTestSupport.deviceReady();
        AccountTestSupport.signUp("2468");
        final CMCoreService core = CloudTestSupport.startedCore();
        Intent cloud = CloudTestSupport.cloudAfterSignUp();
        long bob = ShadowJucoreAdpApi.registerAccount("Bob");
        long bobId = ShadowJucoreAdpApi.publicIdOf(bob);
        CloudTestSupport.befriend(bob);
        CloudTestSupport.callFirstFriend();
        File picture = new File(CloudTestSupport.hiddenContactWithPicture("Ann Lee"));
        CloudTestSupport.backUp(Robolectric.buildActivity(CloudOperationChooseActivity.class, cloud).setup().get(), core);

        // the phone's data is lost; the account signs in again
        DatabaseSchema.getInstance().getWritableDatabase().execSQL("delete from calllog");
        assertTrue(picture.delete());
        // so are the old screens (their vault tabs would fetch the cloud keys beside the sign-in's own fetch)
        for (ActivityController<MainActivity> screen : ws.cysano.im.social.SocialTestSupport.mainScreens) {
            screen.pause().stop().destroy();
        }
        FirstLoginActivity login = AccountTestSupport.firstLogin("me@example.com");
        AccountTestSupport.firstLoginPassword(login, "2468");
        ActivityController<CloudFirstRestoreOperationActivity> firstScreen = Robolectric.buildActivity(
                CloudFirstRestoreOperationActivity.class,
                AccountTestSupport.awaitStarted(login, CloudFirstRestoreOperationActivity.class)).setup();
        CloudFirstRestoreOperationActivity first = firstScreen.get();
        // the restore closes every screen, itself too, which then goes as on a device, and opens sign-in again
        CloudTestSupport.waitFor(60, () -> assertTrue(first.isFinishing()));
        firstScreen.pause().stop().destroy();
        Intent again = AccountTestSupport.awaitStarted(first, SignInActivity.class);
        // the restore ends its work after that
        CloudTestSupport.waitFor(60, new Runnable() {
            @Override
            public void run() {
                assertEquals(0, core.cloudState);
            }
        });
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, again).setup().get();
        // the device reports the app's task on top and its screen on
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = again.getComponent();
        Shadows.shadowOf((ActivityManager) signIn.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        Shadows.shadowOf((PowerManager) signIn.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
        assertEquals(1, CloudTestSupport.queryInt("select count(*) from calllog where isVoipCall = 1 and kId = " + bobId));

        ((EditText) signIn.findViewById(R.id.lockout_password_editview)).setText("2468");
        // the sign-in ignores a tap within 3 s of the last one
        Thread.sleep(3100);
        signIn.findViewById(R.id.lockout_ok_btn).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                AccountTestSupport.awaitStarted(signIn, MainActivity.class)).setup().get();
        GridView tabs = (GridView) main.findViewById(R.id.main_gridview);
        Shadows.shadowOf(tabs).populateItems();
        tabs.performItemClick(tabs.getChildAt(3), 3, 3);
        Intent offer = AccountTestSupport.awaitStarted(main, CloudRecoverPickupActivity.class);
        CloudRecoverPickupActivity pickup = Robolectric.buildActivity(CloudRecoverPickupActivity.class, offer)
                .setup().get();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog)).performItemClick(null, 0, 0);
        Shadows.shadowOf(main).receiveResult(offer, Shadows.shadowOf(pickup).getResultCode(),
                Shadows.shadowOf(pickup).getResultIntent());
        CloudRestoreOperationActivity restore = Robolectric.buildActivity(CloudRestoreOperationActivity.class,
                AccountTestSupport.awaitStarted(main, CloudRestoreOperationActivity.class)).setup().get();
        Thread.sleep(800);
        CloudTestSupport.restore(restore, core);
        assertTrue(picture.exists());
    }
}
