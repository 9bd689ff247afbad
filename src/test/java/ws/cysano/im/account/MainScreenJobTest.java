package ws.cysano.im.account;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;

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
}
