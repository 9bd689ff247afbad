package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.model.hide_app.HideAppUtil;
import ws.cysano.im.model.hide_app.ManageSpaceActivity;
import ws.cysano.im.ui.hidemode.HideSetActivity;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.hidemode.TestDialActivity;
import ws.cysano.privatecall.R;

/**
 * Hide mode: a dial code is set (kept encrypted), then the app is hidden: its launcher entry is
 * turned off and hide mode is on. An empty code is refused. The system's "manage space" screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HideModeJobTest {
    private Application app;

    @Before
    public void setUp() {
        VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dialCodeIsSetAndAppHidden() {
        HideSetPasswordActivity setCode = Robolectric.buildActivity(HideSetPasswordActivity.class).setup().get();
        ((EditText) setCode.findViewById(R.id.set_hide_password_edittext)).setText("5678");
        setCode.findViewById(R.id.set_hide_pw_sure_btn).performClick();

        assertEquals("5678", HideAppUtil.getLaunchKey(app));
        Intent test = Shadows.shadowOf(setCode).getNextStartedActivity();
        assertEquals(TestDialActivity.class.getName(), test.getComponent().getClassName());
        assertTrue(test.getBooleanExtra("isSetted", false));
        assertTrue(setCode.isFinishing());

        Intent hide = new Intent(app, HideSetActivity.class).putExtra("isSetted", true);
        HideSetActivity hideSet = Robolectric.buildActivity(HideSetActivity.class, hide).setup().get();
        hideSet.findViewById(R.id.hide_set_btn).performClick();

        ComponentName launcher = new ComponentName(app.getPackageName(), "ws.cysano.im.ui.login_registe.LauncherActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
        assertTrue(SecuritySettings.isHideMode(app));
        assertTrue(AppDataManager.peekInstance().getAppSettings().hideMode);
    }

    @Test
    public void emptyDialCodeIsRefused() {
        HideSetPasswordActivity setCode = Robolectric.buildActivity(HideSetPasswordActivity.class).setup().get();
        setCode.findViewById(R.id.set_hide_pw_sure_btn).performClick();
        assertNull(Shadows.shadowOf(setCode).getNextStartedActivity());
        assertTrue(!setCode.isFinishing());
    }

    @Test
    public void manageSpaceScreenTellsTheAppAndCloses() {
        ManageSpaceActivity manage = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        Intent told = Shadows.shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("ws.cysano.im.action.MANAGE_SPACE", told.getAction());
        assertEquals(app.getPackageName(), told.getPackage());
        assertTrue(manage.isFinishing());
    }
}
