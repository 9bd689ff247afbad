package ws.cysano.im.account;

import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * E-mail job, its entrance: for a new account, whose super password sign-up set, the More tab's
 * cloud row asks for an e-mail address first; the guide's link button opens the address form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EmailGuideJobTest {

    @Test
    public void cloudRowLeadsToTheAddressForm() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        AccountTestSupport.signUp("2468");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        GridView tabs = (GridView) main.findViewById(R.id.main_gridview);
        Shadows.shadowOf(tabs).populateItems();
        tabs.performItemClick(tabs.getChildAt(4), 4, 4);
        ShadowLooper.idleMainLooper();
        // the screens the main screen opened over itself at first are left unanswered
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
        }
        // the screens ignore a tap within 700 ms of the last one
        Thread.sleep(800);
        main.findViewById(R.id.setting_backup_relativelayout).performClick();
        Intent guideIntent = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(guideIntent);
        assertEquals(GuidePageLinkEmailActivity.class.getName(), guideIntent.getComponent().getClassName());

        GuidePageLinkEmailActivity guide = Robolectric.buildActivity(GuidePageLinkEmailActivity.class, guideIntent)
                .setup().get();
        guide.findViewById(R.id.link_email_button).performClick();
        Intent form = Shadows.shadowOf(guide).getNextStartedActivity();
        assertNotNull(form);
        assertEquals(NewSetupEmailActivity.class.getName(), form.getComponent().getClassName());
    }
}
