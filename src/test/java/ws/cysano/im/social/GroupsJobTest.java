package ws.cysano.im.social;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.ui.group.GroupAddMemberWhenCreateActivity;
import ws.cysano.im.ui.group.GroupNewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups job: a new circle is named on the new-group screen and handed to the member picker; a
 * name already taken by a circle is refused with a warning.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobTest {

    @Before
    public void freshSession() throws Exception {
        SocialTestSupport.freshSession();
    }

    private GroupNewActivity start() {
        return Robolectric.buildActivity(GroupNewActivity.class, new Intent()).setup().get();
    }

    @Test
    public void newCircleNameGoesToMemberPicker() throws Exception {
        GroupNewActivity activity = start();
        EditText name = (EditText) activity.findViewById(R.id.group_new_edittext);
        assertFalse(activity.findViewById(R.id.group_new_ok_btn).isEnabled());
        name.setText("Hikers");
        assertTrue(activity.findViewById(R.id.group_new_ok_btn).isEnabled());
        SocialTestSupport.pause();
        activity.findViewById(R.id.group_new_ok_btn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GroupAddMemberWhenCreateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hikers", next.getStringExtra("NewGroupName"));
    }

    @Test
    public void takenCircleNameIsRefused() throws Exception {
        AppDataManager.peekInstance().getFriendIndex().addCircle("Hikers");
        GroupNewActivity activity = start();
        ((EditText) activity.findViewById(R.id.group_new_edittext)).setText("Hikers");
        SocialTestSupport.pause();
        activity.findViewById(R.id.group_new_ok_btn).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
    }
}
