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
final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /**
     * The main account on this device with the given app password, its keys, and signed in as the
     * current user. Returns the account's local id.
     */
    static int signedInAccount(String password) {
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
    static Jucore connect() {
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
        jucore.getClientInstance().Connect("127.0.0.1", 8080);
        settle();
        return jucore;
    }

    /**
     * Signs this device into a new server account "Me" with its app password and logs in, as the
     * sign-in with a linked e-mail does. Returns the account's user id.
     */
    static long online() {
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

    /** Runs what is queued on the main looper, a few rounds of 100 ms. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
