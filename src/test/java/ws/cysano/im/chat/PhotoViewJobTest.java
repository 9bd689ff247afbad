package ws.cysano.im.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Viewing a photo of the chat: tapping a sent photo's row opens the full photo view, which shows
 * the photo decrypted from the chat's store.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewJobTest {

    @Test
    public void tappedPhotoShowsInFull() throws Exception {
        ChatTestSupport.freshSession();
        ChatTestSupport.online();
        long carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(ws.cysano.im.JucoreAdp.Jucore.myUserId, carol);
        ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        ChatTestSupport.startCoreService(String.valueOf(carol));
        ChatTestSupport.storageCardIn();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatListViewActivity.class);
        start.putExtra("groupType", 0);
        start.putExtra("groupId", String.valueOf(carol));
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, start)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.settle();
        ChatTestSupport.pickPhoto(chat);

        final ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
        final View[] photoRow = new View[1];
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                ListAdapter rows = list.getAdapter();
                for (int i = 0; i < rows.getCount(); i++) {
                    if (rows.getItem(i) instanceof ChatGroupMessage && ((ChatGroupMessage) rows.getItem(i)).messageType == 2) {
                        photoRow[0] = rows.getView(i, null, list);
                    }
                }
                assertNotNull(photoRow[0]);
            }
        });
        ChatTestSupport.pause();
        photoRow[0].findViewById(R.id.chat_item_send_message_layout).performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatSinglePhotoActivity.class.getName(), opened.getComponent().getClassName());

        ChatSinglePhotoActivity viewer = Robolectric.buildActivity(ChatSinglePhotoActivity.class, opened).setup().get();
        final ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.chathorizontalview);
        final Bitmap[] shown = new Bitmap[1];
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                ImageView page = (ImageView) pager.getChildAt(0);
                assertNotNull(page);
                assertNotNull(page.getDrawable());
                shown[0] = ((BitmapDrawable) page.getDrawable()).getBitmap();
            }
        });
        // the photo as it was picked (after its JPEG copy), opened from its encrypted copy
        byte[] stored = java.nio.file.Files.readAllBytes(new File(opened.getStringExtra("srcFile")).toPath());
        assertFalse(stored[0] == (byte) 0xff && stored[1] == (byte) 0xd8);
        int pixel = shown[0].getPixel(shown[0].getWidth() / 2, shown[0].getHeight() / 2);
        assertTrue(Math.abs(Color.red(pixel) - 0x33) < 8 && Math.abs(Color.green(pixel) - 0x66) < 8
                && Math.abs(Color.blue(pixel) - 0xcc) < 8);
    }
}
