package ws.cysano.im.account;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.user.MyProfileEditItemActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Profile job, editing the nickname: an empty nickname is refused with a warning and the screen
 * stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    @Test
    public void emptyNicknameIsRefused() {
        KexinApp.isStartupDone = true;
        // As stored from the server's profile: the gender is an index into R.array.gender.
        AppDataManager.getInstance(RuntimeEnvironment.getApplication()).getMyProfile().gender = "0";
        MyProfileEditItemActivity activity = Robolectric.buildActivity(MyProfileEditItemActivity.class,
                new Intent().putExtra("from", 1)).setup().get();
        ((EditText) activity.findViewById(R.id.my_profile_edit_fullname_textview)).setText("   ");
        activity.findViewById(R.id.my_profile_edit1_item_save).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
