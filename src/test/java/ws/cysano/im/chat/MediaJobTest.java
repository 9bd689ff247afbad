package ws.cysano.im.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending media: a sticker tapped in the chat reaches the friend's device with its picture name;
 * a place picked on the map screen becomes a map message in the chat, its snapshot queued for upload;
 * a contact picked from the chat's contact tab goes into the chat as a card and, once uploaded,
 * Carol's device is told where it is stored; so is a photo picked through the chat's photo screen,
 * and a vault document or a saved recording picked from the chat (both go as document messages).
 * So is a picked video, with its thumbnail, and once delivered it is stored as sent. The document
 * chooser also opens, empty, before anything was ever kept in the vault.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {
    private long me;
    private long carol;
    private java.security.KeyPair carolKeys;
    private ws.cysano.im.service.CMCoreService core;

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        carolKeys = ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
        ChatTestSupport.storageCardIn();
    }

    private ChatListViewActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListViewActivity.class);
        intent.putExtra("groupType", 0);
        intent.putExtra("groupId", String.valueOf(carol));
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        ChatTestSupport.settle();
        ShadowJucoreAdpApi.takeMessages(carol);
        return chat;
    }

    /** Waits until Carol's device gets a message of this type with a meta, and returns the meta. */
    private JSONArray metaOfNext(final int msgType) throws Exception {
        final JSONArray[] found = new JSONArray[1];
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
                    if (e.msgType == msgType && e.meta != null) {
                        try {
                            found[0] = new JSONArray(new String(e.meta, "UTF-8").replace("\0", ""));
                        } catch (Exception bad) {
                            throw new AssertionError(bad);
                        }
                    }
                }
                org.junit.Assert.assertNotNull(found[0]);
            }
        });
        return found[0];
    }

    @Test
    public void stickerReachesTheFriend() throws Exception {
        // stickers are a premium feature, their pictures a pack downloaded to the storage card:
        // 40 stickers, each a small and a big picture kept under the md5 of its name
        ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures.setFeaturePurchased(true,
                RuntimeEnvironment.getApplication(), "premiunFeatursPurchase");
        File pack = new File(ws.cysano.im.model.paths.StoragePaths.chatStickerDir);
        pack.mkdirs();
        java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
        for (int i = 1; i <= 40; i++) {
            for (String name : new String[] {String.format("Aa10%02ds.png", i), String.format("Aa10%02d.png", i)}) {
                new File(pack, String.format("%032x", new java.math.BigInteger(1, md5.digest(name.getBytes("UTF-8")))))
                        .createNewFile();
            }
        }
        // Carol's text (sealed with this device's key) puts her conversation on the chats tab,
        // whose row opens the chat
        new ws.cysano.im.model.crypto2.CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        ChatTestSupport.sendTextToMe(carol, me, "Lunch?", 9501);
        ChatTestSupport.settle();
        ChatListViewActivity chat = ChatTestSupport.openFromChatsTab(core, carol);
        ShadowJucoreAdpApi.takeMessages(carol);
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_face_btn).performClick();
        ChatTestSupport.settle();
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_sticker_relativelayout).performClick();
        ChatTestSupport.settle();
        // the first sticker of the first page
        android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) chat.findViewById(
                ws.cysano.privatecall.R.id.sticker_contains);
        android.widget.GridView grid = null;
        for (int i = 0; i < pages.getChildCount() && grid == null; i++) {
            if (pages.getChildAt(i) instanceof android.widget.GridView) {
                grid = (android.widget.GridView) pages.getChildAt(i);
            }
        }
        org.junit.Assert.assertNotNull(grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        List<CysanoServer.Envelope> texts = new ArrayList<CysanoServer.Envelope>();
        for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
            if (e.msgType == 1 && e.msgSubType == 30) {
                texts.add(e);
            }
        }
        assertEquals(1, texts.size());
        assertEquals(chat.getString(ws.cysano.privatecall.R.string.chat_stick_msg_content),
                ChatTestSupport.open(carolKeys, texts.get(0).content));
        JSONArray meta = new JSONArray(new String(texts.get(0).meta, "UTF-8").replace("\0", ""));
        // the sticker's big picture name travels in the meta
        assertEquals("Aa1001.png", meta.getString(8));
    }

    @Test
    public void pickedLocationBecomesAMapMessage() throws Exception {
        ChatListViewActivity chat = openChat();
        File snapshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map.png");
        Bitmap map = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        map.eraseColor(0xff88aa66);
        FileOutputStream out = new FileOutputStream(snapshot);
        map.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent picked = new Intent();
        picked.putExtra("mapPath", snapshot.getAbsolutePath());
        picked.putExtra("position", "40.7128,-74.0060 New York");
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_location).performClick();
        Intent mapScreen = shadowOf(chat).getNextStartedActivity();
        assertEquals(ws.cysano.im.ui.chat.map.GoogleMapV2Activity.class.getName(), mapScreen.getComponent().getClassName());
        shadowOf(chat).receiveResult(mapScreen, Activity.RESULT_OK, picked);
        ChatTestSupport.settle();

        android.widget.ListAdapter rows = ((android.widget.ListView) chat.findViewById(
                ws.cysano.privatecall.R.id.chat_list_view)).getAdapter();
        boolean shown = false;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ws.cysano.im.model.messages.ChatGroupMessage) {
                ws.cysano.im.model.messages.ChatGroupMessage m = (ws.cysano.im.model.messages.ChatGroupMessage) row;
                shown |= m.messageType == 3 && m.isSelf == 1 && snapshot.getAbsolutePath().equals(m.message)
                        && m.subPath != null && m.subPath.endsWith("40.7128,-74.0060 New York");
            }
        }
        assertTrue(shown);
    }

    @Test
    public void contactWithoutNumberLeavesTheChooserOpen() throws Exception {
        // a private contact kept with a name only, and one with a number
        ws.cysano.im.model.contact.ContactDetails bob = new ws.cysano.im.model.contact.ContactDetails();
        bob.displayName = "Bob Name";
        ws.cysano.im.model.AppDataManager.peekInstance().getGroups().addContact("Bob Name", "", "", "", bob, bob,
                RuntimeEnvironment.getApplication());
        ws.cysano.im.model.contact.ContactDetails alice = new ws.cysano.im.model.contact.ContactDetails();
        alice.displayName = "Alice Card";
        alice.numbers.add(new ws.cysano.im.model.contact.ContactField(0, 2, "+13125550123"));
        ws.cysano.im.model.AppDataManager.peekInstance().getGroups().addContact("Alice Card", "", "", "", alice, alice,
                RuntimeEnvironment.getApplication());
        ChatListViewActivity chat = openChat();
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_contact).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ws.cysano.im.ui.chat.ChooseChatContactsActivity chooser = Robolectric.buildActivity(
                ws.cysano.im.ui.chat.ChooseChatContactsActivity.class, pick.intent).setup().get();
        android.widget.ListView contacts = (android.widget.ListView) chooser.findViewById(
                ws.cysano.privatecall.R.id.dial_to_contact_contacts_listView);
        android.widget.ListAdapter rows = contacts.getAdapter();
        android.view.View bobRow = null;
        android.view.View aliceRow = null;
        // the rows under the search header
        for (int i = 1; i < rows.getCount(); i++) {
            android.view.View row = rows.getView(i, null, contacts);
            String name = ((android.widget.TextView) row.findViewById(
                    ws.cysano.privatecall.R.id.contacts_item_name1_textView)).getText().toString();
            if (name.startsWith("Bob Name")) {
                bobRow = row;
            } else if (name.startsWith("Alice Card")) {
                aliceRow = row;
            }
        }
        // the call button of the contact without a number has no number to give: the list stays
        bobRow.findViewById(ws.cysano.privatecall.R.id.contacts_item_call_framelayout).performClick();
        org.junit.Assert.assertFalse(chooser.isFinishing());
        // the other contact's call button still gives its number
        aliceRow.findViewById(ws.cysano.privatecall.R.id.contacts_item_call_framelayout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("+13125550123", shadowOf(chooser).getResultIntent().getStringExtra("phoneNumber"));
    }

    @Test
    public void contactCardReachesTheFriend() throws Exception {
        ws.cysano.im.model.contact.ContactDetails alice = new ws.cysano.im.model.contact.ContactDetails();
        alice.displayName = "Alice Card";
        alice.numbers.add(new ws.cysano.im.model.contact.ContactField(0, 2, "+13125550123"));
        ws.cysano.im.model.AppDataManager.peekInstance().getGroups().addContact("Alice Card", "", "", "", alice, alice,
                RuntimeEnvironment.getApplication());
        new File(ws.cysano.im.model.paths.StoragePaths.rootDir).mkdirs();
        ChatListViewActivity chat = openChat();
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_contact).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ws.cysano.im.ui.chat.ChooseChatContactsActivity.class.getName(), pick.intent.getComponent().getClassName());
        ws.cysano.im.ui.chat.ChooseChatContactsActivity chooser = Robolectric.buildActivity(
                ws.cysano.im.ui.chat.ChooseChatContactsActivity.class, pick.intent).setup().get();
        android.widget.ListView contacts = (android.widget.ListView) chooser.findViewById(
                ws.cysano.privatecall.R.id.dial_to_contact_contacts_listView);
        // the first row under the search header
        contacts.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        ChatTestSupport.settle();
        ChatTestSupport.settle();

        android.widget.ListAdapter rows = ((android.widget.ListView) chat.findViewById(
                ws.cysano.privatecall.R.id.chat_list_view)).getAdapter();
        String card = null;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ws.cysano.im.model.messages.ChatGroupMessage
                    && ((ws.cysano.im.model.messages.ChatGroupMessage) row).messageType == 4) {
                card = ((ws.cysano.im.model.messages.ChatGroupMessage) row).message;
            }
        }
        org.junit.Assert.assertNotNull(card);
        assertTrue(new File(card).exists());
        // once the card is uploaded, Carol's device is told where it is stored
        JSONArray meta = metaOfNext(4);
        // the stored object and its length
        assertTrue(meta.getLong(4) > 0 && meta.getInt(5) > 0);
    }

    @Test
    public void photoReachesTheFriend() throws Exception {
        ChatListViewActivity chat = openChat();
        ChatTestSupport.pickPhoto(chat);
        ChatTestSupport.settle();
        ChatTestSupport.settle();
        // once the photo is uploaded, Carol's device gets a photo message (type 2) naming the stored object
        JSONArray meta = metaOfNext(2);
        assertTrue(meta.getLong(4) > 0 && meta.getInt(5) > 0);
    }

    @Test
    public void documentReachesTheFriend() throws Exception {
        int userId = ws.cysano.im.model.AppDataManager.peekInstance().getCurrentUserId();
        File folder = new File(ws.cysano.im.model.paths.StoragePaths.docDir + userId + "/My Document");
        folder.mkdirs();
        new File(ws.cysano.im.model.paths.StoragePaths.docDir + userId + "/temp").mkdirs();
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contract.txt");
        FileOutputStream out = new FileOutputStream(plain);
        out.write("terms and conditions".getBytes("UTF-8"));
        out.close();
        // a document kept in the vault, as its import stores it
        new ws.cysano.im.ui.private_document.PrivateDocFile(RuntimeEnvironment.getApplication(),
                folder + "/1700000000000.dat").saveLocal(plain.getPath(), "contract.txt", userId);
        ChatListViewActivity chat = openChat();
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_document).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity chooser = Robolectric.buildActivity(
                ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity.class, pick.intent).setup().get();
        ((android.widget.ListView) chooser.findViewById(ws.cysano.privatecall.R.id.private_doc_select_listview))
                .performItemClick(null, 0, 0);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        ChatTestSupport.settle();
        // once the document is uploaded, Carol's device gets a document message (type 61): where it
        // is stored and the document's size
        JSONArray meta = metaOfNext(61);
        assertTrue(meta.getLong(4) > 0 && meta.getInt(5) > 0);
        assertEquals(20, meta.getLong(7));
    }

    @Test
    public void documentChooserOpensBeforeAnyDocumentIsKept() throws Exception {
        // nothing was ever kept in the vault, so its folder is not there yet
        ChatListViewActivity chat = openChat();
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_document).performClick();
        ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity chooser = Robolectric.buildActivity(
                ws.cysano.im.ui.private_document.PrivateDocSelectFileActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(android.view.View.VISIBLE,
                chooser.findViewById(ws.cysano.privatecall.R.id.private_doc_select_empty_textview).getVisibility());
    }

    @Test
    public void recordingReachesTheFriend() throws Exception {
        // a recording made on the record list
        ChatTestSupport.realTimeMicrophone();
        ws.cysano.im.ui.record.RecordListActivity recorder = Robolectric.buildActivity(
                ws.cysano.im.ui.record.RecordListActivity.class, new Intent()).setup().get();
        recorder.findViewById(ws.cysano.privatecall.R.id.record_list_below_midimg).performClick();
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            ChatTestSupport.settle();
        }
        ChatTestSupport.pause();
        recorder.findViewById(ws.cysano.privatecall.R.id.record_list_below_midimg).performClick();
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                List<ws.cysano.im.model.record.RecordData> saved = new ws.cysano.im.model.record.RecordScanner().listRecords();
                assertEquals(1, saved.size());
                // its manifest keeps the key that opens it
                assertTrue(android.util.Base64.decode(saved.get(0).aesKey, 0).length >= 16);
            }
        });
        ChatListViewActivity chat = openChat();
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_audio).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ws.cysano.im.ui.record.RecordSendActivity records = Robolectric.buildActivity(
                ws.cysano.im.ui.record.RecordSendActivity.class, pick.intent).setup().get();
        android.widget.ListView list = (android.widget.ListView) records.findViewById(ws.cysano.privatecall.R.id.record_send_lv);
        // the send button ignores a tap within a second (wall clock) of the last one
        Thread.sleep(1000);
        list.getAdapter().getView(0, null, list).findViewById(ws.cysano.privatecall.R.id.record_send_btn).performClick();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(records).getResultIntent());
        ChatTestSupport.settle();
        // it goes as a document message (type 61): the stored object, its length, the recording's size
        JSONArray meta = metaOfNext(61);
        assertTrue(meta.getLong(4) > 0 && meta.getInt(5) > 16000 && meta.getLong(7) > 16000);
    }

    @Test
    public void videoReachesTheFriend() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(clip);
        out.write(new byte[4096]);
        out.close();
        // the frame and size the device's decoder gives for the clip
        ws.cysano.im.vault.HiddenVideoJobTest.decodable(clip.getPath());
        new File(ws.cysano.im.model.paths.StoragePaths.rootDir).mkdirs();
        ChatListViewActivity chat = openChat();
        ChatTestSupport.pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_video).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ws.cysano.im.ui.chat.AddVideoActivity chooser = Robolectric.buildActivity(
                ws.cysano.im.ui.chat.AddVideoActivity.class, pick.intent).setup().get();
        android.widget.ListView options = (android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(ws.cysano.privatecall.R.id.lv_dialog);
        shadowOf(options).performItemClick(0);
        shadowOf(chat).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent albums = shadowOf(chat).getNextStartedActivity();
        assertEquals(ws.cysano.im.ui.albums.VideosActivity.class.getName(), albums.getComponent().getClassName());
        // what the album screens hand back for one clip of 9 seconds
        ws.cysano.im.model.albums.VisibleAlbumData picked = new ws.cysano.im.model.albums.VisibleAlbumData();
        picked.path = clip.getAbsolutePath();
        picked.duration = 9;
        ArrayList<ws.cysano.im.model.albums.VisibleAlbumData> datas = new ArrayList<ws.cysano.im.model.albums.VisibleAlbumData>();
        datas.add(picked);
        shadowOf(chat).receiveResult(albums, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("datas", datas));

        // the converter's result is handed to the chat on the main thread while this waits (not
        // settle(), which would only print a failure there); the upload then tells Carol's device
        // of a video message (type 5): the stored object, its length (thumbnail and clip), the
        // thumbnail's length and the clip's duration
        JSONArray meta = metaOfNext(5);
        assertTrue(meta.getLong(4) > 0 && meta.getInt(6) > 0 && meta.getInt(5) >= meta.getInt(6) + 4096);
        assertEquals(9, meta.getInt(7));
        // once the core confirms it, the message is stored as sent (3)
        final long id = meta.getLong(9);
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                assertEquals(Integer.valueOf(3), ChatTestSupport.storedState(id));
            }
        });
        // its row shows the clip's length
        assertEquals("00:09", ((ws.cysano.im.ui.chat.adapter.ChatItemViewHolder) ChatTestSupport.rowView(chat,
                ChatTestSupport.shownMessage(chat, id)).getTag()).detailText.getText().toString());
    }
}
