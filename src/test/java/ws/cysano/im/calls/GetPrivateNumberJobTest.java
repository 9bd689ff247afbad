package ws.cysano.im.calls;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import ws.cysano.im.privatenumber.bean.CodeBean;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.privatenumber.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.privatenumber.PrivateMultiCountryListActivity;
import ws.cysano.im.ui.privatenumber.PrivateMultiCountrySelectNumberActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPhoneNumberActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Getting a private number: the get-a-number screen starts on the US, the country list changes
 * it, and the number choice opens on the screen that country uses; offline only the network
 * error shows. On the US number screen, letters typed in the search list the area codes of the
 * cities they begin.
 */
@RunWith(RobolectricTestRunner.class)
public class GetPrivateNumberJobTest {

    @Before
    public void freshSession() throws Exception {
        CallsTestSupport.freshSession();
    }

    @Test
    public void countryChosenFromListDecidesNumberScreen() {
        PrivateGetAPhoneNumberActivity hub = Robolectric.buildActivity(PrivateGetAPhoneNumberActivity.class, new Intent())
                .setup().get();
        TextView countryName = (TextView) hub.findViewById(R.id.private_get_number_country_name);
        assertEquals(hub.getString(R.string.Key_6401_US), countryName.getText().toString());

        // US: numbers are chosen by area code
        hub.findViewById(R.id.btn_apply).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(PrivateSelectPhoneNumberActivity.class.getName(), next.getComponent().getClassName());

        // the country list, opened from the country row, returns the UK
        hub.findViewById(R.id.private_get_number_country_layout).performClick();
        ShadowActivity.IntentForResult forList = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(PrivateMultiCountryListActivity.class.getName(), forList.intent.getComponent().getClassName());
        PrivateMultiCountryListActivity list = Robolectric.buildActivity(PrivateMultiCountryListActivity.class,
                forList.intent).setup().get();
        ListView countries = (ListView) list.findViewById(R.id.country_listview);
        shadowOf(countries).populateItems();
        shadowOf(countries).performItemClick(3);
        assertTrue(list.isFinishing());
        Intent chosen = shadowOf(list).getResultIntent();
        assertEquals(44, chosen.getIntExtra("code", 0));
        shadowOf(hub).receiveResult(forList.intent, shadowOf(list).getResultCode(), chosen);
        assertEquals(hub.getString(R.string.Key_6407_UK), countryName.getText().toString());

        // UK numbers are chosen on the multi-country screen, for country code 44
        hub.findViewById(R.id.btn_apply).performClick();
        next = shadowOf(hub).getNextStartedActivity();
        assertEquals(PrivateMultiCountrySelectNumberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(44, next.getIntExtra("country_code", 0));
    }

    @Test
    public void offlineShowsNetworkErrorOnly() {
        // the app started on a device with its storage ready, then the device lost its network
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup();
        ws.cysano.im.account.AccountTestSupport.network(false);
        PrivateGetAPhoneNumberActivity hub = Robolectric.buildActivity(PrivateGetAPhoneNumberActivity.class, new Intent())
                .setup().get();
        hub.findViewById(R.id.btn_apply).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(hub.getString(R.string.net_error2),
                ((TextView) error.findViewById(R.id.kexin_dialog_message_text)).getText().toString());
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void cityLettersListItsAreaCodes() {
        PrivateGetAPhoneNumberActivity hub = Robolectric.buildActivity(PrivateGetAPhoneNumberActivity.class, new Intent())
                .setup().get();
        hub.findViewById(R.id.btn_apply).performClick();
        PrivateSelectPhoneNumberActivity select = Robolectric.buildActivity(PrivateSelectPhoneNumberActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) select.findViewById(R.id.edt_code)).setText("phil");

        ListView codes = (ListView) select.findViewById(R.id.lv_phone);
        java.util.Set<Integer> found = new java.util.TreeSet<Integer>();
        for (int i = 0; i < codes.getAdapter().getCount(); i++) {
            Object row = codes.getAdapter().getItem(i);
            if (row instanceof CodeBean) {
                assertEquals("Philadelphia", ((CodeBean) row).note);
                found.add(((CodeBean) row).areaCode);
            }
        }
        assertEquals(new java.util.TreeSet<Integer>(java.util.Arrays.asList(215, 267)), found);
    }
}
