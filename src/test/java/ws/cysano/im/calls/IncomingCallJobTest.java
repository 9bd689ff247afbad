package ws.cysano.im.calls;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.social.SocialTestSupport;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.login_registe.LauncherActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * An incoming call: the app started from the launcher and signed in, its core service started as
 * the main screen starts it; a friend's device calls, and the app opens the receive-call screen
 * for that friend.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {

    @Test
    public void friendsCallOpensTheReceiveCallScreen() throws Exception {
        // this device has an account and was online as "Me"; Bob is a friend of Me on the server
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        long me = AccountTestSupport.online();
        long bob = ShadowJucoreAdpApi.registerAccount("Bob");
        ShadowJucoreAdpApi.makeFriends(me, bob);
        SocialTestSupport.registerPublicKey(bob);

        // the phone's storage card is in, with room on it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // the ring tone the call screen plays is a short sound the player can open
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());

        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AccountTestSupport.settle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        ((EditText) signIn.findViewById(R.id.lockout_password_editview)).setText("2468");
        signIn.findViewById(R.id.lockout_ok_btn).performClick();
        CallsTestSupport.waitFor(() -> assertNotNull(shadowOf(signIn).peekNextStartedActivity()));
        next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();

        // the system starts the core service with each start the app asked for
        ServiceController<CMCoreService> core = null;
        int startId = 0;
        for (Intent start = shadowOf(app).getNextStartedService(); start != null;
                start = shadowOf(app).getNextStartedService()) {
            if (CMCoreService.class.getName().equals(start.getComponent().getClassName())) {
                core = core == null ? Robolectric.buildService(CMCoreService.class, start).create()
                        : core.withIntent(start);
                core.startCommand(0, ++startId);
            }
        }
        assertNotNull(core);
        CallsTestSupport.waitFor(() -> assertNotNull(ws.cysano.im.service.MessageDispatcher.messageListener));
        AccountTestSupport.settle();

        // Bob's device invites this one to a call in the form the app's call screen sends it: its
        // stream, the session, its address (high, low), its node, the message id, its user id
        long inviteId = 77;
        String meta = "{\"2\":[\"2_1\",3,5,0,0,1," + inviteId + "," + bob + "]}\0";
        ShadowJucoreAdpApi.sendMessage(bob, me, 6, 0, "Call Invite\0".getBytes("UTF-8"), meta.getBytes("UTF-8"));
        AccountTestSupport.settle();

        Intent ring = shadowOf(app).getNextStartedActivity();
        while (ring != null && (ring.getComponent() == null
                || !ReceiveCallActivity.class.getName().equals(ring.getComponent().getClassName()))) {
            ring = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(ring);
        assertEquals(bob, ((Friend) ring.getSerializableExtra("friend")).userId);
        ReceiveCallActivity screen = Robolectric.buildActivity(ReceiveCallActivity.class, ring).setup().get();
        assertFalse(screen.isFinishing());
    }
}
