package ws.cysano.im.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.privatecall.R;

/**
 * Premium features: the upgrade screen shows the premium product as not bought (the store and
 * the server stand-ins sell nothing) and opens the premium settings pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesJobTest {

    @After
    public void dropLocalFlags() {
        // the app's data manager outlives one test; leave its stored flags unpaid
        Context context = AppDataManager.peekInstance().getContext();
        PremiumFeatures.setFeaturePurchased(false, context, "PremiumPart1FeatursPurchase");
        PremiumFeatures.setFeaturePurchased(false, context, "PremiumPart2FeatursPurchase");
    }

    @Test
    public void upgradeScreenOffersPurchaseAndOpensSettingsPage() {
        AdvancedVersionActivity screen = Robolectric.buildActivity(AdvancedVersionActivity.class).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_button).getVisibility());
        TextView title = (TextView) screen.findViewById(R.id.mid_text_view);
        assertEquals(screen.getString(R.string.advan_ver_tip3), title.getText().toString());

        screen.findViewById(R.id.locksrcn_layout).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdvancedVerSetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("PageIndex", -1));

        AdvancedVerSetActivity settings = Robolectric.buildActivity(AdvancedVerSetActivity.class, next).setup().get();
        assertNotNull(settings.findViewById(R.id.viewpager));
    }

    @Test
    public void premiumCountsOnlyForBothPartsTogether() {
        Context context = AppDataManager.peekInstance().getContext();
        assertFalse(PremiumFeatures.isPremiumPurchased());

        // part 2 alone never counts
        PremiumFeatures.setFeaturePurchased(true, context, "PremiumPart2FeatursPurchase");
        assertFalse(PremiumFeatures.isPremiumPurchased());

        PremiumFeatures.setFeaturePurchased(true, context, "PremiumPart1FeatursPurchase");
        assertTrue(PremiumFeatures.isPremiumPurchased());
    }
}
