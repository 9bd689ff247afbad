package ws.cysano.im.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import ws.cysano.im.account.AccountTestSupport;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.model.billing.BillingStore;
import ws.cysano.im.model.billing.IabHelper;
import ws.cysano.im.model.billing.IabResult;
import ws.cysano.im.model.billing.Inventory;
import ws.cysano.im.model.billing.Purchase;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.privatecall.R;

/**
 * Pay in the app store: from the upgrade screen the private call app offers only the app store;
 * the order is made, the store stand-in refuses the purchase, and nothing becomes premium.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStorePayJobTest {
    private static final String SKU = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT";

    @After
    public void clearStore() {
        BillingStore.clear();
    }

    @Test
    public void buyPremiumInAppStoreEndsUnpaid() {
        // signed in, the core connected to the server
        AccountTestSupport.signedInAccount("2468");
        AccountTestSupport.connect();
        AccountTestSupport.online();
        AdvancedVersionActivity screen = Robolectric.buildActivity(AdvancedVersionActivity.class).setup().get();
        screen.findViewById(R.id.buy_button).performClick();

        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(methods);
        assertEquals(1, methods.getListView().getAdapter().getCount());
        shadowOf(methods).clickOnItem(0);

        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndroidPayMainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(SKU, pay.getStringExtra("planId"));
        assertEquals(16, pay.getIntExtra("tag", 0));

        Robolectric.buildActivity(AndroidPayMainActivity.class, pay).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(PurchaseTableOperation.findAndroidPayPurchase(RuntimeEnvironment.getApplication(), SKU, 96125487));
        assertFalse(PremiumFeatures.isPremiumPurchased());
    }

    @Test
    public void ownedPurchaseWithoutValidSignatureIsNotAccepted() throws Exception {
        BillingStore.own(new Purchase("inapp", "{\"productId\":\"" + SKU.toLowerCase()
                + "\",\"developerPayload\":\"p1\",\"purchaseToken\":\"t1\"}", "bm90IGEgc2lnbmF0dXJl"));
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu5VbmjvUtQJ8Usfo9Xziq/g2SzgAgfjyXgcU7fTL6o13iAAJ/CDAPYU7Vry5VbCda61pw33MjhZ4Fe5cIZgxvHfNSL6wDRUjdNyCid8NDeEfpdhbgYqGq8A2EM8X4s3qt6mh15hCc3L7zt8QYLvlmb9mDORrvvAd71gm7S3QLfyZ7WwTRB6KSqeKdLo4qvpgQLaZ51geQYDXjMgU91qrGzr16TbBQHHOJli9caOdavVjAxXD0nYNVVHnlpyGre4r/LOnVqsAEmwPhyFLA6LvgQEc3Zg02c6ZO9VSXeaWp6cwntrZRiIDrgqNdjaJb/rEJMdWfLgA9vRbJZXKAKjvxwIDAQAB");
        final Inventory[] found = new Inventory[1];
        helper.startSetup(null);
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(SKU.toLowerCase());
        helper.queryInventoryAsync(skus, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                found[0] = inv;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(found[0]);
        assertNull(found[0].getPurchase(SKU.toLowerCase()));
    }
}
