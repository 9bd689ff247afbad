package ws.cysano.im.settings.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.settings.LocalHttp;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.DownloadHelper;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.update.DownloadCMActivity;
import ws.cysano.privatecall.R;

/**
 * Update: from the upgrade offer (DownloadCMActivity) the user opens the upgrade screen, which
 * asks the update server (a server on this machine, set in the settings) for the version list and
 * hands the apk of this build's channel to the download manager.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDownloadTest {
    private LocalHttp http;
    private Context context;

    @Before
    public void setUp() throws Exception {
        SettingsTestSupport.freshSession(); // a new session; the launcher has run
        http = new LocalHttp();
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the previous test's tap is more than the double-tap window ago
        SettingsTestSupport.pause();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    @Test
    public void offerLeadsToUpgradeScreen() {
        Intent offer = new Intent(context, DownloadCMActivity.class).putExtra("enterance", "momo");
        DownloadCMActivity activity = Robolectric.buildActivity(DownloadCMActivity.class, offer).setup().get();
        TextView intro = (TextView) activity.findViewById(R.id.download_cm_introduce_textview);
        assertTrue(intro.getText().toString().contains(context.getString(R.string.upgrade_name_momo)));

        // The setup button is wired through the layout's onClick.
        activity.findViewById(R.id.download_cm_setup_btn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeFormalVersionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The update server offers version 99.0 of the google channel, and upgrade is tapped. */
    private void tapUpgradeWithVersion99Served() throws Exception {
        PreferenceKeys.putString2(DownloadHelper.KEY_UPDATE_SERVER_URL, http.base(), context);
        http.answer("/simple_version", 200, http.base() + "versions.json");
        http.answer("/versions.json", 200, "{\"cysaNo\":[{\"channel\":\"google\",\"version\":\"99.0\","
                + "\"name\":\"cysaNo\",\"size\":1234,\"url\":\"" + http.base() + "cysaNo.apk\"}]}");
        UpgradeFormalVersionActivity activity = Robolectric.buildActivity(UpgradeFormalVersionActivity.class).setup().get();

        ((Button) activity.findViewById(R.id.btn_upgrade_version)).performClick();
        waitFor(activity);
    }

    @Test
    public void upgradeDownloadsTheChannelsApk() throws Exception {
        tapUpgradeWithVersion99Served();

        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(methods);
        shadowOf(methods).clickOnItem(1); // DownloadManager

        assertEquals("cysaNo_99.0_1234",
                PreferenceKeys.getString2("upgrade_formal_version_download_name", context));
        long id = PreferenceKeys.getLong2("upgrade_formal_version_download_id", context);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        assertEquals(http.base() + "cysaNo.apk", request.getUri().toString());
        assertTrue(http.requests.contains("GET /versions.json"));
    }

    @Test
    public void fullStorageSaysTheDownloadCannotStart() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100, 100);
        tapUpgradeWithVersion99Served();

        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof ws.cysano.im.ui.view.MessageDialog);
        assertEquals(context.getString(R.string.upgrade_download_error),
                ((TextView) shown.findViewById(R.id.kexin_dialog_message_text)).getText().toString());
    }

    @Test
    public void noUpdateServerShowsTimeout() throws Exception {
        UpgradeFormalVersionActivity activity = Robolectric.buildActivity(UpgradeFormalVersionActivity.class).setup().get();

        ((Button) activity.findViewById(R.id.btn_upgrade_version)).performClick();
        waitFor(activity);

        assertTrue(http.requests.isEmpty());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ws.cysano.im.ui.view.MessageDialog);
    }

    /** Lets the check thread answer, then runs what it posted to the screen. */
    private void waitFor(UpgradeFormalVersionActivity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            if (ShadowAlertDialog.getLatestAlertDialog() != null
                    || org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ws.cysano.im.ui.view.MessageDialog) {
                return;
            }
        }
    }
}
