package ws.cysano.im.chat;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MessageCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.CbImplement.VirtualNumberCallback;
import ws.cysano.im.JucoreAdp.CbImplement.WalkieTalkieCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.SystemContext.SystemContext;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatePaswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.messages.cache.MessageIdCache;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.CysanoServer;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;

/**
 * Shared steps of the chat tests: a fresh session and database per test, a friend stored the way
 * the friend list stores it, and waiting for posted work.
 */
final class ChatTestSupport {

    private ChatTestSupport() {
    }

    static AppDataManager freshSession() throws Exception {
        setStatic("ws.cysano.im.model.AppDataManager", "instance");
        setStatic("ws.cysano.im.database3.DatabaseManager", "helper");
        setStatic("ws.cysano.im.database2.DatabaseManager", "instance");
        KexinApp.isStartupDone = true;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // a local account signed in, as sign-up and sign-in leave it: its owner key, the account
        // record, its key and the current user id
        ws.cysano.im.model.local_crypto.LocalKeyManager keyManager = new ws.cysano.im.model.local_crypto.LocalKeyManager();
        keyManager.generateOwnerKey();
        ws.cysano.im.model.profile.ProfileDetail profile = new ws.cysano.im.model.profile.ProfileDetail();
        profile.sortOrder = 1;
        profile.name = new ws.cysano.im.model.local_crypto.CryptoIdentifier().computeDoubleHash("2468");
        profile.thumbnail = keyManager.encryptSaltedPassword("2468");
        profile.displayName = "main";
        ws.cysano.im.database3.AccountStore.saveAccount(profile, RuntimeEnvironment.getApplication());
        keyManager.addFirstUserKey(profile.groupId);
        keyManager.reloadKeys(profile.groupId);
        ws.cysano.im.database3.PreferenceKeys.putInt2("currentUserId", profile.groupId, RuntimeEnvironment.getApplication());
        AppDataManager data = AppDataManager.getInstance(RuntimeEnvironment.getApplication());
        data.hasNetwork = true;
        return data;
    }

    private static void setStatic(String className, String field) throws Exception {
        try {
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (NoSuchFieldException e) {
            // no such cache in this class
        }
    }

    /**
     * Brings the core online as the app's start does (the callbacks WelcomeActivity sets, then the
     * client instance and the connection), signs this device into a new account "Me" with its app
     * password and logs in. Returns the account's user id. Callbacks of other parts that fail while
     * the login settles are printed, not thrown: the chat tests check the chat.
     */
    static long online() {
        long me = ShadowJucoreAdpApi.registerAccount("Me");
        ShadowJucoreAdpApi.linkEmail(me, "me@example.com", "app-pw");
        Jucore jucore = Jucore.getInstance();
        ClientInstCallback base = new ClientInstCallback();
        base.registHandler(new Handler(Looper.getMainLooper()));
        jucore.setBaseInstCallback(base);
        jucore.setBaseSessionCallback(new SessionCallback());
        jucore.setBaseMessageCallback(new MessageCallback());
        jucore.setBaseUploaderCallback(new ContentObjectUploadCallback());
        jucore.setBaseDownloaderCallback(new ContentObjectDownloadCallback());
        jucore.setSystemContext(new SystemContext());
        jucore.setBaseWalkieTalkieCallback(new WalkieTalkieCallback());
        jucore.setBaseVirtualNumberCallback(new VirtualNumberCallback());
        jucore.getMessageInstance().SetMessageIDCache(new MessageIdCache());
        // the upload and download workers the start screen starts
        ws.cysano.im.model.download.MessageDispatcher.startMessageServices();
        jucore.getClientInstance().CreateClientInstance("app", false,
                RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), null);
        jucore.getClientInstance().Connect("127.0.0.1", 8080);
        settle();
        ActivatePaswordCmd cmd = new ActivatePaswordCmd();
        cmd.userId = me;
        cmd.password = "app-pw";
        cmd.deviceModel = "robolectric";
        cmd.deviceOSVer = "35";
        cmd.deviceName = "test";
        jucore.getClientInstance().ActivationPassword(0, 0, cmd);
        settle();
        // what the activation screen keeps of the answer
        ws.cysano.im.model.profile.UserProfile user = AppDataManager.peekInstance().getOrCreateUserSettings();
        user.userId = me;
        user.kexinId = ShadowJucoreAdpApi.publicIdOf(me);
        Jucore.myUserId = me;
        jucore.getClientInstance().Login(0, 0, new LoginCmd());
        // sign-in starts the transfer queues
        ws.cysano.im.model.download.MessageDispatcher.sendStartMessages();
        settle();
        return me;
    }

