package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.model.billing.BillingStore;
import ws.cysano.im.ui.cloud.CloudPackageInfoActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.privatecall.R;

/**
 * Cloud plan: a user without a plan picks one on the plan list and pays in the app store; the
 * store stand-in sells nothing, so the account stays without a cloud plan.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanSubscribeJobTest {

    @After
    public void clearStore() {
        BillingStore.clear();
    }

    @Test
    public void subscribingWithoutPaymentLeavesNoPlan() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // signed in, the core connected to the server
        CloudTestSupport.freshSession();
        CloudTestSupport.online(CloudTestSupport.newAccount());
        CloudPlanSubscribeActivity plans = Robolectric.buildActivity(CloudPlanSubscribeActivity.class).setup().get();
        ListView list = (ListView) plans.findViewById(R.id.gv_package);
        assertEquals(3, list.getAdapter().getCount());
        // the premium plan
        shadowOf(list).performItemClick(1);
        Intent info = shadowOf(plans).getNextStartedActivity();
        assertEquals(CloudPackageInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("CM_AND_IAP_PREMIUM_VAULT", info.getStringExtra("cloud_upgrade_productId"));

        CloudPackageInfoActivity screen = Robolectric.buildActivity(CloudPackageInfoActivity.class, info).setup().get();
        screen.findViewById(R.id.package_buy).performClick();
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(methods);
        shadowOf(methods).clickOnItem(0);
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndroidPayMainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("CM_AND_IAP_PREMIUM_VAULT", pay.getStringExtra("planId"));
        assertEquals(21, pay.getIntExtra("tag", 0));

        Robolectric.buildActivity(AndroidPayMainActivity.class, pay).setup();
        CloudTestSupport.settle();
        assertEquals("", CloudPackageSettings.getVaultType(ctx));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.package_buy).getVisibility());
    }
}
