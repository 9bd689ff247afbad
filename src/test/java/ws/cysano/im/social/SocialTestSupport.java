package ws.cysano.im.social;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ws.cysano.im.JucoreAdp.CbImplement.ClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.MessageCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.SystemContext.SystemContext;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatePaswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.contact.ContactDetails;
import ws.cysano.im.model.contact.ContactField;
import ws.cysano.im.model.messages.cache.MessageIdCache;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.KexinApp;

/**
 * Shared steps of the social (and settings) tests: a fresh session, waiting for work the screens hand to threads, and a hidden
 * contact stored the way the add-contact screen stores it.
 */
public final class SocialTestSupport {
    private SocialTestSupport() {
    }

    /**
     * Starts each test on its own database and session: the session object and the database
     * helpers are static and outlive a test of the same class.
     */
    public static void freshSession() throws Exception {
        resetStatics();
        AppDataManager.getInstance(RuntimeEnvironment.getApplication());
        // The launcher has run: screens that check the start-up finish otherwise.
        KexinApp.isStartupDone = true;
    }

    private static void resetStatics() throws Exception {
        String[][] statics = {{"ws.cysano.im.model.AppDataManager", "instance"},
                {"ws.cysano.im.database3.DatabaseManager", "helper"},
                {"ws.cysano.im.database2.DatabaseManager", "instance"},
                {"ws.cysano.im.database.MsgCloudDatabase", "instance"},
                {"ws.cysano.im.database.BclDatabaseManager", "helper"},
                {"ws.cysano.im.database.BtlDatabaseManager", "helper"}};
        for (String[] s : statics) {
            java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper, moving its clock on, until check passes or 5 seconds have gone. */
    static void waitFor(Runnable check) throws InterruptedException {
        AssertionError last = null;
        for (int i = 0; i < 50; i++) {
            // Real time first, for the screen's worker thread.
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

    /**
     * Lets time pass before the next click: the screens drop a click that follows another within
     * 700 ms of wall-clock time as a double click.
     */
    static void pause() throws InterruptedException {
        Thread.sleep(750);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The main screens opened by the steps, left started as the step that opened each left it. */
    public static final java.util.List<org.robolectric.android.controller.ActivityController<ws.cysano.im.ui.MainActivity>> mainScreens =
            new java.util.ArrayList<>();

    /** The main screen with its friends tab chosen in the bottom grid, as a user taps it. */
    public static ws.cysano.im.ui.MainActivity openFriendsTab() {
        mainScreens.add(Robolectric.buildActivity(ws.cysano.im.ui.MainActivity.class, new Intent()).setup());
        ws.cysano.im.ui.MainActivity main = mainScreens.get(mainScreens.size() - 1).get();
        ShadowLooper.idleMainLooper();
        android.widget.GridView tabs = (android.widget.GridView) main.findViewById(ws.cysano.privatecall.R.id.main_gridview);
        org.robolectric.Shadows.shadowOf(tabs).populateItems();
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The list of the friends tab (circles, friends, private numbers, hidden contacts). */
    public static android.widget.ListView friendsList(ws.cysano.im.ui.MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ws.cysano.im.ui.newfriends.FriendFragment) {
                return (android.widget.ListView) f.getView();
            }
        }
        throw new AssertionError("no friends tab");
    }

    static long addHiddenContact(String name, String number) {
        ContactDetails contact = new ContactDetails();
        contact.displayName = name;
        contact.numbers.add(new ContactField(0, 2, number));
        return AppDataManager.getInstance(RuntimeEnvironment.getApplication()).getGroups()
                .addContact(name, "", "", "", contact, contact, RuntimeEnvironment.getApplication());
    }
    /**
     * A fresh session with a local account signed in, as sign-up and sign-in leave it (owner key,
     * account record, its key, the current user id), and this device's own key pair.
     */
    static AppDataManager signedInSession() throws Exception {
        resetStatics();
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
        new ws.cysano.im.model.crypto2.CryptoKeyManager().ensureRsaKeyPair(1024, RuntimeEnvironment.getApplication());
        return data;
    }

    /**
     * Brings the core online as the app's start does (its callbacks, client instance, connection),
     * activates this device as a new account "Me" on the native-core stand-in and logs in; then
     * starts the core service, whose dispatcher hands incoming messages to the app. Returns the
     * account's user id.
     */
    static long online() throws Exception {
        long me = ShadowJucoreAdpApi.registerAccount("Me");
        ShadowJucoreAdpApi.linkEmail(me, "me@example.com", "app-pw");
        Jucore jucore = Jucore.getInstance();
        ClientInstCallback base = new ClientInstCallback();
        base.registHandler(new Handler(Looper.getMainLooper()));
        jucore.setBaseInstCallback(base);
        jucore.setBaseSessionCallback(new SessionCallback());
        jucore.setBaseMessageCallback(new MessageCallback());
        jucore.setSystemContext(new SystemContext());
        jucore.setBaseVirtualNumberCallback(new ws.cysano.im.JucoreAdp.CbImplement.VirtualNumberCallback());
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
        // what the activation screen keeps of the answer
        ws.cysano.im.model.profile.UserProfile user = AppDataManager.peekInstance().getOrCreateUserSettings();
        user.userId = me;
        user.kexinId = ShadowJucoreAdpApi.publicIdOf(me);
        user.nickName = "Me";
        user.saveIfAbsent(RuntimeEnvironment.getApplication());
        Jucore.myUserId = me;
        jucore.getClientInstance().Login(0, 0, new LoginCmd());
        settle();
        CMCoreService service = Robolectric.buildService(CMCoreService.class, new Intent()).create().get();
        service.onStart(new Intent(), 1);
        for (int i = 0; i < 50 && ws.cysano.im.service.MessageDispatcher.messageListener == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        settle();
        return me;
    }

    /** Runs what is queued on the main looper, printing (not throwing) failures of callbacks of other parts. */
    static void settle() {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < 500 && !looper.isIdle(); i++) {
                try {
                    looper.runOneTask();
                } catch (RuntimeException e) {
                    System.err.println("callback failed while settling: " + e);
                }
            }
            looper.idleFor(100, TimeUnit.MILLISECONDS);
        }
    }
    /**
     * Gives another account's device an RSA key pair and registers its public half (PKCS#1,
     * Base64) with the server, as that device's activation does. Returns the public half.
     */
    public static String registerPublicKey(long userId) throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) generator.generateKeyPair().getPublic();
        byte[] pkcs1 = new org.spongycastle.asn1.pkcs.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()).getEncoded();
        String base64 = android.util.Base64.encodeToString(pkcs1, android.util.Base64.NO_WRAP);
        Object account = serverAccount(userId);
        java.lang.reflect.Field key = account.getClass().getDeclaredField("publicKey");
        key.setAccessible(true);
        key.set(account, base64);
        return base64;
    }

