package ws.cysano.im.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.record.RecordDetailActivity;
import ws.cysano.im.ui.record.RecordListActivity;
import ws.cysano.im.ui.record.RecordMsgDetailActivity;
import ws.cysano.im.ui.record.RecordMsgListActivity;
import ws.cysano.im.ui.record.RecordShareActivity;
import ws.cysano.im.util.FileUtil;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recorded messages: on the record list, the round button starts a recording and, after two
 * seconds or more, stops it; the recording is saved encrypted and listed. A listed recording
 * tapped is decrypted, opens on its detail screen and plays; shared from there to a friend it
 * goes into the chat with that friend as a document; shared by e-mail to a contact, a mail app is
 * offered the decrypted recording. A voice message saved from its menu in the chat is listed
 * behind the record list's first row, opens and plays; shared to a friend it goes to her as voice.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {
    private long me;
    private ws.cysano.im.service.CMCoreService core;

    @Before
    public void session() throws Exception {
        ChatTestSupport.freshSession();
        ChatTestSupport.realTimeMicrophone();
        // no recordings or saved voice messages from an earlier test (the storage root stays)
        FileUtil.deleteDirectory(StoragePaths.recordDir);
        FileUtil.deleteDirectory(StoragePaths.recordMsgsDir);
    }

    /**
     * Online with Carol as a friend whose key this device holds (as the friend pickers list them)
     * and the core service running; returns Carol's user id.
     */
    private long carolOnline() throws Exception {
        me = ChatTestSupport.online();
        long carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        java.security.KeyPair carolKeys = ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        CryptoKeyManager keys = new CryptoKeyManager();
        keys.ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        keys.saveFriendPubKey(carol, ChatTestSupport.publicKeyBase64(carolKeys), RuntimeEnvironment.getApplication());
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
        ChatTestSupport.storageCardIn();
        return carol;
    }

    /** Records for 2.5 s with the list's round button and waits until the list shows one more. */
    private static void record(RecordListActivity screen) throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.record_list_lv);
        final int before = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        // taps within a second (wall clock) of the last one are dropped
        Thread.sleep(1000);
        screen.findViewById(R.id.record_list_below_midimg).performClick();
        // the stop tap counts only after two seconds of recording (wall clock)
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            ChatTestSupport.settle();
        }
        ChatTestSupport.pause();
        screen.findViewById(R.id.record_list_below_midimg).performClick();
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertTrue(list.getAdapter() != null && list.getAdapter().getCount() > before);
            }
        });
    }

    /** A recording made and tapped on the record list: its detail screen, once it is decrypted. */
    private static RecordDetailActivity recordAndOpen() throws Exception {
        final RecordListActivity screen = Robolectric.buildActivity(RecordListActivity.class, new Intent()).setup().get();
        record(screen);
        Thread.sleep(1000);
        ListView list = (ListView) screen.findViewById(R.id.record_list_lv);
        list.performItemClick(null, 0, 0);
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertNotNull(shadowOf(screen).peekNextStartedActivity());
            }
        });
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(RecordDetailActivity.class, open).setup().get();
    }

    @Test
    public void recordingIsSavedAndListed() throws Exception {
        ActivityController<RecordListActivity> controller =
                Robolectric.buildActivity(RecordListActivity.class, new Intent()).setup();
        RecordListActivity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.record_list_lv);
        final int before = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        record(screen);
        // listed again when the screen comes back, from what was saved
        controller.pause().resume();
        assertEquals(before + 1, list.getAdapter().getCount());
        java.io.File dir = new java.io.File(StoragePaths.recordDir + AppDataManager.peekInstance().getCurrentUserId());
        int saved = 0;
        for (String name : dir.list()) {
            if (name.endsWith(".dat") && new java.io.File(dir, name).length() > 16000) {
                saved++;
            }
        }
        assertEquals(1, saved);
    }

    @Test
    public void tappedRecordingOpensAndPlays() throws Exception {
        RecordDetailActivity detail = recordAndOpen();
        RecordData record = (RecordData) detail.getIntent().getSerializableExtra("recordData");
        // decrypted next to the saved one: the recording as made
        final byte[] sound = Files.readAllBytes(new java.io.File(record.tempPath).toPath());
        assertTrue(sound.length > 16000);

        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        Thread.sleep(1000);
        detail.findViewById(R.id.record_playstop).performClick();
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                assertArrayEquals(sound, played.toByteArray());
            }
        });
    }

    @Test
    public void renamedRecordingShowsAndIsListedUnderItsNewName() throws Exception {
        RecordDetailActivity detail = recordAndOpen();
        Thread.sleep(1000);
        detail.findViewById(R.id.record_detail_input_rl).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.kexin_dialog_edittext)).setText("Interview");
        dialog.findViewById(R.id.kexin_dialog_positive_button).performClick();
        assertEquals("Interview", ((android.widget.TextView) detail.findViewById(R.id.record_detail_name)).getText().toString());
        // the record list, opened again, lists it under the new name
        RecordListActivity screen = Robolectric.buildActivity(RecordListActivity.class, new Intent()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.record_list_lv);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed |= "Interview.wav".equals(((RecordData) list.getAdapter().getItem(i)).name);
        }
        assertTrue(listed);
    }

    /** The share button of a record's detail screen: the share screen with its menu. */
    private static RecordShareActivity openShare(Activity detail) throws Exception {
        Thread.sleep(1000);
        detail.findViewById(R.id.record_detail_share).performClick();
        Intent shareIntent = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(RecordShareActivity.class, shareIntent).setup().get();
    }

    /**
     * On the share menu: send to a friend, Carol picked and done; the chat with her opens with
     * what is shared.
     */
    private static void sendToCarol(RecordShareActivity share) throws Exception {
        // its menu: send to a friend
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        menu.performItemClick(null, 0, 0);
        Intent pick = shadowOf(share).getNextStartedActivity();
        ChooseFriendActivity chooser = Robolectric.buildActivity(ChooseFriendActivity.class, pick).setup().get();
        ListView friends = (ListView) chooser.findViewById(R.id.messages_choose_friends_listview);
        for (int i = 0; i < friends.getAdapter().getCount(); i++) {
            if (friends.getAdapter().getItem(i) instanceof ws.cysano.im.model.friends.Friend) {
                friends.getAdapter().getView(i, null, friends).performClick();
            }
        }
        Thread.sleep(1000);
        chooser.findViewById(R.id.messages_choose_done_btn).performClick();
        assertNotNull(shadowOf(chooser).getResultIntent());
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        Intent chatIntent = shadowOf(share).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), chatIntent.getComponent().getClassName());
        Robolectric.buildActivity(ChatListViewActivity.class, chatIntent).setup().windowFocusChanged(true);
    }

    @Test
    public void recordingSharedToAFriendGoesIntoTheChat() throws Exception {
        final long carol = carolOnline();
        RecordDetailActivity detail = recordAndOpen();
        // the chat with Carol opens and sends the recording as a document (type 61)
        sendToCarol(openShare(detail));
        final JSONArray[] meta = new JSONArray[1];
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
                    if (e.msgType == 61 && e.meta != null) {
                        try {
                            meta[0] = new JSONArray(new String(e.meta, "UTF-8").replace("\0", ""));
                        } catch (Exception bad) {
                            throw new AssertionError(bad);
                        }
                    }
                }
                assertNotNull(meta[0]);
            }
        });
        assertTrue(meta[0].getLong(4) > 0 && meta[0].getLong(7) > 16000);
    }

    /**
     * A talk recorded in the chat with Carol (what the microphone gave goes into said), saved from
     * its menu, and opened from the saved voice messages behind the record list's first row.
     */
    private RecordMsgDetailActivity saveVoiceAndOpen(long carol, final ByteArrayOutputStream said) throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        ChatTestSupport.knownSound(said);
        ChatTestSupport.talk(chat);
        // the chat opened again shows it
        chat = ChatTestSupport.openChat(core, carol);
        ListView rows = (ListView) chat.findViewById(R.id.chat_list_view);
        View talk = null;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View text = rows.getAdapter().getView(i, null, rows).findViewById(R.id.chat_item_send_message);
            if (text != null && ((ChatGroupMessage) text.getTag()).messageType == 18) {
                talk = text;
            }
        }
        // its menu: save, under the name offered; the platform then calls onCreateDialog(id,
        // args), which Robolectric leaves out
        talk.performLongClick();
        ChatGroupMessage voice = (ChatGroupMessage) talk.getTag();
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("msgId", voice.jucoreMsgId);
        args.putString("msg", voice.message);
        args.putSerializable("cgm", voice);
        java.lang.reflect.Method create = android.app.Activity.class.getDeclaredMethod("onCreateDialog", int.class,
                android.os.Bundle.class);
        create.setAccessible(true);
        create.invoke(chat, shadowOf(chat).getLastShownDialogId(), args);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.kexin_dialog_positive_button).performClick();

        // listed behind the record list's first row, and opened
        RecordListActivity records = Robolectric.buildActivity(RecordListActivity.class, new Intent()).setup().get();
        Thread.sleep(1000);
        ((ListView) records.findViewById(R.id.record_list_lv)).performItemClick(null, 0, 0);
        RecordMsgListActivity saved = Robolectric.buildActivity(RecordMsgListActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        ListView savedList = (ListView) saved.findViewById(R.id.record_chat_list_lv);
        assertEquals(1, savedList.getAdapter().getCount());
        Thread.sleep(1000);
        savedList.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(RecordMsgDetailActivity.class, shadowOf(saved).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void savedVoiceMessageIsListedAndPlays() throws Exception {
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        RecordMsgDetailActivity detail = saveVoiceAndOpen(carolOnline(), said);
        // played: what was said
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        Thread.sleep(1000);
        detail.findViewById(R.id.record_playstop).performClick();
        ChatTestSupport.settle();
        assertArrayEquals(said.toByteArray(), played.toByteArray());
    }

    @Test
    public void savedVoiceMessageSharedToAFriendReachesTheFriend() throws Exception {
        final long carol = carolOnline();
        RecordMsgDetailActivity detail = saveVoiceAndOpen(carol, new ByteArrayOutputStream());
        // the talk itself reached her when it was recorded
        ShadowJucoreAdpApi.takeMessages(carol);
        // the chat with Carol opens and sends it to her again as a voice message (type 18)
        sendToCarol(openShare(detail));
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                boolean voice = false;
                for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
                    voice |= e.msgType == 18;
                }
                assertTrue(voice);
            }
        });
    }

    /** The device's address book: one contact, Dave, with an e-mail address. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                cursor.addRow(new Object[] { 1, 1, "Dave", "dave@example.com", "Dave", 0 });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void recordingSharedByEmailIsAttachedToTheMail() throws Exception {
        // a mail account on the device and a contact with an e-mail address
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@example.com", "com.google"));
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        RecordDetailActivity detail = recordAndOpen();
        byte[] sound = Files.readAllBytes(new java.io.File(
                ((RecordData) detail.getIntent().getSerializableExtra("recordData")).tempPath).toPath());
        RecordShareActivity share = openShare(detail);
        // its menu: e-mail; the contacts screen, Dave picked and done
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog)).performItemClick(null, 1, 1);
        final SelectContactActivity contacts = Robolectric.buildActivity(SelectContactActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.contcats_listview);
        // row 0 is the search header
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Thread.sleep(1000);
        contacts.findViewById(R.id.select_contacts_done_button).performClick();
        // a mail app is chosen to send Dave the recording, decrypted, as its attachment (the
        // screens' hand-offs to the lock screen are passed over)
        final Intent[] chooser = new Intent[1];
        ChatTestSupport.waitFor(new Runnable() {
            @Override
            public void run() {
                for (Intent started; (started = shadowOf(contacts).getNextStartedActivity()) != null;) {
                    if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                        chooser[0] = started;
                    }
                }
                assertNotNull(chooser[0]);
            }
        });
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "dave@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(sound, Files.readAllBytes(new java.io.File(attached.getPath()).toPath()));
    }
}
