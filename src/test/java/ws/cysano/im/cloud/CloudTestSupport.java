package ws.cysano.im.cloud;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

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
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.cache.MessageIdCache;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.KexinApp;

/**
 * Shared steps of the cloud tests: a local account signed in on the core stand-in, the core
 * service the cloud screens bind to, and running posted work and worker threads to an end.
 */
public final class CloudTestSupport {

    private CloudTestSupport() {
    }

    /** A local account as sign-up leaves it (owner key, account record, current user id). */
    static AppDataManager freshSession() throws Exception {
        KexinApp.isStartupDone = true;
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

    /** A device on wi-fi with its storage card in and room on it, as the backup checks. */
    static void deviceReady() {
        network(android.net.ConnectivityManager.TYPE_WIFI);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                1 << 20, 1 << 19, 1 << 19);
        new java.io.File(ws.cysano.im.model.paths.StoragePaths.rootDir).mkdirs();
    }

    /** The device's active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE... */
    static void network(int type) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** A new server account "Me" with its app password and e-mail. */
    static long newAccount() {
        long me = ShadowJucoreAdpApi.registerAccount("Me");
        ShadowJucoreAdpApi.linkEmail(me, "me@example.com", "app-pw");
        return me;
    }

    /**
     * Brings the core online as the app's start does (WelcomeActivity's callbacks, the client
     * instance and the connection), activates this device as the account and logs in.
     */
    static void online(long me) {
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
        ws.cysano.im.model.profile.UserProfile user = AppDataManager.peekInstance().getOrCreateUserSettings();
        user.userId = me;
        user.kexinId = ShadowJucoreAdpApi.publicIdOf(me);
        Jucore.myUserId = me;
        jucore.getClientInstance().Login(0, 0, new LoginCmd());
        settle();
    }

    /** Runs what is queued on the main looper, printing (not throwing) failures of callbacks. */
    static void settle() {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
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
     * Creates the core service and hands its cloud binder to the screens that bind with the data
     * "CloudOperationClass", as the system would.
     */
    public static CMCoreService startCoreService() {
        CMCoreService service = Robolectric.buildService(CMCoreService.class, new Intent()).create().get();
        Intent bind = new Intent().setData(Uri.parse("CloudOperationClass"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CMCoreService.class), service.onBind(bind));
        return service;
    }

    /** A friend saved and cached as the friend list does it. */
    static Friend addFriend(long userId, long kexinId, String name) {
        Friend friend = new Friend(kexinId, userId, "1390000" + userId, 0);
        friend.nickName = name;
        AppDataManager.peekInstance().getFriends().saveFriend(friend, RuntimeEnvironment.getApplication());
        AppDataManager.peekInstance().getFriends().addToCache(friend);
        return friend;
    }

    /** A backup from the given cloud screen, its backup screen's "back up", until it is done. */
    static void backUp(android.app.Activity choose, final CMCoreService core) throws Exception {
        settle();
        // a tap within 700 ms of the last one is ignored
        Thread.sleep(800);
        choose.findViewById(ws.cysano.privatecall.R.id.backup_operate_rl).performClick();
        ws.cysano.im.ui.cloud.CloudBackupOperationActivity screen = Robolectric.buildActivity(
                ws.cysano.im.ui.cloud.CloudBackupOperationActivity.class, ws.cysano.im.account.AccountTestSupport.started(
                        choose, ws.cysano.im.ui.cloud.CloudBackupOperationActivity.class)).setup().get();
        settle();
        screen.findViewById(ws.cysano.privatecall.R.id.backup_tv).performClick();
        waitFor(30, new Runnable() {
            @Override
            public void run() {
                org.junit.Assert.assertEquals(0, core.backupState);
                org.junit.Assert.assertEquals(5,
                        ws.cysano.im.backup.BackupTaskDao.getLatestTask(RuntimeEnvironment.getApplication()).msgType);
            }
        });
        settle();
    }

    /**
     * The core service as the app's start starts it, on the wi-fi network the system reports: its
     * dispatcher hands incoming messages to the app.
     */
    static CMCoreService startedCore() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        CMCoreService core = startCoreService();
        core.onStart(new Intent(), 1);
        waitFor(5, new Runnable() {
            @Override
            public void run() {
                org.junit.Assert.assertNotNull(ws.cysano.im.service.MessageDispatcher.messageListener);
            }
        });
        return core;
    }