    /** Runs what is queued on the main looper, printing (not throwing) failures of callbacks. */
    static void settle() {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 20; round++) {
            for (int i = 0; i < 500 && !looper.isIdle(); i++) {
                try {
                    looper.runOneTask();
                } catch (RuntimeException e) {
                    System.err.println("callback failed while settling: " + e);
                    e.printStackTrace();
                }
            }
            try {
                looper.idleFor(100, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                System.err.println("callback failed while settling: " + e);
            }
        }
    }

    /**
     * Creates the core service and lets a chat screen bind to it for the given chat id, as the
     * system would hand the screen the service's binder.
     */
    static CMCoreService startCoreService(String chatId) {
        // onCreate asks for the foreground with id 0 and no notification (stubs' ShadowForegroundService)
        CMCoreService service = Robolectric.buildService(CMCoreService.class, new Intent()).create().get();
        // started as the app starts it: its connect thread sets up the message dispatch
        service.onStart(new Intent(), 1);
        for (int i = 0; i < 50 && ws.cysano.im.service.MessageDispatcher.messageListener == null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CMCoreService.class), bind(service, chatId));
        // nothing is bound until a chat screen opens
        service.onUnbind(bindIntent(chatId));
        return service;
    }

    /** Opens the one-to-one chat with a friend as the chat list does, bound to the core service. */
    static ws.cysano.im.ui.chat.nativechat.ChatListViewActivity openChat(CMCoreService core, long friend) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                ws.cysano.im.ui.chat.nativechat.ChatListViewActivity.class);
        intent.putExtra("groupType", 0);
        intent.putExtra("groupId", String.valueOf(friend));
        intent.putExtra("from", false);
        return openChat(core, friend, intent);
    }

    /** Opens a chat (a friend's or a group's) as the given intent starts it, bound to the core service. */
    static ws.cysano.im.ui.chat.nativechat.ChatListViewActivity openChat(CMCoreService core, long chatId,
            Intent intent) {
        ws.cysano.im.ui.chat.nativechat.ChatListViewActivity chat = Robolectric.buildActivity(
                ws.cysano.im.ui.chat.nativechat.ChatListViewActivity.class, intent).setup().windowFocusChanged(true).get();
        bind(core, String.valueOf(chatId));
        settle();
        return chat;
    }

    /** The main screen as sign-in leaves it, on its chats tab. */
    static ws.cysano.im.ui.MainActivity chatsTab() {
        ws.cysano.im.ui.MainActivity main = Robolectric.buildActivity(ws.cysano.im.ui.MainActivity.class,
                new Intent()).setup().get();
        settle();
        return main;
    }

    /** Taps the first row of the chats tab whose conversation matches, and returns what it started. */
    static Intent tapChatsRow(ws.cysano.im.ui.MainActivity main,
            java.util.function.Predicate<ws.cysano.im.model.messages.ChatGroupMessageItem> which) {
        android.widget.ListView list = (android.widget.ListView) main.findViewById(
                ws.cysano.privatecall.R.id.messages_listview);
        android.widget.ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ws.cysano.im.model.messages.ChatGroupMessageItem
                    && which.test((ws.cysano.im.model.messages.ChatGroupMessageItem) row)) {
                android.view.View view = rows.getView(i, null, list);
                pause();
                list.performItemClick(view, i, rows.getItemId(i));
                return Shadows.shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no such row on the chats tab");
    }

    /**
     * Opens a chat as a user does: the chats tab, then a tap on the conversation of this chat id
     * (the friend's user id for a one-to-one chat); the chat binds to the core service.
     */
    static ws.cysano.im.ui.chat.nativechat.ChatListViewActivity openFromChatsTab(CMCoreService core, long chatId) {
        Intent opened = tapChatsRow(chatsTab(), item -> item.group != null
                && String.valueOf(chatId).equals(item.group.groupId));
        org.junit.Assert.assertEquals(ws.cysano.im.ui.chat.nativechat.ChatListViewActivity.class.getName(),
                opened.getComponent().getClassName());
        return openChat(core, chatId, opened);
    }

    /** The message the chat shows for this core message id, null if none. */
    static ws.cysano.im.model.messages.ChatGroupMessage shownMessage(
            ws.cysano.im.ui.chat.nativechat.ChatListViewActivity chat, long jucoreMsgId) {
        android.widget.ListAdapter rows = ((android.widget.ListView) chat.findViewById(
                ws.cysano.privatecall.R.id.chat_list_view)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ws.cysano.im.model.messages.ChatGroupMessage
                    && ((ws.cysano.im.model.messages.ChatGroupMessage) row).jucoreMsgId == jucoreMsgId) {
                return (ws.cysano.im.model.messages.ChatGroupMessage) row;
            }
        }
        return null;
    }

    /** The row the chat draws for a message it shows. */
    static android.view.View rowView(ws.cysano.im.ui.chat.nativechat.ChatListViewActivity chat,
            ws.cysano.im.model.messages.ChatGroupMessage m) {
        android.widget.ListView list = (android.widget.ListView) chat.findViewById(
                ws.cysano.privatecall.R.id.chat_list_view);
        int position = 0;
        while (list.getAdapter().getItem(position) != m) {
            position++;
        }
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Picks a photo (a blue 320 x 240 picture) from the chat's image tab: AddPhotoActivity opens
     * and hands back that one photo.
     */
    static void pickPhoto(ws.cysano.im.ui.chat.nativechat.ChatListViewActivity chat) throws Exception {
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(320, 240,
                android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        new java.io.File(ws.cysano.im.model.paths.StoragePaths.rootDir).mkdirs();
        pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_tab_image).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(chat)
                .getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(ws.cysano.im.ui.chat.AddPhotoActivity.class.getName(),
                pick.intent.getComponent().getClassName());
        // what AddPhotoActivity hands back for one selected photo
        Intent chosen = new Intent();
        chosen.putExtra("result", "newPhoto");
        java.util.ArrayList<String> paths = new java.util.ArrayList<String>();
        paths.add(picture.getAbsolutePath());
        chosen.putStringArrayListExtra("imgpaths", paths);
        chosen.putExtra("albumType", "3");
        Shadows.shadowOf(chat).receiveResult(pick.intent, android.app.Activity.RESULT_OK, chosen);
    }

    static Intent bindIntent(String chatId) {
        Intent bind = new Intent("ws.cysano.im.JUCORESERVICE");
        bind.setData(Uri.parse(chatId));
        return bind;
    }

    /** What the system does when a chat screen binds to the service: the service's onBind. */
    static android.os.IBinder bind(CMCoreService service, String chatId) {
        return service.onBind(bindIntent(chatId));
    }

    /**
     * An RSA key pair for another account's device, its public half (PKCS#1, Base64) registered
     * with the server as that device's activation registers it. The app fetches it with the
     * friend's presence.
     */
    static java.security.KeyPair friendKeys(long friendUserId) throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair pair = generator.generateKeyPair();
        java.lang.reflect.Method account = CysanoServer.class.getDeclaredMethod("account", long.class);
        account.setAccessible(true);
        Object a = account.invoke(null, friendUserId);
        java.lang.reflect.Field key = a.getClass().getDeclaredField("publicKey");
        key.setAccessible(true);
        key.set(a, publicKeyBase64(pair));
        return pair;
    }

    /** The public half of a key pair as accounts publish it: PKCS#1, Base64. */
    static String publicKeyBase64(java.security.KeyPair pair) throws Exception {
        java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) pair.getPublic();
        byte[] pkcs1 = new org.spongycastle.asn1.pkcs.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded();
        return android.util.Base64.encodeToString(pkcs1, android.util.Base64.NO_WRAP);
    }

    /** What another device reads from a message sealed with its public key. */
    static String open(java.security.KeyPair keys, byte[] content) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(cipher.doFinal(content), "UTF-8");
    }

    /** Seals text for this device, as a friend's device does: RSA with this account's public key. */
    static byte[] sealForMe(String text) throws Exception {
        ws.cysano.im.model.crypto2.CryptoKeyManager keys = new ws.cysano.im.model.crypto2.CryptoKeyManager();
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keys.getPublicKey());
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    /**
     * A one-to-one text from a friend's device, in the form this app sends one (type 1, sub type
     * 30, the meta MessageSender builds: sender's public id, lock level, one chunk of one).
     */
    static long sendTextToMe(long fromUserId, long me, String text, long msgId) throws Exception {
        return sendTextToMe(fromUserId, me, text, msgId, 1);
    }

    /** The same with the given lock code (ChatGroupMessage.convertIphoneLockLevel: 8 destroy after reading). */
    static long sendTextToMe(long fromUserId, long me, String text, long msgId, int lockCode) throws Exception {
        String meta = "[\"3_0_2\"," + ShadowJucoreAdpApi.publicIdOf(fromUserId) + ",0," + lockCode + ",1,1," + msgId + ",\"1_\",\"\",0,5]\0";
        return ShadowJucoreAdpApi.sendMessage(fromUserId, me, 1, 30, sealForMe(text), meta.getBytes("UTF-8"));
    }

    /** The microphone gives a known sound, which is also written into said as it is read. */
    static void knownSound(final java.io.ByteArrayOutputStream said) {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i < offset + size; i++) {
                    data[i] = (byte) (said.size() + i * 31);
                }
                said.write(data, offset, size);
                return size;
            }
        });
    }

    /**
     * Records a talk in the open chat: with nothing typed the send button turns the input to
     * voice, a tap on the talk pad starts the talk and the next one ends it. The time recorded
     * reaches the chat through the upload's worker, and a talk ended before it is over a second
     * is dropped, so the second tap waits for it. A talk started within a second (wall clock) of
     * the last guarded tap, maybe the previous test's, is dropped, so the first tap waits that out.
     */
    static void talk(final ws.cysano.im.ui.chat.nativechat.ChatListViewActivity chat) throws InterruptedException {
        pause();
        chat.findViewById(ws.cysano.privatecall.R.id.chat_send).performClick();
        settle();
        android.view.View pad = chat.findViewById(ws.cysano.privatecall.R.id.talk_relativelayout);
        Thread.sleep(1000);
        tapPad(pad);
        for (int i = 0; i < 16; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        waitFor(() -> org.junit.Assert.assertTrue(chat.chatType > 1000));
        tapPad(pad);
        settle();
    }

    private static void tapPad(android.view.View pad) {
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(),
                    android.os.SystemClock.uptimeMillis(), action, 10, 10, 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * A microphone that hands out 16-bit mono 8 kHz sound at the pace a real one does (a read
     * blocks for the time the samples take), so recordings made in a test have a real length.
     */
    static void realTimeMicrophone() {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            private int phase;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(Math.max(1, sizeInBytes * 1000L / 16000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (phase++) / 8000.0));
                    audioData[i] = (byte) sample;
                    audioData[i + 1] = (byte) (sample >> 8);
                }
                return sizeInBytes;
            }
        });
    }

    /** A device with its storage card in and room on it, as the media screens check. */
    static void storageCardIn() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                1 << 20, 1 << 19, 1 << 19);
    }

    /** The send state (isReadedFlag) of the message with this core id, as stored; null if none. */
    static Integer storedState(long jucoreMsgId) {
        android.database.Cursor c = ws.cysano.im.database3.DatabaseSchema.getInstance().getReadableDatabase().rawQuery(
                "select isReadedFlag from chatgroupmessage where jucoreMsgId = ?", new String[] {String.valueOf(jucoreMsgId)});
        try {
            return c.moveToFirst() ? c.getInt(0) : null;
        } finally {
            c.close();
        }
    }

    /** A friend with the given ids, saved and cached as the friend list does it. */
    static Friend addFriend(long userId, long kexinId, String name) {
        Friend friend = new Friend(kexinId, userId, "1390000" + userId, 0);
        friend.nickName = name;
        AppDataManager.peekInstance().getFriends().saveFriend(friend, RuntimeEnvironment.getApplication());
        AppDataManager.peekInstance().getFriends().addToCache(friend);
        return friend;
    }

    /** Runs the main looper, moving its clock on, until check passes or 5 seconds have gone. */
    static void waitFor(Runnable check) throws InterruptedException {
        AssertionError last = null;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                last = e;
            }
        }
        throw last;
    }

    /** Moves the clock on, so a click is not taken for a double click. */
    static void pause() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
