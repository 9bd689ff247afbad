package ws.cysano.im.account;

import android.content.Intent;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageAllActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageNewPrivateNumberActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.guide_page.version2.MainActivityTrans;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.others.firstguide.FirstGuideActivity;
import ws.cysano.im.ui.view.BaseFragmentActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * First-run guide job: four pages; the start button of the last one opens the welcome screen and
 * closes the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstGuideJobTest {

    @Test
    public void lastPageStartsTheWelcomeScreen() {
        Intent intent = new Intent().putExtra("PageIndex", 3);
        FirstGuideActivity guide = Robolectric.buildActivity(FirstGuideActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.firstguide_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        ShadowLooper.idleMainLooper();

        guide.findViewById(R.id.page3_start_btn).performClick();
        Intent next = Shadows.shadowOf(guide).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    /** The guide's auto-lock timer is reset by the app's own broadcasts alone. */
    @Test
    public void guideLockTimerIsResetByTheAppAlone() {
        Robolectric.buildActivity(FirstGuideActivity.class, new Intent()).setup();
        assertTrue(AccountTestSupport.receiverNotExported(BaseFragmentActivity.class,
                "android.intent.action.RESET_SCREEN_LOCK_TIMER"));
    }

    /** A shortcut to a page of the app goes through MainActivityTrans, which first opens the guide. */
    @Test
    public void mainActivityTransOpensTheGuide() {
        KexinApp.isStartupDone = true;
        MainActivityTrans trans = Robolectric.buildActivity(MainActivityTrans.class,
                new Intent().putExtra("index", 0)).setup().get();
        Intent next = Shadows.shadowOf(trans).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FirstGuideActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A new customer's main screen opens the guide of the three features; start needs a pick,
     * back does not leave, and the pick (calls) becomes the main screen's tab.
     */
    @Test
    public void newCustomerGuidePicksTheTab() {
        KexinApp.isStartupDone = true;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("newCustomer", true)).setup();
        ShadowLooper.idleMainLooper();
        Intent guideIntent = null;
        for (Intent started = Shadows.shadowOf(main.get()).getNextStartedActivity(); started != null && guideIntent == null;
                started = Shadows.shadowOf(main.get()).getNextStartedActivity()) {
            if (GuidePageAllActivity.class.getName().equals(started.getComponent().getClassName())) {
                guideIntent = started;
            }
        }
        assertNotNull(guideIntent);

        GuidePageAllActivity guide = Robolectric.buildActivity(GuidePageAllActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.start_button).performClick();
        assertFalse(guide.isFinishing());
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(guide.isFinishing());
        guide.findViewById(R.id.private_calling_linearlayout).performClick();
        guide.findViewById(R.id.start_button).performClick();
        assertTrue(guide.isFinishing());

        main.pause();
        Shadows.shadowOf(main.get()).receiveResult(guideIntent, Shadows.shadowOf(guide).getResultCode(),
                Shadows.shadowOf(guide).getResultIntent());
        main.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.main_pagers)).getCurrentItem());
    }

    /**
     * With no private number yet, the profile's private number row first shows its guide, which
     * goes on to the number screen; after that the guide does not show again.
     */
    @Test
    public void privateNumberGuideShowsOnce() throws InterruptedException {
        KexinApp.isStartupDone = true;
        MyProfileEditActivity profile = Robolectric.buildActivity(MyProfileEditActivity.class, new Intent()).setup().get();
        // The profile screen ignores a tap within 1 s of the last one (of any screen).
        Thread.sleep(1000);
        profile.findViewById(R.id.rl_private_number_main).performClick();
        Intent guideIntent = Shadows.shadowOf(profile).getNextStartedActivity();
        assertNotNull(guideIntent);
        assertEquals(GuidePageNewPrivateNumberActivity.class.getName(), guideIntent.getComponent().getClassName());

        GuidePageNewPrivateNumberActivity guide = Robolectric.buildActivity(GuidePageNewPrivateNumberActivity.class,
                guideIntent).setup().get();
        guide.findViewById(R.id.select_phone_number_button).performClick();
        Intent numbers = Shadows.shadowOf(guide).getNextStartedActivity();
        assertEquals(PrivatePhoneNumberManagerActivity.class.getName(), numbers.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        Thread.sleep(1000);
        profile.findViewById(R.id.rl_private_number_main).performClick();
        Intent again = Shadows.shadowOf(profile).getNextStartedActivity();
        assertTrue(again == null
                || !GuidePageNewPrivateNumberActivity.class.getName().equals(again.getComponent().getClassName()));
    }
}
