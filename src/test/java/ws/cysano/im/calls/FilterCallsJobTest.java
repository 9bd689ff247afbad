package ws.cysano.im.calls;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.ui.privatenumber.PrivateBlockCallActivity;
import ws.cysano.im.ui.privatenumber.PrivateContactPermissionActivity;
import ws.cysano.im.ui.privatenumber.PrivateFilterActivity;
import ws.cysano.im.ui.privatenumber.PrivateSetNumListActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Filtering calls to a private number: the filter screen of the number leads to who may call,
 * the blocked numbers and the handling of blocked calls; choosing to reject blocked calls is
 * kept with the number when the screen is left. A number the user does not have closes the
 * filter screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterCallsJobTest {
    private static final String NUMBER = "12125550122";

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    @Test
    public void blockedCallsAreRejectedAfterChoosingReject() {
        CallsTestSupport.addNumber(NUMBER, 30);
        Intent start = new Intent().putExtra("phone_number", NUMBER);
        PrivateFilterActivity filter = Robolectric.buildActivity(PrivateFilterActivity.class, start).setup().get();

        filter.findViewById(R.id.private_filter_permission_layout).performClick();
        assertEquals(PrivateContactPermissionActivity.class.getName(),
                shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
        filter.findViewById(R.id.private_filter_blacklist_layout).performClick();
        Intent blackList = shadowOf(filter).getNextStartedActivity();
        assertEquals(PrivateSetNumListActivity.class.getName(), blackList.getComponent().getClassName());
        assertEquals(2, blackList.getIntExtra("type", 0));
        filter.findViewById(R.id.private_filter_block_call_layout).performClick();
        Intent blockIntent = shadowOf(filter).getNextStartedActivity();
        assertEquals(PrivateBlockCallActivity.class.getName(), blockIntent.getComponent().getClassName());
        assertEquals(NUMBER, blockIntent.getStringExtra("phone_number"));

        // the number starts with blocked calls going to voicemail
        PrivateBlockCallActivity block = Robolectric.buildActivity(PrivateBlockCallActivity.class, blockIntent)
                .setup().get();
        assertEquals(View.VISIBLE, block.findViewById(R.id.private_block_call_voicemail_imageview).getVisibility());
        block.findViewById(R.id.private_block_call_reject_relativelayout).performClick();
        assertEquals(View.VISIBLE, block.findViewById(R.id.private_block_call_reject_imageview).getVisibility());
        assertEquals(View.GONE, block.findViewById(R.id.private_block_call_voicemail_imageview).getVisibility());
        block.findViewById(R.id.private_block_call_back_btn).performClick();
        assertTrue(block.isFinishing());

        PhoneBean stored = PrivateNumberTableOperation.getFirstPhoneBean(CallsTestSupport.userId(), NUMBER);
        assertEquals(1, stored.visibility);
    }

    @Test
    public void unknownNumberClosesFilter() {
        Intent start = new Intent().putExtra("phone_number", "12125550999");
        PrivateFilterActivity filter = Robolectric.buildActivity(PrivateFilterActivity.class, start).setup().get();
        assertTrue(filter.isFinishing());
    }
}
