package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;

/**
 * Downloads keys.txt from the account's cloud space into the cloud directory and opens the local
 * storage key in it with the keys of the saved secure cookie, the reverse of what KeysUploadThread
 * and CloudKeyVerifier store. The handler gets 601 when the key is restored and 602 when the file
 * cannot be had or opened.
 */
public class CloudKeyDownloadThread extends Thread {
    private static final String TAG = "CloudKeyDownloadThread";

    private Context context;
    private Handler handler;
    private String spaceUrl;
    private String accountName;

    public CloudKeyDownloadThread(Context context, Handler handler, String spaceUrl, String accountName) {
        this.context = context;
        this.handler = handler;
        this.spaceUrl = spaceUrl;
        this.accountName = accountName;
    }

    @Override
    public void run() {
        super.run();
        String savePath = StoragePaths.cloudDir + StorageConstants.CLOUD_KEY_FILE;
        new File(StoragePaths.cloudDir).mkdirs();

        // At most three attempts, as for the upload.
        boolean downloaded = false;
        for (int i = 0; i < 3 && !downloaded; i++) {
            downloaded = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(savePath,
                    StorageConstants.CLOUD_KEY_FILE, "", "", "", accountName, spaceUrl)
                    && new File(savePath).length() > 0;
        }
        if (!downloaded) {
            Logger.log(TAG, "keys.txt download failed");
            handler.sendEmptyMessage(602);
            return;
        }

        byte[] storageKey = openStorageKey(new KeyFileWriter().readFile(savePath));
        if (storageKey == null) {
            Logger.log(TAG, "keys.txt cannot be opened");
            handler.sendEmptyMessage(602);
            return;
        }
        AppDataManager.peekInstance().localStorageKey = storageKey;
        handler.sendEmptyMessage(601);
    }

    /**
     * The cloud keys come out of the cookie's key field, under a passcode from the cloud password
     * (version2) or from the cookie's own password field (version1), salted with the cookie's
     * salt. The file holds the storage key under a passcode from those keys.
     */
    private byte[] openStorageKey(String keyFileText) {
        AppDataManager appData = AppDataManager.peekInstance();
        String cookie = SecureStorageHelper.loadSecureString(context);
        if (StringUtil.isEmpty(cookie)) {
            cookie = appData.secureCookie;
        }
        if (StringUtil.isEmpty(keyFileText) || StringUtil.isEmpty(cookie)) {
            return null;
        }
        String[] infos = cookie.split("\\.");
        if (infos.length <= ActivityHolder.keysIndex) {
            return null;
        }
        try {
            LocalKeyManager keyManager = new LocalKeyManager();
            AesCipher cipher = new AesCipher();
            String salt = infos[ActivityHolder.saltIndex];
            String password;
            if ("version2".equals(infos[ActivityHolder.versionIndex])) {
                password = appData.cloudPassword;
            } else {
                byte[] encryptedPassword = Base64.decode(infos[ActivityHolder.passwordIndex],
                        Base64.URL_SAFE | Base64.NO_WRAP);
                byte[] clearPassword = cipher.decrypt(encryptedPassword, KexinApp.encodedKeyData);
                password = clearPassword == null ? null : new String(clearPassword);
            }
            if (password == null) {
                return null;
            }
            byte[] passcode = keyManager.pbkdf2Bytes(password, (salt + appData.keySalt).getBytes(),
                    appData.keyIterations, 256);
            byte[] cloudKeys = cipher.decrypt(Base64.decode(infos[ActivityHolder.keysIndex],
                    Base64.URL_SAFE | Base64.NO_WRAP), passcode);
            if (cloudKeys == null) {
                return null;
            }
            byte[] filePasscode = keyManager.pbkdf2Bytes(Base64.encodeToString(cloudKeys, Base64.NO_WRAP),
                    (salt + appData.storageKeySalt).getBytes(), appData.storageKeyIterations, 256);
            return cipher.decrypt(Base64.decode(keyFileText.trim(), Base64.NO_WRAP), filePasscode);
        } catch (IllegalArgumentException e) {
            // Not Base64.
            Logger.log(TAG, "bad key data: " + e.getMessage());
            return null;
        }
    }
}
