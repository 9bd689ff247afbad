package ws.cysano.im.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.download.DownloadManager2;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.chat.adapter.ChatItemViewHolder;
import ws.cysano.im.ui.chat.map.GoogleMapV2RouteActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.UploadTaskCreator;
import ws.cysano.privatecall.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Receiving media: a photo Carol sends into the open chat is downloaded, decrypted with the key her
 * device sent and kept under the row's file as she sent it; the row, told of the progress, marks it
 * done and shows it. A photo that comes before her key waits in the download queue until the key
 * has come and the transfers resume. A place she sends shows its map snapshot, and its route button
 * opens the route screen on the place. A video she sends is kept under videos, and its view plays
 * it as she sent it. What she sends is made by this app's own sending code.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMediaJobTest {
    private long me;
    private long carol;
    private ws.cysano.im.service.CMCoreService core;
    private final byte[] carolKey = new byte[16];

    @Before
    public void online() throws Exception {
        ChatTestSupport.freshSession();
        me = ChatTestSupport.online();
        carol = ShadowJucoreAdpApi.registerAccount("Carol");
        ShadowJucoreAdpApi.makeFriends(me, carol);
        ChatTestSupport.friendKeys(carol);
        ChatTestSupport.addFriend(carol, ShadowJucoreAdpApi.publicIdOf(carol), "Carol");
        new CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        ChatTestSupport.storageCardIn();
        new File(ws.cysano.im.model.paths.StoragePaths.rootDir).mkdirs();
        core = ChatTestSupport.startCoreService(String.valueOf(carol));
        new java.security.SecureRandom().nextBytes(carolKey);
    }

    /** Carol's device sends its chat key for me, sealed with my public key (type 12, sub type 34). */
    private void carolSendsHerKey() throws Exception {
        String sealed = Base64.encodeToString(ChatTestSupport.sealForMe(Base64.encodeToString(carolKey, Base64.NO_WRAP)),
                Base64.NO_WRAP);
        String meta = "[\"3_0_2\"," + carol + ",0,\"" + sealed + "\"]\0";
        ShadowJucoreAdpApi.sendMessage(carol, me, 12, 34, new byte[0], meta.getBytes("UTF-8"));
        ChatTestSupport.settle();
    }

    /**
     * Carol's device sends what this app's upload makes of a message (queued by the chat as it
     * queues its own): the object sealed with her key and stored, then the file transfer message,
     * which the server hands on from her to me.
     */
    private void carolSends(int msgType) throws Exception {
        final CysanoServer.Envelope[] sent = new CysanoServer.Envelope[1];
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                for (CysanoServer.Envelope e : ShadowJucoreAdpApi.takeMessages(carol)) {
                    sent[0] = e;
                }
                assertNotNull(sent[0]);
            }
        });
        assertEquals(msgType, sent[0].msgType);
        ShadowJucoreAdpApi.sendMessage(carol, me, sent[0].msgType, sent[0].msgSubType, new byte[0], sent[0].meta);
        ChatTestSupport.settle();
    }

    /** The app's sending side standing in for Carol's device: the key it seals with is Carol's. */
    private UploadTaskCreator carolsDevice() {
        new CryptoKeyManager().addAesKey(carol, 0L, 0, carolKey, AppDataManager.peekInstance().getCurrentUserId(),
                RuntimeEnvironment.getApplication());
        return new UploadTaskCreator();
    }

    /** A picture of noise, large enough to come down in several chunks. */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        java.util.Random random = new java.util.Random(width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Carol's device sends a photo: its small and large copy, kept as the app keeps them. Returns
     * the picture as her upload reads it (the large copy, which reads back in whole cipher blocks).
     */
    private byte[] carolSendsPhoto(ChatListViewActivity chat, byte[] picture, long msgId) throws Exception {
        File small = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scompress/" + msgId + ".jpg");
        small.getParentFile().mkdirs();
        new File(small.getParentFile().getParentFile(), "fcompress").mkdirs();
        LocalCrypto local = new LocalCrypto();
        local.saveEncryptedThumb(jpeg(80, 60), small.getPath(), chat.chatType2);
        local.encryptBytesToFile(picture, small.getPath().replace("scompress", "fcompress"), chat.chatType2);
        carolsDevice().addUploadTaskWithExtra(small.getPath(), (int) ShadowJucoreAdpApi.publicIdOf(carol), carol, 0,
                0, 2, -1, 0, msgId, chat.chatType2, 0, 0);
        carolSends(2);
        return local.decryptPicToByte(small.getPath().replace("scompress", "fcompress"), String.valueOf(chat.chatType2));
    }

    private static void waitUntilDone(final ChatListViewActivity chat, final long msgId) throws InterruptedException {
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                ChatGroupMessage m = ChatTestSupport.shownMessage(chat, msgId);
                assertNotNull(m);
                // done: the full picture is written (-2)
                assertEquals(-2, m.fileProgress);
            }
        });
    }

    private static void assertShowsPicture(android.view.View row) {
        ImageView image = ((ChatItemViewHolder) row.getTag()).mediaImage;
        assertEquals(android.view.View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void photoFromTheFriendIsDownloadedAndShown() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        carolSendsHerKey();
        byte[] picture = carolSendsPhoto(chat, jpeg(320, 240), 9201);
        waitUntilDone(chat, 9201);

        ChatGroupMessage m = ChatTestSupport.shownMessage(chat, 9201);
        assertEquals(2, m.messageType);
        // the row's file: the small copy, with the picture as Carol sent it beside it, both kept
        // under this chat's local key
        assertTrue(new File(m.message).isFile());
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "opened.jpg");
        assertTrue(new LocalCrypto().decryptFile(m.message.replaceFirst("scompress", "fcompress"), plain.getPath(),
                chat.chatType2));
        assertArrayEquals(picture, java.nio.file.Files.readAllBytes(plain.toPath()));
        // the row shows the photo
        assertShowsPicture(ChatTestSupport.rowView(chat, m));
    }

    @Test
    public void photoWaitsForTheFriendsKey() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        carolSendsPhoto(chat, jpeg(320, 240), 9202);
        // without Carol's key the download is held back in the queue
        assertEquals(0, ChatTestSupport.shownMessage(chat, 9202).fileProgress);
        assertEquals(1, DownloadManager2.taskQueue.size());
        // once her key has come, the queue goes on when the app resumes its transfers
        carolSendsHerKey();
        MessageDispatcher.resumeDownloads();
        waitUntilDone(chat, 9202);
        assertTrue(DownloadManager2.taskQueue.isEmpty());
    }

    @Test
    public void placeFromTheFriendOpensTheRouteScreen() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        carolSendsHerKey();
        // Carol's device sends a place: its map snapshot, and where it is
        File snapshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "place.jpg");
        new LocalCrypto().saveEncryptedThumb(jpeg(120, 120), snapshot.getPath(), chat.chatType2);
        carolsDevice().addUploadTaskWithSource(snapshot.getPath(), (int) ShadowJucoreAdpApi.publicIdOf(carol), carol, 0,
                0, 3, -1, 0, 9203, chat.chatType2, "116.39,39.91,15", 0);
        carolSends(3);
        waitUntilDone(chat, 9203);

        ChatGroupMessage m = ChatTestSupport.shownMessage(chat, 9203);
        assertEquals("116.39,39.91,15", m.subPath);
        android.view.View row = ChatTestSupport.rowView(chat, m);
        assertShowsPicture(row);
        // nothing in the app sets locationEnabled; the route button needs it
        AppDataManager.peekInstance().locationEnabled = true;
        row.findViewById(R.id.chat_item_receive_message_right_btn).performClick();
        Intent route = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(GoogleMapV2RouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("116.39,39.91,15", route.getStringExtra("senderPosition"));
        // the route screen reads the place and stays open
        GoogleMapV2RouteActivity screen = Robolectric.buildActivity(GoogleMapV2RouteActivity.class, route).setup().get();
        org.junit.Assert.assertFalse(screen.isFinishing());
    }

    @Test
    public void documentFromTheFriendIsKeptBesideItsManifest() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        carolSendsHerKey();
        // Carol's device sends a document from her vault: its manifest, then the document itself
        int userId = AppDataManager.peekInstance().getCurrentUserId();
        File folder = new File(ws.cysano.im.model.paths.StoragePaths.docDir + userId + "/My Document");
        folder.mkdirs();
        new File(folder.getParentFile(), "temp").mkdirs();
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contract.txt");
        java.nio.file.Files.write(plain.toPath(), "terms and conditions".getBytes("UTF-8"));
        new ws.cysano.im.ui.private_document.PrivateDocFile(RuntimeEnvironment.getApplication(),
                folder + "/1700000000000.dat").saveLocal(plain.getPath(), "contract.txt", userId);
        carolsDevice().addDocumentUploadTaskByPath(folder + "/1700000000000.manifest",
                (int) ShadowJucoreAdpApi.publicIdOf(carol), carol, 0, 0, 61, -1, 0, 9204, userId, 0,
                folder + "/1700000000000.dat");
        carolSends(61);
        waitUntilDone(chat, 9204);

        // the row names the manifest; the document as she sent it lies beside it
        String manifest = ChatTestSupport.shownMessage(chat, 9204).message;
        assertTrue(manifest.endsWith(".manifest") && new File(manifest).isFile());
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(folder, "1700000000000.dat").toPath()),
                java.nio.file.Files.readAllBytes(new File(manifest.replace(".manifest", "")).toPath()));
        // tapping the row opens the document's details (a tap within a second, wall clock, of the
        // last one, maybe the previous test's, is ignored)
        Thread.sleep(1000);
        ChatTestSupport.rowView(chat, ChatTestSupport.shownMessage(chat, 9204)).findViewById(R.id.chat_item_receive_message_layout).performClick();
        Intent details = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
        ws.cysano.im.ui.private_document.ChatPrivateDocInfoActivity info = Robolectric.buildActivity(
                ws.cysano.im.ui.private_document.ChatPrivateDocInfoActivity.class, details).setup().get();
        assertEquals("contract.txt", ((android.widget.TextView) info.findViewById(
                R.id.chat_privatedoc_info_title_textview)).getText().toString());
    }

    @Test
    public void videoFromTheFriendIsKeptAndPlayed() throws Exception {
        ChatListViewActivity chat = ChatTestSupport.openChat(core, carol);
        carolSendsHerKey();
        // Carol's device sends a clip of 9 seconds: its thumbnail and the clip, kept as the app
        // keeps a video it sends
        byte[] clip = new byte[100000];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 31);
        }
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(plain.toPath(), clip);
        File thumb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "videothumb/9205.mp4");
        thumb.getParentFile().mkdirs();
        new File(thumb.getParentFile().getParentFile(), "videos").mkdirs();
        LocalCrypto local = new LocalCrypto();
        local.saveEncryptedThumb(jpeg(80, 60), thumb.getPath(), chat.chatType2);
        local.encryptFile(plain.getPath(), thumb.getPath().replace("videothumb", "videos"), chat.chatType2);
        ChatGroupMessage video = new ChatGroupMessage();
        video.message = thumb.getPath();
        video.messageType = 5;
        video.id = -1;
        video.jucoreMsgId = 9205;
        video.lockTime = "0";
        video.fileTimeDuration = 9;
        carolsDevice().addMediaUploadTask(video, (int) ShadowJucoreAdpApi.publicIdOf(carol), carol, 0, 0, chat.chatType2);
        carolSends(5);
        waitUntilDone(chat, 9205);

        // the clip is kept encrypted under videos, beside the row's thumbnail
        ChatGroupMessage m = ChatTestSupport.shownMessage(chat, 9205);
        assertTrue(m.message.contains("/videothumb/"));
        assertTrue(new File(m.message.replaceFirst("videothumb", "videos")).isFile());
        // its row shows the clip's length
        android.view.View row = ChatTestSupport.rowView(chat, m);
        assertEquals("00:09", ((ChatItemViewHolder) row.getTag()).detailText.getText().toString());
        // tapping the row (a second, wall clock, after the last tap) opens the video's view, whose
        // play button plays the clip as Carol sent it
        Thread.sleep(1000);
        row.findViewById(R.id.chat_item_receive_message_layout).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
        final ws.cysano.im.ui.chat.ChatSinglePhotoActivity viewer = Robolectric.buildActivity(
                ws.cysano.im.ui.chat.ChatSinglePhotoActivity.class, opened).setup().get();
        // the play button ignores a tap within 700 ms (wall clock) of the last one
        Thread.sleep(1000);
        viewer.findViewById(R.id.chatsinglephoto_video_imgeview).performClick();
        final Intent[] play = new Intent[1];
        ChatTestSupport.waitFor(new Runnable() {
            public void run() {
                play[0] = org.robolectric.Shadows.shadowOf(viewer).getNextStartedActivity();
                assertNotNull(play[0]);
            }
        });
        assertEquals(ws.cysano.im.ui.albums.PlayVideoActivity.class.getName(), play[0].getComponent().getClassName());
        assertArrayEquals(clip, java.nio.file.Files.readAllBytes(new File(play[0].getStringExtra("path")).toPath()));
    }
}
