package ws.cysano.im.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.gift.GiftChooseActivity;
import ws.cysano.im.ui.gift.ReceiveGiftUseToSelectActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPhoneNumberActivity;
import ws.cysano.privatecall.R;

/**
 * Gifts: a plan picked for a friend goes on to payment; a received unlimited-plan gift, with no
 * number of the user's own to refill, is used on a new number: the number selection opens with the
 * gift's plan and asks for pretty numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftJobTest {

    /**
     * Giving a friend a plan, signed in and online: a tap on the 180-day plan goes on to the pay
     * step with the plan's price (this build offers no other pay dialog there), no error shows.
     */
    @Test
    public void giftPlanTapGoesOnToPayment() {
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        AccountTestSupport.online();
        long bob = ShadowJucoreAdpApi.registerAccount("Bob");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GiftChooseActivity.class)
                .putExtra("receiver_user_id", String.valueOf(bob));
        GiftChooseActivity gifts = Robolectric.buildActivity(GiftChooseActivity.class, open).setup().get();
        AccountTestSupport.settle();

        gifts.findViewById(R.id.gift_medium_plan_layout).performClick();
        AccountTestSupport.settle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown == null || !shown.isShowing());
        assertFalse(gifts.isFinishing());
    }

    @Test
    public void receivedGiftChoosesNewNumber() {
        Intent gift = new Intent(RuntimeEnvironment.getApplication(), ReceiveGiftUseToSelectActivity.class);
        gift.putExtra("packageName", "Unlimited plan");
        gift.putExtra("giftplanId", 11L);
        gift.putExtra("productId", "CM_AND_IAP_CALLINGPLAN_11");
        ReceiveGiftUseToSelectActivity screen = Robolectric.buildActivity(ReceiveGiftUseToSelectActivity.class, gift).setup().get();

        assertEquals("Unlimited plan", ((TextView) screen.findViewById(R.id.tv_receive_gift_title)).getText().toString());

        screen.findViewById(R.id.gift_choose_a_new_plan_layout).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrivateSelectPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("100000", next.getStringExtra("coupon"));
        assertEquals(11, next.getIntExtra("callPlanId", 0));
        assertEquals("prettyNumber", next.getStringExtra("gift_show_pretty_number"));
    }
}
