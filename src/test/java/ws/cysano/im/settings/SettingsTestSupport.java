package ws.cysano.im.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.shadows.ShadowJucoreAdpApi;
import ws.cysano.im.ui.KexinApp;

/**
 * Shared steps of the settings tests: a fresh session, an account on the device, the core signed
 * in to the server stand-in, taps on a screen and following it to the next one.
 */
public final class SettingsTestSupport {
    private SettingsTestSupport() {
    }

    /** A new session and database; the launcher has run. */
    public static void freshSession() throws Exception {
        // the session object and the database helpers are static and outlive a test of the same class
        String[][] statics = {{"ws.cysano.im.model.AppDataManager", "instance"},
                {"ws.cysano.im.database3.DatabaseManager", "helper"},
                {"ws.cysano.im.database2.DatabaseManager", "instance"},
                {"ws.cysano.im.database.MsgCloudDatabase", "instance"},
                {"ws.cysano.im.database.BclDatabaseManager", "helper"},
                {"ws.cysano.im.database.BtlDatabaseManager", "helper"}};
        for (String[] field : statics) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        AppDataManager.getInstance(RuntimeEnvironment.getApplication());
        // the launcher has run: screens that check the start-up finish otherwise
        KexinApp.isStartupDone = true;
        // the sound pickers preview each sound through MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * A signed-in account with a main password, stored the way the first sign-up stores it (the
     * password's hash, the account's local keys, its chat settings). Returns the account id.
     */
    public static int signUp(String password) {
        LocalKeyManager keys = new LocalKeyManager();
        keys.generateOwnerKey();
        ProfileDetail user = new ProfileDetail();
        user.sortOrder = 1;
        user.name = new CryptoIdentifier().computeDoubleHash(password);
        user.thumbnail = keys.encryptSaltedPassword(password);
        user.displayName = "main";
        if (!AccountStore.saveAccount(user, RuntimeEnvironment.getApplication()) || user.groupId == 0) {
            throw new AssertionError("account not stored");
        }
        keys.addFirstUserKey(user.groupId);
        AppDataManager.getInstance().loadUserData(String.valueOf(user.groupId));
        ChatPersonalSetDao.insertDefaultSet(RuntimeEnvironment.getApplication(), user.groupId);
        return user.groupId;
    }

    /**
     * Brings the core up with the callbacks the welcome screen sets, connects to the server
     * stand-in, and signs this device into a new server account with its app password, as the
     * sign-in with a linked e-mail does. Returns the server's user id.
     */
    public static long online() {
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
        jucore.getClientInstance().Connect("127.0.0.1", 8080);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long me = ShadowJucoreAdpApi.registerAccount("Me");
        ShadowJucoreAdpApi.linkEmail(me, "me@example.com", "app-pw");
        ActivatePaswordCmd cmd = new ActivatePaswordCmd();
        cmd.userId = me;
        cmd.password = "app-pw";
        cmd.deviceModel = "robolectric";
        cmd.deviceOSVer = "35";
        cmd.deviceName = "test";
        jucore.getClientInstance().ActivationPassword(0, 0, cmd);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        UserProfile user = AppDataManager.peekInstance().getOrCreateUserSettings();
        user.userId = me;
        user.kexinId = ShadowJucoreAdpApi.publicIdOf(me);
        Jucore.myUserId = me;
        jucore.getClientInstance().Login(0, 0, new LoginCmd());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return me;
    }

    /**
     * Taps a view of the screen, after the 700 ms in which the screens drop a second click as a
     * double click.
     */
    public static void tap(Activity activity, int id) throws InterruptedException {
        pause();
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the 700 ms pass in which the screens drop a second click (DoubleClickGuard). */
    public static void pause() throws InterruptedException {
        Thread.sleep(750);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps a view and starts the screen it opens, which must be of the given class. */
    public static <T extends Activity> T follow(Activity from, int id, Class<T> next) throws InterruptedException {
        tap(from, id);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /**
     * Follows the link of the given words in a text, as a user with a keyboard or d-pad does:
     * moves down to it, then presses it. The host's text layout (legacy graphics; native graphics
     * has no build for Linux on Arm) places no characters under a finger, so a touch finds no link.
     */
    public static void pressLink(android.widget.TextView view, String link) {
        CharSequence text = view.getText();
        for (int i = 0; i < text.length() && !link.equals(selected(text)); i++) {
            press(view, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(link, selected(text));
        press(view, android.view.KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static String selected(CharSequence text) {
        int start = android.text.Selection.getSelectionStart(text);
        int end = android.text.Selection.getSelectionEnd(text);
        return start < 0 || end <= start ? "" : text.subSequence(start, end).toString();
    }

    private static void press(android.view.View view, int key) {
        view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
        view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
        ShadowLooper.idleMainLooper();
    }
}
