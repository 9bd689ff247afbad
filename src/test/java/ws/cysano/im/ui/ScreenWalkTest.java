package ws.cysano.im.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.ui.login_registe.LauncherActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.privatecall.R;

/**
 * The screens within three touches of the start on a 360x740 dp phone, reached as a user reaches
 * them by taps from the launcher: every visible control on each screen and dialog has a size, lies
 * on the screen (below it only inside a scrolling list or view) and is what a touch at its centre
 * reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
    private final List<Dialog> seen = new ArrayList<>();

    /** In Germany, so the launcher asks for consent first. */
    @Test
    @Config(qualifiers = "+de-rDE")
    public void everyControlFromTheStartIsOnScreenAndReachedByTouch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Dialog consent = check("launcher", launcher);
        if (consent != null) {
            consent.findViewById(R.id.gdpr_agree_btn).performClick();
        }
        ActivityController<WelcomeActivity> welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class,
                AccountTestSupport.awaitStarted(launcher, WelcomeActivity.class)).setup();
        WelcomeActivity welcome = welcomeScreen.get();
        check("welcome", welcome);
        // the welcome screen ignores a tap within 0.7 s of the last one
        Thread.sleep(800);
        welcome.findViewById(R.id.login_2_textview).performClick();
        Activity alert = open(welcome, FirstLoginAlertActivity.class);
        check("sign-in alert", alert);
        Thread.sleep(800);
        alert.findViewById(R.id.first_login_alert_btn).performClick();
        check("sign-in", open(alert, FirstLoginActivity.class));
        // back on the welcome screen, as after the back key: it goes under and comes up again
        welcomeScreen.pause().stop().restart().start().resume();

        Thread.sleep(800);
        welcome.findViewById(R.id.activation_signup_btn).performClick();
        SetupPasswordActivity setup = open(welcome, SetupPasswordActivity.class);
        check("password", setup);
        ((EditText) setup.findViewById(R.id.password_name_edittext)).setText("Me");
        ((EditText) setup.findViewById(R.id.password_edittext)).setText("pw123456");
        ((EditText) setup.findViewById(R.id.password_confirm_edit)).setText("pw123456");
        // the password screen ignores a tap within 2 s of the last one
        Thread.sleep(2100);
        setup.findViewById(R.id.password_recover_account_done_textview).performClick();
        Dialog confirm = check("password", setup);
        assertNotNull(confirm);
        confirm.findViewById(R.id.kexin_dialog_positive_button).performClick();
        MainActivity main = open(setup, MainActivity.class);
        check("main", main);
        GridView grid = (GridView) main.findViewById(R.id.main_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            AccountTestSupport.settle();
            check("main tab " + i, main);
        }
    }

    private <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        Intent started = AccountTestSupport.awaitStarted(from, screen);
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        AccountTestSupport.settle();
        return activity;
    }

    /** Checks the screen and the dialog newly shown over it, if any, and returns that dialog. */
    private Dialog check(String screen, Activity activity) {
        AccountTestSupport.settle();
        check(screen, activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || seen.contains(dialog)) {
            return null;
        }
        seen.add(dialog);
        check(screen + " dialog", dialog.getWindow().getDecorView());
        return dialog;
    }

    private static void check(String screen, View root) {
        List<String> faults = new ArrayList<>();
        walk(screen, root, root, null, faults);
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** clip: what the scrolling views holding this view show of the screen, or null if none. */
    private static void walk(String screen, View root, View view, Rect clip, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect r = rect(view);
        Rect display = new Rect(0, 0, root.getResources().getDisplayMetrics().widthPixels,
                root.getResources().getDisplayMetrics().heightPixels);
        String name = screen + ": " + name(view) + " at " + r.toShortString();
        // a list with nothing in it has nothing to touch
        boolean empty = view instanceof AdapterView && (((AdapterView<?>) view).getAdapter() == null
                || ((AdapterView<?>) view).getAdapter().isEmpty());
        if ((view.hasOnClickListeners() || view.isClickable()) && !empty) {
            if (r.isEmpty()) {
                faults.add(name + " has no size");
            } else if (r.left < 0 || r.right > display.right) {
                faults.add(name + " is off the screen's sides");
            } else if (clip == null && (r.top < 0 || r.bottom > display.bottom)) {
                faults.add(name + " is off the screen's top or bottom");
            } else if ((clip == null ? display : clip).contains(r.centerX(), r.centerY())) {
                View touched = touched(root, r.centerX(), r.centerY());
                if (touched == null || !(inside(touched, view) || inside(view, touched))) {
                    faults.add(name + " is covered: a touch at its centre reaches "
                            + (touched == null ? "nothing" : name(touched)));
                }
            }
        }
        if (view instanceof ViewGroup) {
            Rect shown = clip;
            if (view instanceof ScrollView || view instanceof AbsListView) {
                shown = new Rect(r);
                if (!shown.intersect(clip == null ? display : clip)) {
                    shown.setEmpty();
                }
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // the pages of a pager beside the shown one are off the screen till swiped to
                if (!(view instanceof ViewPager) || Rect.intersects(rect(child), r)) {
                    walk(screen, root, child, shown, faults);
                }
            }
        }
    }

    /** Down from the root, taking the last visible child holding the point: the first clickable. */
    private static View touched(View view, int x, int y) {
        while (view != null && !view.isClickable()) {
            View next = null;
            int last = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1;
            for (int i = last; i >= 0 && next == null; i--) {
                View child = ((ViewGroup) view).getChildAt(i);
                next = child.getVisibility() == View.VISIBLE && rect(child).contains(x, y) ? child : null;
            }
            view = next;
        }
        return view;
    }

    /** Whether the view is the ancestor or itself. */
    private static boolean inside(View view, View ancestor) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static Rect rect(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId() == View.NO_ID ? 0 : view.getId());
        } catch (RuntimeException noName) {
            return view.getClass().getSimpleName();
        }
    }
}
