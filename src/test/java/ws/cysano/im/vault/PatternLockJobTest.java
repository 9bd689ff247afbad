package ws.cysano.im.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.ui.graphical_psw.CreateDotLockActivity;
import ws.cysano.im.ui.graphical_psw.DrawDotLockActivity;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.privatecall.R;

/**
 * Pattern (dot) lock: a pattern is drawn twice to create the lock, kept for the account, and then
 * opens the lock screen; a wrong pattern costs an attempt, a short one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class PatternLockJobTest {
    private static final int[] DOT_IDS = { 0, R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5,
            R.id.dot6, R.id.dot7, R.id.dot8, R.id.dot9 };
    private int userId;
    private Application app;

    @Before
    public void setUp() {
        userId = VaultTestAccount.signUp();
        app = RuntimeEnvironment.getApplication();
        GrapicalTouchView.attemptsLeft = 5;
    }

    /** Draws the dots (numbers 1-9) with one finger on the screen's touch layer. */
    private static void draw(Activity screen, int... dots) {
        View touch = screen.findViewById(R.id.touch_view);
        int[] origin = new int[2];
        touch.getLocationOnScreen(origin);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            View dot = screen.findViewById(DOT_IDS[dots[i]]);
            int[] at = new int[2];
            dot.getLocationOnScreen(at);
            float x = at[0] - origin[0] + dot.getWidth() / 2f;
            float y = at[1] - origin[1] + dot.getHeight() / 2f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == dots.length - 1) {
                touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static void showDots() {
        // the dots come in one by one; touch is enabled after the last
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    @Test
    public void patternIsCreatedAndUnlocks() {
        CreateDotLockActivity create = Robolectric.buildActivity(CreateDotLockActivity.class).setup().get();
        showDots();
        draw(create, 1, 2, 3, 6);
        assertFalse(create.isFinishing());
        draw(create, 1, 2, 3, 6);
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
        String pattern = Shadows.shadowOf(create).getResultIntent().getStringExtra("dot_lock_value");
        assertEquals("1236", pattern);

        // kept for the account as the lock settings keep it
        AccountStore.writeLockData(userId, app, pattern);

        Intent open = new Intent(app, DrawDotLockActivity.class).putExtra("need_open_door", false);
        DrawDotLockActivity lock = Robolectric.buildActivity(DrawDotLockActivity.class, open).setup().get();
        showDots();
        draw(lock, 9, 8, 7, 4);
        assertFalse(lock.isFinishing());
        assertEquals(4, GrapicalTouchView.attemptsLeft);
        String shown = ((TextView) lock.findViewById(R.id.mid_textview)).getText().toString();
        assertTrue(shown, shown.contains("4"));

        draw(lock, 1, 2, 3, 6);
        assertTrue(lock.isFinishing());
        assertTrue(Shadows.shadowOf(lock).getResultIntent().getBooleanExtra("input_correct", false));
        assertEquals(5, GrapicalTouchView.attemptsLeft);
    }

    @Test
    public void shortOrDifferentPatternIsRefused() {
        CreateDotLockActivity create = Robolectric.buildActivity(CreateDotLockActivity.class).setup().get();
        showDots();
        draw(create, 1, 2, 3);
        TextView prompt = (TextView) create.findViewById(R.id.mid_textview);
        assertEquals(app.getString(R.string.shape_psw_too_short), prompt.getText().toString());
        draw(create, 1, 2, 3, 6);
        draw(create, 1, 4, 7, 8);
        assertEquals(app.getString(R.string.shape_psw_not_match), prompt.getText().toString());
        assertFalse(create.isFinishing());
    }
}
