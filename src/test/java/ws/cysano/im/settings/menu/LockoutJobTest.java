package ws.cysano.im.settings.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.privatecall.R;

/**
 * Lock screen: the app comes back locked; the main password opens it again for the same
 * account, while a wrong password is counted and the screen stays.
 */
@RunWith(RobolectricTestRunner.class)
public class LockoutJobTest {
    private Context context;
    private int user;

    @Before
    public void signedIn() throws Exception {
        SettingsTestSupport.freshSession();
        user = SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
    }

    private LockoutActivity enter(String password) throws Exception {
        LockoutActivity lock = Robolectric.buildActivity(LockoutActivity.class).setup().get();
        ((EditText) lock.findViewById(R.id.lockout_password_editview)).setText(password);
        SettingsTestSupport.tap(lock, R.id.lockout_ok_btn);
        for (int i = 0; i < 30 && !lock.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return lock;
    }

    @Test
    public void mainPasswordUnlocks() throws Exception {
        LockoutActivity lock = enter("1357");

        assertTrue(lock.isFinishing());
        assertTrue(AppDataManager.peekInstance().isLoggedIn);
        assertEquals(user, AppDataManager.peekInstance().getCurrentUserId());
        assertEquals(0, SettingDao.getIntSetting("wrongLoginTime", context));
    }

    @Test
    public void wrongPasswordIsCounted() throws Exception {
        LockoutActivity lock = enter("2468");

        assertFalse(lock.isFinishing());
        assertEquals(1, SettingDao.getIntSetting("wrongLoginTime", context));
    }
}
