package ws.cysano.im.account;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.others.firstguide.FirstGuideActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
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
}
