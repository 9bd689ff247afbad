package ws.cysano.im.account;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.login_registe.LoginSuccessListActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Sign-in job, the login records: a wrong and then the right password at the sign-in screen each
 * leave a record, the failed list shows the wrong password, the success list the sign-in with the
 * messages sent in its session, and
 * clearing the success list empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRecordsJobTest {

    @Test
    public void signInsAreListedAndCleared() throws InterruptedException {
        AccountTestSupport.signedInAccount("2468");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent()).setup().get();
        signIn.signIn("1357");
        signIn.signIn("2468");
        // The record of a sign-in is written on a background thread before the main screen opens.
        for (int i = 0; i < 100 && Shadows.shadowOf(signIn).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        // A message sent in this session counts on the session's own record.
        AppDataManager.peekInstance().getGroupSession().addMessageSendNum(1);

        LoginFailedListActivity failed = Robolectric.buildActivity(LoginFailedListActivity.class, new Intent()).setup().get();
        ListView failedList = (ListView) failed.findViewById(R.id.login_success_list_listview);
        assertEquals(1, failedList.getAdapter().getCount());
        View failedRow = failedList.getAdapter().getView(0, null, failedList);
        assertEquals("1357", ((TextView) failedRow.findViewById(
                R.id.login_failed_list_item_middle_password_value_textview)).getText().toString());

        LoginSuccessListActivity success = Robolectric.buildActivity(LoginSuccessListActivity.class, new Intent()).setup().get();
        ListView successList = (ListView) success.findViewById(R.id.login_success_list_listview);
        assertEquals(1, successList.getAdapter().getCount());
        View successRow = successList.getAdapter().getView(0, null, successList);
        assertFalse(((TextView) successRow.findViewById(R.id.login_success_list_item_middle_date_textview))
                .getText().toString().isEmpty());
        assertEquals("1", ((TextView) successRow.findViewById(
                R.id.login_success_list_item_middle_messagesent_value_textview)).getText().toString());

        success.findViewById(R.id.login_success_clearall_button).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();
        assertEquals(0, successList.getAdapter().getCount());
        assertEquals(View.VISIBLE, success.findViewById(R.id.tv_login_no_history).getVisibility());
    }
}
