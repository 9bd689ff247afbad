package ws.cysano.im.account;

import android.os.Handler;
import android.os.Looper;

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
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.KexinApp;

/**
 * Shared steps of the account tests: an account stored on the device the way sign-up stores it,
 * the core connected to the server stand-in, and waiting for posted work.
 */
public final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /**
     * The main account on this device with the given app password, its keys, and signed in as the
     * current user. Returns the account's local id.
     */
    public static int signedInAccount(String password) {
        KexinApp.isStartupDone = true;
        LocalKeyManager keyManager = new LocalKeyManager();
        keyManager.generateOwnerKey();
        ProfileDetail profile = new ProfileDetail();
        profile.sortOrder = 1;
        profile.name = new CryptoIdentifier().computeDoubleHash(password);
        profile.thumbnail = keyManager.encryptSaltedPassword(password);
        profile.displayName = "main";
        AccountStore.saveAccount(profile, RuntimeEnvironment.getApplication());
        keyManager.addFirstUserKey(profile.groupId);
        keyManager.reloadKeys(profile.groupId);
        PreferenceKeys.putInt2("currentUserId", profile.groupId, RuntimeEnvironment.getApplication());
        AppDataManager.getInstance(RuntimeEnvironment.getApplication()).hasNetwork = true;
        return profile.groupId;
    }

    /**
     * The core comes up with the callbacks the welcome screen sets and connects to the server.
     */
    public static Jucore connect() {
        Jucore jucore = coreUp();
        jucore.getClientInstance().Connect("127.0.0.1", 8080);
        settle();
        return jucore;
    }

    /** The core up with the callbacks the welcome screen sets, not connected to the server yet. */
    public static Jucore coreUp() {
        KexinApp.isStartupDone = true;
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
        jucore.getClientInstance().CreateClientInstance("app", false,
                RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), null);
        return jucore;
    }

    /**
     * Signs this device into a new server account "Me" with its app password and logs in, as the
     * sign-in with a linked e-mail does. Returns the account's user id.
     */
    public static long online() {
        long me = ShadowJucoreAdpApi.registerAccount("Me");
        ShadowJucoreAdpApi.linkEmail(me, "me@example.com", "app-pw");
        ActivatePaswordCmd cmd = new ActivatePaswordCmd();
        cmd.userId = me;
        cmd.password = "app-pw";
        cmd.deviceModel = "robolectric";
        cmd.deviceOSVer = "35";
        cmd.deviceName = "test";
        Jucore.getInstance().getClientInstance().ActivationPassword(0, 0, cmd);
        settle();
        UserProfile user = AppDataManager.peekInstance().getOrCreateUserSettings();
        user.userId = me;
        user.kexinId = ShadowJucoreAdpApi.publicIdOf(me);
        // the profile row sign-up stores
        user.saveIfAbsent(RuntimeEnvironment.getApplication());
        Jucore.myUserId = me;
        Jucore.getInstance().getClientInstance().Login(0, 0, new LoginCmd());
        settle();
        return me;
    }

    /**
     * A new account made as a user makes one from the app's start: the welcome screen's sign-up,
     * a name and the app password typed and confirmed, until the main screen opens. Needs the
     * storage mounted with free space.
     */
    public static void signUp(String password) throws InterruptedException {
        ws.cysano.im.ui.login_registe.WelcomeActivity welcome = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.login_registe.WelcomeActivity.class, new android.content.Intent()).setup().get();
        settle();
        welcome.findViewById(ws.cysano.privatecall.R.id.activation_signup_btn).performClick();
        android.content.Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = Shadows.shadowOf(welcome).getNextStartedActivity();
            if (next != null && !ws.cysano.im.ui.login_registe.SetupPasswordActivity.class.getName()
                    .equals(next.getComponent().getClassName())) {
                next = null;
            }
        }
        ws.cysano.im.ui.login_registe.SetupPasswordActivity setup = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.login_registe.SetupPasswordActivity.class, next).setup().get();
        ((android.widget.EditText) setup.findViewById(ws.cysano.privatecall.R.id.password_name_edittext)).setText("Me");
        ((android.widget.EditText) setup.findViewById(ws.cysano.privatecall.R.id.password_edittext)).setText(password);
        ((android.widget.EditText) setup.findViewById(ws.cysano.privatecall.R.id.password_confirm_edit)).setText(password);
        // the screen ignores a tap within 2 s of the last one
        Thread.sleep(2100);
        setup.findViewById(ws.cysano.privatecall.R.id.password_recover_account_done_textview).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(ws.cysano.privatecall.R.id.kexin_dialog_positive_button).performClick();
        android.content.Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            settle();
            Thread.sleep(20);
            main = Shadows.shadowOf(setup).getNextStartedActivity();
            if (main != null && !ws.cysano.im.ui.MainActivity.class.getName().equals(main.getComponent().getClassName())) {
                main = null;
            }
        }
        org.junit.Assert.assertNotNull(main);
    }

    /**
     * Links and confirms an e-mail address for the signed-in account with a super password, as
     * the e-mail screens do: the address, a security question and its answer, the confirmation.
     */
    public static void linkEmail(String address) throws InterruptedException {
        ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity setup = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.my_account.bindEmail.NewSetupEmailActivity.class, new android.content.Intent()).setup().get();
        ((android.widget.EditText) setup.findViewById(ws.cysano.privatecall.R.id.set_login_link_email)).setText(address);
        Thread.sleep(800);
        setup.findViewById(ws.cysano.privatecall.R.id.set_login_link_email_confirm_btn).performClick();
        settle();
        android.content.Intent questionIntent = Shadows.shadowOf(setup).getNextStartedActivity();
        ws.cysano.im.ui.my_account.bindEmail.NewSuperPasswordSecurityQuestionActivity question =
                org.robolectric.Robolectric.buildActivity(
                        ws.cysano.im.ui.my_account.bindEmail.NewSuperPasswordSecurityQuestionActivity.class,
                        questionIntent).setup().get();
        question.findViewById(ws.cysano.privatecall.R.id.choose_layout).performClick();
        android.content.Intent choose = Shadows.shadowOf(question).getNextStartedActivity();
        ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity select = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity.class, choose).setup().get();
        ((android.widget.ListView) select.findViewById(ws.cysano.privatecall.R.id.security_question_listview))
                .performItemClick(null, 1, 1);
        Shadows.shadowOf(question).receiveResult(choose, Shadows.shadowOf(select).getResultCode(),
                Shadows.shadowOf(select).getResultIntent());
        ((android.widget.EditText) question.findViewById(ws.cysano.privatecall.R.id.set_super_password_answer_edit_text))
                .setText("Blue house");
        Thread.sleep(800);
        question.findViewById(ws.cysano.privatecall.R.id.set_super_pwd_qusetion_next_step_tv).performClick();
        for (int i = 0; i < 50 && Shadows.shadowOf(question).peekNextStartedActivity() == null; i++) {
            settle();
            Thread.sleep(100);
        }
        org.robolectric.android.controller.ActivityController<ws.cysano.im.ui.my_account.bindEmail.NewConfirmEmailActivity>
                confirm = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.my_account.bindEmail.NewConfirmEmailActivity.class,
                Shadows.shadowOf(question).getNextStartedActivity()).setup();
        confirm.get().findViewById(ws.cysano.privatecall.R.id.account_confirm_email_btn).performClick();
        settle();
        org.junit.Assert.assertTrue(confirm.get().isFinishing());
        // finished, the screen goes as on a device
        confirm.pause().stop().destroy();
    }

    /**
     * A new phone in this one's place, as the server stand-in's records alone carry over: the
     * app's storage and preferences empty, and its session as a new process starts it.
     */
    public static void newPhone() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        java.io.File[] prefs = new java.io.File(app.getDataDir(), "shared_prefs").listFiles();
        for (java.io.File file : prefs == null ? new java.io.File[0] : prefs) {
            app.getSharedPreferences(file.getName().replace(".xml", ""), android.content.Context.MODE_PRIVATE).edit().clear().commit();
        }
        ws.cysano.im.util.FileUtil.clearDirectory(app.getDatabasePath("kexin.db").getParentFile());
        ws.cysano.im.util.FileUtil.clearDirectory(app.getFilesDir());
        ws.cysano.im.util.FileUtil.clearDirectory(android.os.Environment.getExternalStorageDirectory());
        ws.cysano.im.social.SocialTestSupport.freshSession();
    }

    /**
     * The device's network as the system reports a change: a mobile network connected, or none,
     * and the connectivity broadcast the app listens to.
     */
    public static void network(boolean up) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo
                .newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE,
                        0, true, android.net.NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Runs what is queued on the main looper, a few rounds of 100 ms. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The next started screen of the given class; others opened on the way are passed over. */
    public static android.content.Intent started(android.app.Activity from, Class<?> expected) {
        android.content.Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        while (next != null && !expected.getName().equals(next.getComponent().getClassName())) {
            next = Shadows.shadowOf(from).getNextStartedActivity();
        }
        org.junit.Assert.assertNotNull(next);
        return next;
    }

    /**
     * The new-phone sign-in as a user reaches it: the welcome screen's "log in", its alert, and
     * the address typed on the sign-in screen. Needs the storage mounted with free space.
     */
    public static ws.cysano.im.ui.my_account.FirstLoginActivity firstLogin(String email) throws InterruptedException {
        ws.cysano.im.ui.login_registe.WelcomeActivity welcome = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.login_registe.WelcomeActivity.class, new android.content.Intent()).setup().get();
        settle();
        // each tap within 0.7 s of the last one is ignored
        Thread.sleep(800);
        welcome.findViewById(ws.cysano.privatecall.R.id.login_2_textview).performClick();
        android.app.Activity alert = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.my_account.FirstLoginAlertActivity.class,
                started(welcome, ws.cysano.im.ui.my_account.FirstLoginAlertActivity.class)).setup().get();
        Thread.sleep(800);
        alert.findViewById(ws.cysano.privatecall.R.id.first_login_alert_btn).performClick();
        ws.cysano.im.ui.my_account.FirstLoginActivity login = org.robolectric.Robolectric.buildActivity(
                ws.cysano.im.ui.my_account.FirstLoginActivity.class,
                started(alert, ws.cysano.im.ui.my_account.FirstLoginActivity.class)).setup().get();
        ((android.widget.EditText) login.findViewById(ws.cysano.privatecall.R.id.first_login_email_input)).setText(email);
        return login;
    }

    /** The password typed on the sign-in screen, "next" and the caution confirmed. */
    public static void firstLoginPassword(ws.cysano.im.ui.my_account.FirstLoginActivity login, String password)
            throws InterruptedException {
        ((android.widget.EditText) login.findViewById(ws.cysano.privatecall.R.id.first_login_pin_input)).setText(password);
        Thread.sleep(800);
        login.findViewById(ws.cysano.privatecall.R.id.btn_fist_login_next_step).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(ws.cysano.privatecall.R.id.kexin_dialog_positive_button).performClick();
        settle();
    }

    /** As started, waiting for the screen that the app's background work starts. */
    public static android.content.Intent awaitStarted(android.app.Activity from, Class<?> expected)
            throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (android.content.Intent next; (next = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            settle();
            Thread.sleep(20);
        }
        throw new AssertionError(expected.getName() + " not started");
    }

    /**
     * Whether the receivers that the given screen or service (the class they belong to) has
     * registered for the action are there and all take the app's own broadcasts alone
     * (RECEIVER_NOT_EXPORTED).
     */
    public static boolean receiverNotExported(Class<?> owner, String action) {
        boolean found = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(action) && w.broadcastReceiver.getClass().getEnclosingClass() == owner) {
                if ((w.flags & android.content.Context.RECEIVER_NOT_EXPORTED) == 0) {
                    return false;
                }
                found = true;
            }
        }
        return found;
    }
}
