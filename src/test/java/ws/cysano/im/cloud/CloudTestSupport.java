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
final class CloudTestSupport {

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
    static CMCoreService startCoreService() {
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

    /**
     * Signs a new account in on the premium plan, puts a VoIP call with its friend Bob in the call
     * log (as the call screen records one) and backs it up from the backup screen. Returns Bob's
     * public id.
     */
    static long backedUpCallWithBob(final CMCoreService core) throws Exception {
        long me = newAccount();
        ShadowJucoreAdpApi.grantCloudPackage(me, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 86400L * 30);
        online(me);
        long bob = ShadowJucoreAdpApi.registerAccount("Bob");
        addFriend(bob, ShadowJucoreAdpApi.publicIdOf(bob), "Bob");
        ws.cysano.im.model.calllog.CallRecord call = new ws.cysano.im.model.calllog.CallRecord();
        call.friendId = ShadowJucoreAdpApi.publicIdOf(bob);
        call.dateText = "2026-12-01 10:00:00";
        call.durationText = "00:42";
        call.type = 2;
        call.status = 1;
        ws.cysano.im.database3.CallLogDb.insertCallLog(call, RuntimeEnvironment.getApplication());
        ws.cysano.im.ui.cloud.CloudOperationChooseActivity choose =
                Robolectric.buildActivity(ws.cysano.im.ui.cloud.CloudOperationChooseActivity.class).setup().get();
        settle();
        choose.findViewById(ws.cysano.privatecall.R.id.backup_operate_rl).performClick();
        Intent next = Shadows.shadowOf(choose).getNextStartedActivity();
        org.junit.Assert.assertEquals(ws.cysano.im.ui.cloud.CloudBackupOperationActivity.class.getName(),
                next.getComponent().getClassName());
        ws.cysano.im.ui.cloud.CloudBackupOperationActivity screen =
                Robolectric.buildActivity(ws.cysano.im.ui.cloud.CloudBackupOperationActivity.class, next).setup().get();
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
        return call.friendId;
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
