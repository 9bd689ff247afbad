package ws.cysano.im.account;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Main screen job: the main screen opens with its five tabs (messages, calls, friends, vault,
 * more) in the bottom grid and in the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    @Test
    public void mainScreenShowsFiveTabs() {
        KexinApp.isStartupDone = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();

        String[] titles = activity.getResources().getStringArray(R.array.main_bottom_array);
        assertEquals(5, titles.length);
        assertEquals(titles.length, ((GridView) activity.findViewById(R.id.main_gridview)).getAdapter().getCount());
        assertEquals(titles.length, ((ViewPager) activity.findViewById(R.id.main_pagers)).getAdapter().getCount());
    }

    /** The main screen's auto-lock timer is reset by the app's own broadcasts alone. */
    @Test
    public void lockTimerIsResetByTheAppAlone() {
        KexinApp.isStartupDone = true;
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        assertTrue(AccountTestSupport.receiverNotExported(BaseActivity.class,
                "android.intent.action.RESET_SCREEN_LOCK_TIMER"));
    }

    /**
     * Back on the main screen goes to the home screen; with "lock in background" on, coming back
     * to the app from the background opens the lock screen.
     */
    @Test
    public void backGoesHomeAndReturnLocks() {
        KexinApp.isStartupDone = true;
        AppDataManager.getInstance(RuntimeEnvironment.getApplication()).getAppSettings().autoLockInBackground = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(activity).clearNextStartedActivities();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // The app goes to the background, then comes back to the front.
        setImportance(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        controller.pause().stop();
        setImportance(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller.restart().start().resume();
        Intent lock = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(lock);
        assertEquals(LockoutActivity.class.getName(), lock.getComponent().getClassName());
    }

    private static void setImportance(MainActivity activity, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        Shadows.shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
