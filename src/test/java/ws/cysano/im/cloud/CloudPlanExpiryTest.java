package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.backup.CloudSpaceQuota;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;

/** Cloud plan job: the plan's end time decides expiry; the expired screen shows how long ago. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlanExpiryTest {

    private static final long DAY = 24 * 60 * 60;

    @Test
    public void expiredPlanIsShownAsExpired() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppDataManager.getInstance(ctx);
        CloudPackageSettings.setVaultType(ctx, "CM_AND_IAP_STANDARD_VAULT");
        CloudPackageSettings.setTimeValue(ctx, PreferenceKeys.cloudPackageEndTimeKey,
                System.currentTimeMillis() / 1000 - 3 * DAY - 100);
        CloudSpaceQuota.QuotaInfo status = new CloudSpaceQuota().getVaultStatus();
        assertTrue(status.expired);
        assertEquals(4, status.daysLeft);

        CloudBackupExpiredActivity activity =
                Robolectric.buildActivity(CloudBackupExpiredActivity.class).setup().get();
        TextView expiration = (TextView) activity.findViewById(ws.cysano.privatecall.R.id.expired_package_expiration);
        assertEquals(activity.getString(ws.cysano.privatecall.R.string.Key_6557_expired, 4L),
                expiration.getText().toString());
    }
}