    /**
     * A friend request from another account's device as FriendInviteSender.sendInviteMessageWithContent
     * sends it, with that device's public key, delivered to the given account.
     */
    public static void sendFriendRequest(long from, String name, String publicKey, long to, String note)
            throws Exception {
        ws.cysano.im.model.invite.InviteFriendResult invite = new ws.cysano.im.model.invite.InviteFriendResult();
        invite.setName(name);
        invite.setKexinId("");
        invite.setFriendId(from);
        invite.setUserId(ShadowJucoreAdpApi.publicIdOf(from));
        invite.setPhone(publicKey);
        invite.setPhoto("1_3_0");
        invite.setRemark("1_4_0");
        invite.setStatus(0);
        invite.setMessage("1_6_2");
        ShadowJucoreAdpApi.sendMessage(from, to, 10, 65, (note + "\0").getBytes("UTF-8"),
                (invite.toJson() + "\0").getBytes("UTF-8"));
        settle();
    }

    /** The server's record of an account (the stand-in keeps it to itself). */
    static Object serverAccount(long userId) throws Exception {
        java.lang.reflect.Method account = ws.cysano.im.shadows.CysanoServer.class.getDeclaredMethod("account", long.class);
        account.setAccessible(true);
        return account.invoke(null, userId);
    }
}
