package ws.cysano.im.calls;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.virtual_number.protocol.records.SessionRecord;
import ws.cysano.im.ui.call.AddPrivateNumberGuideActivity;
import ws.cysano.im.ui.privatenumber.PrivateCallActivity;
import ws.cysano.im.ui.privatenumber.PrivateDialActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calling out from a private number: the number typed on the dial pad is called from the chosen
 * private number on the private call screen, which applies for the call with both numbers. Without
 * a private number the call button leads to the add-number guide.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFromPrivateNumberJobTest {
    private static final String LOCAL = "12125550100";

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    private void type(GridView pad, String digits) {
        for (char c : digits.toCharArray()) {
            // positions 0 to 8 are 1 to 9, 10 is 0
            int position = c == '0' ? 10 : c - '1';
            shadowOf(pad).performItemClick(position);
        }
    }

    @Test
    public void dialedNumberIsCalledFromPrivateNumber() {
        CallsTestSupport.addNumber(LOCAL, 30);
        Intent start = new Intent().putExtra("localPhoneNumber", LOCAL).putExtra("count", 1);
        PrivateDialActivity dial = Robolectric.buildActivity(PrivateDialActivity.class, start).setup().get();
        GridView pad = (GridView) dial.findViewById(R.id.gv_dial_pad);
        shadowOf(pad).populateItems();
        type(pad, "13105550199");
        assertEquals("13105550199", ((EditText) dial.findViewById(R.id.edt_dial_number)).getText().toString());
        dial.findViewById(R.id.iv_dial_delete).performClick();
        type(pad, "8");

        dial.findViewById(R.id.btn_dial_call).performClick();
        Intent call = shadowOf(dial).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(PrivateCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("13105550198", call.getStringExtra("phoneNumber"));
        assertEquals("1", call.getStringExtra("targetCountryCode"));
        assertEquals(LOCAL, call.getStringExtra("localNumber"));
        assertEquals("1", call.getStringExtra("localCountryCode"));

        // the call screen applies for the call from the US network: the session holds both
        // numbers and their codes
        TelephonyManager telephony = (TelephonyManager) dial.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("us");
        Robolectric.buildActivity(PrivateCallActivity.class, call).setup();
        SessionRecord session = AppDataManager.peekInstance().pstnCall;
        assertNotNull(session);
        assertEquals(1, session.mode);
        assertEquals(LOCAL, session.hostName);
        assertEquals("13105550198", session.token);
        assertEquals(1, session.flags);
        assertEquals(1, session.protocol);
    }

    @Test
    public void withoutPrivateNumberCallLeadsToGuide() {
        Intent start = new Intent().putExtra("activityType", "AddPrivateNumberGuideActivity");
        PrivateDialActivity dial = Robolectric.buildActivity(PrivateDialActivity.class, start).setup().get();
        GridView pad = (GridView) dial.findViewById(R.id.gv_dial_pad);
        shadowOf(pad).populateItems();
        type(pad, "555");
        dial.findViewById(R.id.btn_dial_call).performClick();
        Intent next = shadowOf(dial).getNextStartedActivity();
        assertEquals(AddPrivateNumberGuideActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AppDataManager.peekInstance().pstnCall);
    }
}
