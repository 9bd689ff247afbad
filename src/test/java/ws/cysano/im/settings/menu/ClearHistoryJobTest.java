package ws.cysano.im.settings.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.model.calllog.CallRecord;
import ws.cysano.im.model.update.UpdateEntry;
import ws.cysano.im.settings.SettingsTestSupport;
import ws.cysano.im.ui.others.MoreActivity;
import ws.cysano.privatecall.R;

/**
 * Settings menu, clear histories: from the settings tab the user clears the histories and
 * confirms; the account's call log and the failed sign-in records are gone and the app says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearHistoryJobTest {
    private Context context;
    private int user;

    @Before
    public void historiesStored() throws Exception {
        SettingsTestSupport.freshSession();
        user = SettingsTestSupport.signUp("1357");
        context = RuntimeEnvironment.getApplication();
        CallRecord call = new CallRecord();
        call.userId = user;
        call.number = "+15550003";
        call.dateText = "2026-12-14 10:00";
        CallLogDb.insertCallLog(call, context);
        UpdateEntry failed = new UpdateEntry();
        failed.version = "0000";
        failed.channel = "2026-12-14 10:05";
        FailedLoginTable.saveFailedLogin(failed, context);
    }

    @Test
    public void confirmedClearRemovesCallsAndFailedSignIns() throws Exception {
        assertEquals(1, CallLogDb.getCallLogsByAuthorityId(context, user).size());
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent()).setup().get();

        SettingsTestSupport.tap(more, R.id.setting_clearhistories_relativelayout);
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();

        String cleared = context.getString(R.string.Key_6102_history_cleared);
        Dialog done = null;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            done = ShadowDialog.getLatestDialog();
            TextView message = (TextView) done.findViewById(R.id.kexin_dialog_message_text);
            if (message != null && cleared.contentEquals(message.getText())) {
                break;
            }
        }
        assertEquals(cleared, ((TextView) done.findViewById(R.id.kexin_dialog_message_text)).getText().toString());
        assertTrue(CallLogDb.getCallLogsByAuthorityId(context, user).isEmpty());
        assertTrue(FailedLoginTable.getFailedLogins(context).isEmpty());
    }
}
