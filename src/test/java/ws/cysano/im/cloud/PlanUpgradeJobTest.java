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
import ws.cysano.im.ui.cloud.CloudBackupSettingActivity;
import ws.cysano.im.ui.cloud.CloudPackageRefillUpgradeNewActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;
import ws.cysano.privatecall.R;

/**
 * Cloud plan upgrade: from the cloud settings a user with the basic plan picks a bigger one and
 * pays in the app store; nothing is sold, so the basic plan stays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanUpgradeJobTest {

    @After
    public void clearStore() {
        BillingStore.clear();
    }

    @Test
    public void upgradeWithoutPaymentKeepsThePlan() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // signed in, the core connected to the server
        CloudTestSupport.freshSession();
        CloudTestSupport.online(CloudTestSupport.newAccount());
        // the plan this account has (a test's own setting)
        CloudPackageSettings.setVaultType(ctx, "CM_AND_IAP_BASIC_VAULT");
        Intent open = new Intent(ctx, CloudBackupSettingActivity.class).putExtra("productId", "CM_AND_IAP_BASIC_VAULT");
        CloudBackupSettingActivity settings = Robolectric.buildActivity(CloudBackupSettingActivity.class, open).setup().get();
        settings.findViewById(R.id.package_upgrade).performClick();
        Intent subscribe = shadowOf(settings).getNextStartedActivity();
        assertEquals(CloudPlanSubscribeActivity.class.getName(), subscribe.getComponent().getClassName());

        CloudPlanSubscribeActivity plans = Robolectric.buildActivity(CloudPlanSubscribeActivity.class, subscribe).setup().get();
        ListView list = (ListView) plans.findViewById(R.id.gv_package);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        Intent upgrade = shadowOf(plans).getNextStartedActivity();
        assertEquals(CloudPackageRefillUpgradeNewActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("CM_AND_IAP_SUPER_VAULT", upgrade.getStringExtra("cloud_upgrade_productId"));

        CloudPackageRefillUpgradeNewActivity screen = Robolectric.buildActivity(CloudPackageRefillUpgradeNewActivity.class, upgrade).setup().get();
        screen.findViewById(R.id.cloud_plan_refill_upgrade_buy).performClick();
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(methods);
        shadowOf(methods).clickOnItem(0);
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndroidPayMainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("CM_AND_IAP_SUPER_VAULT", pay.getStringExtra("planId"));

        Robolectric.buildActivity(AndroidPayMainActivity.class, pay).setup();
        CloudTestSupport.settle();
        assertEquals("CM_AND_IAP_BASIC_VAULT", CloudPackageSettings.getVaultType(ctx));
    }
}
