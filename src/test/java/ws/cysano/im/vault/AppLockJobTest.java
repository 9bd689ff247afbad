package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import ws.cysano.im.database3.LockAppTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.applockmanager.AppLockManager;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.applockmanager.AppLockPwdActivity;
import ws.cysano.privatecall.R;

/**
 * App lock: an app of the device is locked in the app lock manager, the lock service is told,
 * and the lock screen put over it lets it through once unlocked. An expired trial locks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobTest {
    private static final String GALLERY = "com.example.gallery";
    private Application app;

    @Before
    public void setUp() {
        VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = GALLERY;
        info.name = "Gallery";
        info.nonLocalizedLabel = "Gallery";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = GALLERY;
        pkg.applicationInfo = info;
        pm.installPackage(pkg);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = GALLERY;
        activity.name = GALLERY + ".Main";
        activity.applicationInfo = info;
        activity.nonLocalizedLabel = "Gallery";
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = activity;
        launcher.nonLocalizedLabel = "Gallery";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addResolveInfoForIntent(main, launcher);
    }

    /** The "startOnAppLock" start of the lock service among the services started so far. */
    private Intent lockServiceStart() {
        Intent service;
        while ((service = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (CMCoreService.class.getName().equals(service.getComponent().getClassName())
                    && "startOnAppLock".equals(service.getStringExtra("startReason"))) {
                return service;
            }
        }
        return null;
    }

    @After
    public void restoreTrial() {
        // the trial start is kept for the whole device, not per account
        AppLockManager.setFirstTimeMillis(app, 0);
    }

    @Test
    public void lockedAppIsCoveredAndUnlocked() {
        AppLockManager.setFirstTimeMillis(app, 0);
        AppLockManagerActivity manager = Robolectric.buildActivity(AppLockManagerActivity.class).setup().get();
        ListView apps = (ListView) manager.findViewById(R.id.app_lock_manager_listview);
        ShadowLooper.idleMainLooper();
        assertEquals(1, apps.getAdapter().getCount());
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(apps).performItemClick(0);

        LockAppData data = LockAppTable.getLockAppData(GALLERY);
        assertEquals(1, data.getIsLockOn());
        assertTrue(AppLockManager.getInstance(app).containsPackage(0, GALLERY));
        assertEquals("1", ((TextView) manager.findViewById(R.id.app_lock_manager_count_textview)).getText().toString());
        Intent service = lockServiceStart();
        assertTrue(service != null);
        assertEquals(GALLERY, service.getStringExtra("packageName"));

        // the service puts the lock screen over the gallery
        Intent cover = new Intent(app, AppLockPwdActivity.class).putExtra("packageName", GALLERY);
        AppLockPwdActivity lock = Robolectric.buildActivity(AppLockPwdActivity.class, cover).setup().get();
        assertEquals("Gallery", ((TextView) lock.findViewById(R.id.app_lock_pwd_name_textview)).getText().toString());
        lock.findViewById(R.id.app_lock_pwd_unlock_btn).performClick();
        assertTrue(lock.isFinishing());
        assertTrue(PreferenceKeys.getBooleanDefaultFalse("applock_pwdstatus", app));
        assertEquals(GALLERY, PreferenceKeys.getString2("applock_openpackname", app));
    }

    @Test
    public void expiredTrialLocksNothing() {
        // trial started 31 days ago, no premium
        AppLockManager.setFirstTimeMillis(app, System.currentTimeMillis() / 1000 - 31L * 24 * 3600);
        AppLockManagerActivity manager = Robolectric.buildActivity(AppLockManagerActivity.class).setup().get();
        ListView apps = (ListView) manager.findViewById(R.id.app_lock_manager_listview);
        ShadowLooper.idleMainLooper();
        VaultTestAccount.waitPastDoubleTapGuard();
        Shadows.shadowOf(apps).performItemClick(0);
        assertTrue(LockAppTable.getLockAppData(GALLERY) == null);
        assertTrue(lockServiceStart() == null);
    }
}
