package ws.cysano.im.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.CloudRecoverPickupActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in job: an account made the way the app stores a main password, then the sign-in screen
 * with an empty, a wrong and the right password.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    private static final String PASSWORD = "2468";

    @Before
    public void makeAccount() {
        KexinApp.isStartupDone = true;
        // The app keeps its database and settings in singletons, which outlive a single test.
        SettingDao.saveSetting("wrongLoginTime", 0, RuntimeEnvironment.getApplication());
        if (new CryptoIdentifier().resolveEntity(PASSWORD) != null) {
            return;
        }
        LocalKeyManager keyManager = new LocalKeyManager();
        keyManager.generateOwnerKey();
        ProfileDetail profile = new ProfileDetail();
        profile.sortOrder = 1;
        profile.name = new CryptoIdentifier().computeDoubleHash(PASSWORD);
        profile.thumbnail = keyManager.encryptSaltedPassword(PASSWORD);
        profile.displayName = "main";
        assertTrue(AccountStore.saveAccount(profile, RuntimeEnvironment.getApplication()));
        keyManager.addFirstUserKey(profile.groupId);
    }

    private SignInActivity start() {
        return Robolectric.buildActivity(SignInActivity.class, new Intent()).setup().get();
    }

    private void enter(SignInActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.lockout_password_editview)).setText(password);
        activity.findViewById(R.id.lockout_ok_btn).performClick();
    }

    @Test
    public void emptyPasswordIsIgnored() {
        SignInActivity activity = start();
        activity.signIn("");
        assertEquals(0, SettingDao.getIntSetting("wrongLoginTime", activity));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsCountedAndWarned() {
        SignInActivity activity = start();
        enter(activity, "1357");
        assertEquals(1, SettingDao.getIntSetting("wrongLoginTime", activity));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fiveWrongPasswordsLockSignIn() {
        SignInActivity activity = start();
        for (int i = 0; i < 5; i++) {
            activity.signIn("1357");
        }
        assertEquals(5, SettingDao.getIntSetting("wrongLoginTime", activity));
        // While locked even the right password does not open the account.
        activity.signIn(PASSWORD);
        assertEquals(5, SettingDao.getIntSetting("wrongLoginTime", activity));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightPasswordOpensTheMainScreen() {
        SignInActivity activity = start();
        activity.signIn(PASSWORD);
        // The account's data loads on a background thread before the main screen opens.
        for (int i = 0; i < 200 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, SettingDao.getIntSetting("wrongLoginTime", activity));
    }

    /** After sign-in the vault offers to restore from the cloud; "never remind" goes back as type 3. */
    @Test
    public void cloudRestoreChoiceIsReturned() {
        CloudRecoverPickupActivity pickup = Robolectric.buildActivity(CloudRecoverPickupActivity.class, new Intent()).setup().get();
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        android.widget.ListView items = (android.widget.ListView) menu.findViewById(R.id.lv_dialog);
        items.performItemClick(null, 2, 2);
        assertTrue(pickup.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(pickup).getResultCode());
        assertEquals(3, Shadows.shadowOf(pickup).getResultIntent().getIntExtra("type", 0));
    }
}
