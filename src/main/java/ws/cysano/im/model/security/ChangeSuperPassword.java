/*
 * Changes the super password and re-protects the local data key under it. changeSuperPassword
 * hashes the new and old passwords into tokens, splits the stored secure cookie on dots to recover
 * or create the data AES key, wraps that key under a key derived from the new password and sends a
 * new version2 cookie with the tokens through CommonRestCall. The helpers pass results through
 * AppDataManager fields (cookieSalt, aesKey) and this object's encryptedKey, so decryptKeys must
 * run before encryptKeys. A version1 cookie with three parts is upgraded by rebuildKeys, which
 * makes new keys and writes keys.txt.
 */
package ws.cysano.im.model.security;

import android.app.Activity;
import android.util.Base64;

import java.io.IOException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;

public class ChangeSuperPassword {

    /**
     * Set to true only by rebuildKeys, after it has tried to write keys.txt, even when that write
     * threw IOException.
     */
    public boolean keysWritten;


    public ChangeSuperPassword() {
    }

    /**
     * URL-safe Base64 of the wrapped data key, set by encryptKeys or rebuildKeys and used as the
     * cookie's last part; it stays null if neither ran.
     */
    String encryptedKey;

    public void changeSuperPassword(String rawPassword, String pwdToken, Activity activity, IClientInstance ci) {
        String passwordToken = "";
        String md5Twice = "";

        KexinApp app = (KexinApp) activity.getApplication();
        AppDataManager appData = AppDataManager.peekInstance();

        // Stored in the static field first because the token lines below and encryptKeys read the
        // password from there, not from the parameter.
        AppDataManager.superPassword = rawPassword;
        appData.oldPasswordHash = ci.MD5Digest(ci.MD5Digest(pwdToken));

        ChangeSuperPasswordCmd cmd = new ChangeSuperPasswordCmd();
        passwordToken = ci.MD5Digest(ci.MD5Digest(ci.MD5Digest(AppDataManager.superPassword)));
        // Two MD5 rounds give md5Twice, which is encrypted into the cookie's third part; three
        // rounds give passwordToken.
        md5Twice = ci.MD5Digest(ci.MD5Digest(AppDataManager.superPassword));

        cmd.deviceId = ci.GetDeviceID(null, 0);
        cmd.userId = ci.GetUserID();
        cmd.token = ci.GetLoginToken();
        // Adds a third MD5 round on top of the two already in oldPasswordHash, matching the three
        // rounds used for passwordToken.
        cmd.oldPasswordToken = ci.MD5Digest(appData.oldPasswordHash);
        AppDataManager.peekInstance().kexinData = passwordToken;


        String originSecureCookie = SecureStorageHelper.loadSecureString(activity);
        if (originSecureCookie != null) {

            String ss[] = originSecureCookie.split("\\.");

            String version = ss[ActivityHolder.versionIndex];
            String algorithmName = ss[ActivityHolder.algIndex];
            LocalKeyManager km = new LocalKeyManager();


            // version2 and six-part version1 cookies keep the existing data key and only re-wrap
            // it; a three-part version1 cookie gets new keys; any other shape leaves encryptedKey
            // as it was.
            if ("version2".equals(version)) {
                decryptKeys(appData, ss, km, ci);
                encryptKeys(appData, cmd, km, ci);
            } else if ("version1".equals(version)) {
                if (ss.length == 3) {
                    rebuildKeys(appData, cmd, km, ci);
                } else if (ss.length == 6) {
                    decryptKeys(appData, ss, km, ci);
                    encryptKeys(appData, cmd, km, ci);
                }
            }

        }
        try {
            // Layout is version2.100.<two-round hash encrypted with
            // KexinApp.encodedKeyData>.algver1.<salt>.<wrapped key>, six parts; URL-safe Base64
            // contains no dots, so splitting on dots stays unambiguous.
            cmd.secureCookie =
                    "version2.100." + Base64.encodeToString(new AesCipher().encrypt(md5Twice.getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP) + ".algver1."
                            + appData.cookieSalt + "." + encryptedKey;


            Logger.info("RemoveSuperPassword_ChangePassword", "change superpassword new secureCookie created");

            appData.secureCookie = cmd.secureCookie;
        } catch (Exception e) {
            e.printStackTrace();
        }

        cmd.passwordToken = passwordToken;
        String para = buildChangeParams(cmd);
        ci.CommonRestCall(0, 29, para, "changePasswordEx", 0);

    }

    private String buildChangeParams(ChangeSuperPasswordCmd cmd) {
        String para = "&deviceId=" + cmd.deviceId
                + "&userId=" + cmd.userId
                + "&oldPasswordToken=" + cmd.oldPasswordToken
                + "&secureCookie=" + cmd.secureCookie
                + "&passwordToken=" + cmd.passwordToken + "&apiVersion=1";
        return para;
    }

    /**
     * Unwraps the data key with a 256 PBKDF2 key from two MD5 rounds of savedPassword and the
     * cookie salt plus saltSuffix, and stores that salt for encryptKeys; if decrypt returns null,
     * a newly generated AES-128 key is used instead.
     */
    private void decryptKeys(AppDataManager appData, String[] ss, LocalKeyManager km, IClientInstance ci) {
        appData.cookieSalt = ss[ActivityHolder.saltIndex];
        byte[] k1 = km.pbkdf2Bytes(ci.MD5Digest(ci.MD5Digest(appData.savedPassword)), (appData.cookieSalt + appData.saltSuffix).getBytes(), appData.iterationCount, 256);
        byte[] encSecondKey = Base64.decode(ss[ActivityHolder.keyBlobIndex], Base64.URL_SAFE | Base64.NO_WRAP);
        appData.aesKey = new AesCipher().decrypt(encSecondKey, k1);

        if (appData.aesKey == null) {
            AesKeyManager akm = new AesKeyManager();
            appData.aesKey = akm.generateAes128Key();
        }
    }


    /**
     * Derives the wrapping key exactly as decryptKeys does but from the new superPassword, reusing
     * the salt decryptKeys stored, so the salt carries over into the new cookie.
     */
    private void encryptKeys(AppDataManager appData, ChangeSuperPasswordCmd cmd, LocalKeyManager km, IClientInstance ci) {

        byte[] k2 = km.pbkdf2Bytes(ci.MD5Digest(ci.MD5Digest(AppDataManager.superPassword)), (appData.cookieSalt + appData.saltSuffix).getBytes(), appData.iterationCount, 256);
        encryptedKey = Base64.encodeToString(new AesCipher().encrypt(appData.aesKey, k2), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Makes a new AES-128 data key and 16-character salt and wraps the data key under the new
     * password; a second key, derived from the data key's Base64 text with secondSaltSuffix and
     * secondIterationCount, wraps a new AES-256 key for keys.txt. Unlike the other branch it
     * leaves appData.aesKey unchanged.
     */
    private void rebuildKeys(AppDataManager appData, ChangeSuperPasswordCmd cmd, LocalKeyManager km, IClientInstance ci) { // update version1 to version2

        String aesKeyStr = null;

        AesKeyManager akm = new AesKeyManager();
        byte[] aesKey = akm.generateAes128Key();
        aesKeyStr = Base64.encodeToString(aesKey, Base64.NO_WRAP);
        String salt = StringUtil.randomString(16);
        appData.cookieSalt = salt;
        byte[] k1 = km.pbkdf2Bytes(ci.MD5Digest(ci.MD5Digest(AppDataManager.superPassword)), (salt + appData.saltSuffix).getBytes(), appData.iterationCount, 256);
        encryptedKey = Base64.encodeToString(new AesCipher().encrypt(aesKey, k1), Base64.URL_SAFE | Base64.NO_WRAP);

        //Create second layer key file
            byte[] key2 = akm.generateAes256Key();
            byte[] k2 = km.pbkdf2Bytes(aesKeyStr, (salt + appData.secondSaltSuffix).getBytes(), appData.secondIterationCount, 256);
            String encryptedKeyFile = Base64.encodeToString(new AesCipher().encryptNoIv(key2, k2), Base64.NO_WRAP);
            KeyFileWriter kfw = new KeyFileWriter();

            try {
                kfw.writeFile(StoragePaths.cloudDir, "keys.txt", encryptedKeyFile);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            keysWritten = true;
    }

}