    /** Bob's friend request, accepted from the friends page. */
    static void befriend(long bob) throws Exception {
        ws.cysano.im.social.SocialTestSupport.sendFriendRequest(bob, "Bob", ws.cysano.im.social.SocialTestSupport.registerPublicKey(bob),
                ShadowJucoreAdpApi.selfUserId(), "I am Bob");
        ws.cysano.im.ui.newfriends.FriendActivity page = Robolectric.buildActivity(ws.cysano.im.ui.newfriends.FriendActivity.class, new Intent()).setup().get();
        android.widget.ListView list = (android.widget.ListView) page.findViewById(ws.cysano.privatecall.R.id.contcats_listview);
        Shadows.shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View check = list.getChildAt(i).findViewById(ws.cysano.privatecall.R.id.friends_child_item_check_info);
            if (check.getVisibility() == android.view.View.VISIBLE && Long.valueOf(bob).equals(check.getTag())) {
                check.performClick();
            }
        }
        ws.cysano.im.ui.friends.SearchResultActivity request = Robolectric.buildActivity(
                ws.cysano.im.ui.friends.SearchResultActivity.class,
                ws.cysano.im.account.AccountTestSupport.started(page, ws.cysano.im.ui.friends.SearchResultActivity.class)).setup().get();
        Thread.sleep(800);
        request.findViewById(ws.cysano.privatecall.R.id.new_friend_search_accept_button).performClick();
        settle();
        org.junit.Assert.assertNotNull(AppDataManager.peekInstance().getFriends().findByUserId(bob));
    }

    /** The given cloud screen's restore row tapped, then a restore from the restore screen it opens. */
    static android.app.Activity restoreFrom(android.app.Activity choose, CMCoreService core) throws InterruptedException {
        android.app.Activity screen = openRestore(choose);
        restore(screen, core);
        return screen;
    }

    /** The given cloud screen's restore row tapped; returns the restore screen it opens. */
    static android.app.Activity openRestore(android.app.Activity choose) throws InterruptedException {
        Thread.sleep(800);
        choose.findViewById(ws.cysano.privatecall.R.id.restore_operate_rl).performClick();
        android.app.Activity screen = Robolectric.buildActivity(ws.cysano.im.ui.cloud.CloudRestoreOperationActivity.class,
                ws.cysano.im.account.AccountTestSupport.started(choose,
                        ws.cysano.im.ui.cloud.CloudRestoreOperationActivity.class)).setup().get();
        settle();
        return screen;
    }

    /** The restore screen's "restore" tapped and its question answered yes, until the restore is done. */
    static void restore(android.app.Activity screen, final CMCoreService core) throws InterruptedException {
        screen.findViewById(ws.cysano.privatecall.R.id.restore_tv).performClick();
        waitFor(30, new Runnable() {
            @Override
            public void run() {
                org.junit.Assert.assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
                org.junit.Assert.assertEquals(4, core.cloudState);
            }
        });
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(ws.cysano.privatecall.R.id.kexin_dialog_positive_button).performClick();
        waitFor(30, new Runnable() {
            @Override
            public void run() {
                org.junit.Assert.assertEquals(0, core.cloudState);
            }
        });
    }

    /** A call to the first friend of the dial list, hung up while it rings; the device plays the ring tone. */
    static void callFirstFriend() throws InterruptedException {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        ws.cysano.im.ui.call.ChooseVoipDialFriendActivity chooser =
                Robolectric.buildActivity(ws.cysano.im.ui.call.ChooseVoipDialFriendActivity.class).setup().get();
        android.widget.ListView friends = (android.widget.ListView) chooser.findViewById(ws.cysano.privatecall.R.id.friend_listView);
        Shadows.shadowOf(friends).populateItems();
        Thread.sleep(800);
        friends.getChildAt(0).findViewById(ws.cysano.privatecall.R.id.friends_child_dial_relativelayout).performClick();
        android.app.Activity call = Robolectric.buildActivity(ws.cysano.im.ui.call.CallActivity.class,
                ws.cysano.im.account.AccountTestSupport.started(chooser, ws.cysano.im.ui.call.CallActivity.class)).setup().get();
        Thread.sleep(800);
        call.findViewById(ws.cysano.privatecall.R.id.control_panel_end_btn).performClick();
    }

    /**
     * The account that AccountTestSupport.signUp made, brought to the cloud as a user does: the
     * premium plan bought for it (a test's own purchase: on the server and past the app's plan
     * check), the main screen's More tab, the cloud row asking for an e-mail, the address linked on
     * the e-mail screens while the main screen is paused and stopped, then back on the More tab the
     * cloud row again. Returns the cloud screen it opens; the main screen is left resumed.
     */
    static Intent cloudAfterSignUp() throws Exception {
        ShadowJucoreAdpApi.grantCloudPackage(ShadowJucoreAdpApi.selfUserId(), "PREMIUM_VAULT",
                System.currentTimeMillis() / 1000 + 86400L * 30);
        CloudPackageSettings.setVaultType(RuntimeEnvironment.getApplication(), "CM_AND_IAP_PREMIUM_VAULT");
        org.robolectric.android.controller.ActivityController<ws.cysano.im.ui.MainActivity> controller =
                Robolectric.buildActivity(ws.cysano.im.ui.MainActivity.class, new Intent()).setup();
        ws.cysano.im.social.SocialTestSupport.mainScreens.add(controller);
        final ws.cysano.im.ui.MainActivity main = controller.get();
        android.widget.GridView tabs = (android.widget.GridView) main.findViewById(ws.cysano.privatecall.R.id.main_gridview);
        Shadows.shadowOf(tabs).populateItems();
        tabs.performItemClick(tabs.getChildAt(4), 4, 4);
        settle();
        // the screens the main screen opened over itself at first are left unanswered
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
        }
        // the screens ignore a tap within 700 ms of the last one
        Thread.sleep(800);
        main.findViewById(ws.cysano.privatecall.R.id.setting_backup_relativelayout).performClick();
        Intent guide = ws.cysano.im.account.AccountTestSupport.started(main,
                ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity.class);
        controller.pause().stop();
        android.app.Activity guidePage = Robolectric.buildActivity(
                ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity.class, guide).setup().get();
        guidePage.findViewById(ws.cysano.privatecall.R.id.link_email_button).performClick();
        ws.cysano.im.account.AccountTestSupport.started(guidePage,
                ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity.class);
        ws.cysano.im.account.AccountTestSupport.linkEmail("me@example.com");
        controller.restart().resume();
        settle();
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
        }
        Thread.sleep(800);
        main.findViewById(ws.cysano.privatecall.R.id.setting_backup_relativelayout).performClick();
        final Intent[] cloud = new Intent[1];
        waitFor(30, new Runnable() {
            @Override
            public void run() {
                cloud[0] = Shadows.shadowOf(main).getNextStartedActivity();
                org.junit.Assert.assertNotNull(cloud[0]);
            }
        });
        org.junit.Assert.assertEquals(ws.cysano.im.ui.cloud.CloudOperationChooseActivity.class.getName(),
                cloud[0].getComponent().getClassName());
        return cloud[0];
    }

    /**
     * A hidden contact added from the friends tab with a head picture chosen from the device's
     * pictures and cropped, as the contact screens take one. Returns the picture's file.
     */
    static String hiddenContactWithPicture(String name) throws Exception {
        ws.cysano.im.ui.MainActivity main = ws.cysano.im.social.SocialTestSupport.openFriendsTab();
        android.widget.ListView friends = ws.cysano.im.social.SocialTestSupport.friendsList(main);
        // the last row adds a contact
        Shadows.shadowOf(friends).performItemClick(friends.getAdapter().getCount() - 1);
        Intent add = ws.cysano.im.account.AccountTestSupport.started(main, ws.cysano.im.ui.contacts.AddContactsActivity.class);
        android.app.Activity form = Robolectric.buildActivity(ws.cysano.im.ui.contacts.AddContactsActivity.class, add)
                .setup().get();
        ((android.widget.EditText) form.findViewById(ws.cysano.privatecall.R.id.add_contact_fullname_textview)).setText(name);
        Thread.sleep(800);
        form.findViewById(ws.cysano.privatecall.R.id.contacts_details_edit_head_image).performClick();
        Intent portrait = ws.cysano.im.account.AccountTestSupport.started(form, ws.cysano.im.ui.user.AddPortraitActivity.class);
        android.app.Activity options = Robolectric.buildActivity(
                ws.cysano.im.ui.user.AddPortraitActivity.class, portrait).setup().get();
        ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(ws.cysano.privatecall.R.id.lv_dialog)).performItemClick(null, 1, 1);
        Shadows.shadowOf(form).receiveResult(portrait, Shadows.shadowOf(options).getResultCode(),
                Shadows.shadowOf(options).getResultIntent());
        // the device's picker answers with a picture file
        Intent pick = Shadows.shadowOf(form).getNextStartedActivity();
        java.io.File picture = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + name + ".png");
        picture.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Shadows.shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Intent crop = ws.cysano.im.account.AccountTestSupport.started(form, ws.cysano.im.ui.others.CropPictureActivity.class);
        android.app.Activity cropper = Robolectric.buildActivity(
                ws.cysano.im.ui.others.CropPictureActivity.class, crop).setup().get();
        cropper.findViewById(ws.cysano.privatecall.R.id.crop_sure_btn).performClick();
        Shadows.shadowOf(form).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(),
                Shadows.shadowOf(cropper).getResultIntent());
        Thread.sleep(800);
        form.findViewById(ws.cysano.privatecall.R.id.add_contact_save_button).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(ws.cysano.privatecall.R.id.kexin_dialog_single_positive_button).performClick();
        // the form saves on a worker thread and closes when it is done
        waitFor(30, new Runnable() {
            @Override
            public void run() {
                org.junit.Assert.assertTrue(form.isFinishing());
            }
        });
        for (ws.cysano.im.model.contact.Contact contact : AppDataManager.peekInstance().getGroups()) {
            if (name.equals(contact.displayName)) {
                return ws.cysano.im.util.AvatarFiles.getAvatarPath(String.valueOf(contact.contactId));
            }
        }
        throw new AssertionError(name + " not saved");
    }

    /** The first column of the first row a query on the app database gives, -1 for none. */
    static int queryInt(String sql) {
        android.database.Cursor c = ws.cysano.im.database3.DatabaseSchema.getInstance().getReadableDatabase().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Runs the main looper until check passes or the seconds have gone. */
    static void waitFor(int seconds, Runnable check) throws InterruptedException {
        AssertionError last = null;
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            try {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                System.err.println("callback failed while waiting: " + e);
                e.printStackTrace();
            }
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                last = e;
            }
        }
        throw last;
    }
}
