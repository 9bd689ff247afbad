package ws.cysano.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.login_registe.LauncherActivity;

/**
 * The host's part of starting the app (README: `mvn -B test -Dtest=AppTour`): Robolectric creates
 * KexinApp from the manifest, LauncherActivity starts, its posted work runs, and each activity it
 * starts is followed; every screen reached is printed with its visible texts. The host is a phone
 * with its storage mounted and free space on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTour {
    @Test
    public void tour() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Class<? extends Activity> next = LauncherActivity.class;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int screen = 0; screen < 10 && next != null; screen++) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(next, intent).setup();
            Activity activity = controller.get();
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            List<String> texts = new ArrayList<>();
            if (activity.getWindow() != null) {
                collect(activity.getWindow().getDecorView(), texts);
            }
            System.out.println("SCREEN " + activity.getClass().getName() + " " + texts);
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            next = null;
            if (started != null && started.getComponent() != null) {
                try {
                    next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    intent = started;
                } catch (ClassNotFoundException e) {
                    System.out.println("NOT BUILT " + started.getComponent().getClassName());
                }
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
