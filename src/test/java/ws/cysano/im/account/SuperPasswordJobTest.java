package ws.cysano.im.account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.my_account.MasterPasswordSecondAlertActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.my_account.SuperPasswordSearchActivity;
import ws.cysano.im.ui.my_account.SuperPasswordSecurityLocationActivity;
import ws.cysano.im.ui.my_account.SuperPasswordSetupGeoFenceChooseActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordActivity;
import ws.cysano.im.ui.my_account.SuperPasswordSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Super password job, its first step: the two entries must match before the security question
 * step opens with the new super password kept.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperPasswordJobTest {
    private static final String SUPER_PASSWORD = "abc12345";

    @Test
    public void mismatchRefusedThenSecurityQuestionOpens() throws InterruptedException {
        KexinApp.isStartupDone = true;
        Thread.sleep(800); // the previous test's tap is more than the double-tap window ago
        SetSuperPasswordActivity activity = Robolectric.buildActivity(SetSuperPasswordActivity.class, new Intent()).setup().get();
        EditText password = (EditText) activity.findViewById(R.id.set_super_password_edittext);
        EditText confirm = (EditText) activity.findViewById(R.id.set_super_password_confirm_edit);

        password.setText(SUPER_PASSWORD);
        confirm.setText(SUPER_PASSWORD + "9");
        activity.findViewById(R.id.set_super_password_next_step).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // A second tap within 0.7 s counts as a double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(800);
        password.setText(SUPER_PASSWORD);
        confirm.setText(SUPER_PASSWORD);
        activity.findViewById(R.id.set_super_password_next_step).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SuperPasswordSecurityQuestionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SUPER_PASSWORD, AppDataManager.superPassword);
    }

    /**
     * The first step takes the server's space address reply, and its auto-lock timer the resets,
     * from the app alone.
     */
    @Test
    public void firstStepTakesRepliesAndLockResetsFromTheAppAlone() {
        KexinApp.isStartupDone = true;
        Robolectric.buildActivity(SetSuperPasswordActivity.class, new Intent()).setup();
        assertTrue(AccountTestSupport.receiverNotExported(SetSuperPasswordActivity.class,
                "ws.cysano.im.model.constant.SET_SPACEURL"));
        assertTrue(AccountTestSupport.receiverNotExported(BaseActivity.class,
                "android.intent.action.RESET_SCREEN_LOCK_TIMER"));
    }

    /**
     * The security question step: without a chosen question the answer is closed; an answer
     * shorter than four characters is refused; a chosen question and answer go on to the
     * geo-fence, whose "enter an address" opens the address search.
     */
    @Test
    public void securityQuestionThenGeoFence() throws InterruptedException {
        KexinApp.isStartupDone = true;
        SuperPasswordSecurityQuestionActivity question = Robolectric.buildActivity(
                SuperPasswordSecurityQuestionActivity.class, new Intent()).setup().get();
        EditText answer = (EditText) question.findViewById(R.id.set_super_password_answer_edit_text);
        assertFalse(answer.isEnabled());

        Thread.sleep(800); // the previous test's tap is more than the double-tap window ago
        question.findViewById(R.id.choose_layout).performClick();
        Intent choose = Shadows.shadowOf(question).getNextStartedActivity();
        SelectSecurityQuestionActivity select = Robolectric.buildActivity(SelectSecurityQuestionActivity.class, choose)
                .setup().get();
        ListView list = (ListView) select.findViewById(R.id.security_question_listview);
        list.performItemClick(null, 2, 2);
        Shadows.shadowOf(question).receiveResult(choose, Shadows.shadowOf(select).getResultCode(),
                Shadows.shadowOf(select).getResultIntent());
        assertTrue(answer.isEnabled());

        Thread.sleep(800);
        answer.setText("Ab");
        question.findViewById(R.id.set_super_pwd_qusetion_next_step_tv).performClick();
        assertEquals(question.getString(R.string.shape_psw_answer_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(question).getNextStartedActivity());

        Thread.sleep(800);
        answer.setText("Rex the Dog");
        question.findViewById(R.id.set_super_pwd_qusetion_next_step_tv).performClick();
        Intent fence = Shadows.shadowOf(question).getNextStartedActivity();
        assertEquals(SuperPasswordSetupGeoFenceChooseActivity.class.getName(), fence.getComponent().getClassName());
        assertEquals("2", AppDataManager.peekInstance().securityQuestion);
        assertEquals("rex the dog", AppDataManager.peekInstance().securityAnswer);

        SuperPasswordSetupGeoFenceChooseActivity choice = Robolectric.buildActivity(
                SuperPasswordSetupGeoFenceChooseActivity.class, fence).setup().get();
        choice.findViewById(R.id.geo_fence_enter_an_address).performClick();
        Intent search = Shadows.shadowOf(choice).getNextStartedActivity();
        assertEquals(SuperPasswordSearchActivity.class.getName(), search.getComponent().getClassName());
        SuperPasswordSearchActivity searchScreen = Robolectric.buildActivity(SuperPasswordSearchActivity.class, search)
                .setup().get();
        assertNotNull(searchScreen.findViewById(R.id.set_super_password_search_edittext));
    }

    /**
     * "Use my location" on the geo-fence opens the location step, which takes the server's replies
     * (the changed super password, the space address) from the app alone.
     */
    @Test
    public void locationStepTakesRepliesFromTheAppAlone() {
        KexinApp.isStartupDone = true;
        SuperPasswordSetupGeoFenceChooseActivity choice = Robolectric.buildActivity(
                SuperPasswordSetupGeoFenceChooseActivity.class, new Intent()).setup().get();
        choice.findViewById(R.id.geo_fence_use_my_location).performClick();
        Intent location = Shadows.shadowOf(choice).getNextStartedActivity();
        assertEquals(SuperPasswordSecurityLocationActivity.class.getName(), location.getComponent().getClassName());
        Robolectric.buildActivity(SuperPasswordSecurityLocationActivity.class, location).setup();
        assertTrue(AccountTestSupport.receiverNotExported(SuperPasswordSecurityLocationActivity.class,
                "ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD"));
    }

    /**
     * The reminder to set a super password: closing the first alert shows the second; "I don't
     * care" there, said three times, stops the second alert from showing.
     */
    @Test
    public void reminderStopsAfterThreeRefusals() throws InterruptedException {
        KexinApp.isStartupDone = true;
        SetSuperPasswordAlertActivity first = Robolectric.buildActivity(SetSuperPasswordAlertActivity.class,
                new Intent()).setup().get();
        first.findViewById(R.id.set_super_password_top_close_textview).performClick();
        Intent second = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(MasterPasswordSecondAlertActivity.class.getName(), second.getComponent().getClassName());
        for (int i = 0; i < 3; i++) {
            MasterPasswordSecondAlertActivity alert = Robolectric.buildActivity(MasterPasswordSecondAlertActivity.class,
                    second).setup().get();
            assertFalse(alert.isFinishing());
            Thread.sleep(800);
            alert.findViewById(R.id.i_dont_care).performClick();
            assertTrue(alert.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(alert).getResultCode());
        }
        assertTrue(Robolectric.buildActivity(MasterPasswordSecondAlertActivity.class, second).setup().get().isFinishing());
    }

    /** The reminder stays open, and its button opens the first step of setting the super password. */
    @Test
    public void reminderStaysOpenAndLeadsToTheFirstStep() throws InterruptedException {
        KexinApp.isStartupDone = true;
        SetSuperPasswordAlertActivity alert = Robolectric.buildActivity(SetSuperPasswordAlertActivity.class,
                new Intent()).setup().get();
        assertFalse(alert.isFinishing());
        Thread.sleep(800);
        alert.findViewById(R.id.set_super_password_alert_btn).performClick();
        assertEquals(SetSuperPasswordActivity.class.getName(),
                Shadows.shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
    }
}
