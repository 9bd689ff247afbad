package ws.cysano.im.chat;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.MessageSettingsActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Message settings of a chat: the chat's menu opens its settings; turning on "send original
 * photos" and "delete on both sides" there is kept with the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Before
    public void session() throws Exception {
        ChatTestSupport.freshSession();
        ChatTestSupport.addFriend(100002L, 8000002L, "Carol");
        ChatTestSupport.startCoreService("100002");
    }

    @Test
    public void settingsAreKeptWithTheChat() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListViewActivity.class);
        intent.putExtra("groupType", 0);
        intent.putExtra("groupId", "100002");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.settle();
        ChatTestSupport.pause();
        chat.findViewById(R.id.chat_slide_menu_setting_relativelayout).performClick();
        Intent settingsIntent = shadowOf(chat).getNextStartedActivity();
        assertNotNull(settingsIntent);
        assertEquals(MessageSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        MessageSettingsActivity settings = Robolectric.buildActivity(MessageSettingsActivity.class, settingsIntent)
                .setup().get();
        ChatTestSupport.pause();
        ((CMCheckBox) settings.findViewById(R.id.message_setting_orignialpic_checkbox)).performClick();
        ChatTestSupport.pause();
        ((CMCheckBox) settings.findViewById(R.id.message_setting_sycdelete_checkbox)).performClick();

        ChatGroup group = ChatGroupDao.getChatGroupById(RuntimeEnvironment.getApplication(),
                settingsIntent.getIntExtra("chatGroupId", 0));
        assertNotNull(group);
        assertEquals(1, group.sendOriginalPhoto);
        assertEquals(1, group.synchronizedDelete);
    }
}
