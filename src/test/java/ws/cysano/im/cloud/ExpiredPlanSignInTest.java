package ws.cysano.im.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.model.backup.CloudSpaceQuota;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;

/**
 * Sign-in with only an expired cloud plan (no valid one): the balance answer's empty valid list
 * is passed over, the expired plan is kept, and the plan counts as expired.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredPlanSignInTest {

    @Test
    public void expiredPlanIsKeptAtSignIn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CloudTestSupport.freshSession();
        long me = CloudTestSupport.newAccount();
        ShadowJucoreAdpApi.grantCloudPackage(me, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 - 86400L * 3);
        CloudTestSupport.online(me);
        assertEquals("CM_AND_IAP_PREMIUM_VAULT", CloudPackageSettings.getVaultType(ctx));
        assertTrue(new CloudSpaceQuota().getVaultStatus().expired);
    }
}
