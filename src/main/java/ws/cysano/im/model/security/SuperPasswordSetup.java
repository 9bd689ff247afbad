/*
 * Sets up a first super password, or links a recovery email, by building a SetupSuperPasswordCmd
 * and sending it with CommonRestCall. Each call creates a complete key set: an AES-128 data key
 * wrapped under a PBKDF2 key from two MD5 rounds of the password, and an AES-256 key wrapped under
 * a key derived from the data key's Base64 text and written to keys.txt in cloudDir. The new
 * cookie, salt and data key go into AppDataManager, the cookie and a SecureParams copy go into
 * SecureStorageHelper, and the encrypted two-round hash goes into SettingDao under
 * encryptpasswordtoken. linkEmail relies on AppDataManager.superPassword and the stored security
 * question and answer being set beforehand, for example by setupSuperPassword.
 */
package ws.cysano.im.model.security;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.SecureParams;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;

public class SuperPasswordSetup {


    public SuperPasswordSetup() {
    }

    public static void setupSuperPassword(IClientInstance jucoreInstance, Jucore jucore,
                                          String superPassword, Context context) {
        // Stored before any hashing because every later line reads the static field, not the
        // parameter.
        AppDataManager.superPassword = superPassword;
        AppDataManager appData = AppDataManager.peekInstance();

        SetupSuperPasswordCmd cmd = new SetupSuperPasswordCmd();

        String aesKeyStr = null;

        // Three MD5 rounds form the token sent to the server; the two-round value, computed again
        // below, feeds PBKDF2, the cookie and the stored setting.
        String passwordToken = jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword)));

        cmd.deviceId = jucoreInstance.CopyDeviceID();
        cmd.userId = jucoreInstance.GetUserID();
        cmd.token = jucoreInstance.GetLoginToken();
        cmd.noCode = "0";

        try {
            // Only the copy sent to the server is URL-encoded; kexinData keeps the raw token.
            // UTF-8 is supported on every Java platform, so the catch is not expected to run.
            cmd.passwordToken = URLEncoder.encode(passwordToken, "utf-8");
            AppDataManager.peekInstance().kexinData = passwordToken;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        cmd.clientIP = jucore.getSystemContext().getLocalIpAddress();

        try {

            AesKeyManager akm = new AesKeyManager();
            byte[] encryptKey = akm.generateAes128Key();
            aesKeyStr = Base64.encodeToString(encryptKey, Base64.NO_WRAP);
            // The salt appears unencrypted in the cookie, which is what lets
            // ChangeSuperPassword.decryptKeys derive the same wrapping key again.
            String salt = StringUtil.randomString(16);

            LocalKeyManager lkm = new LocalKeyManager();
            String firstKeyStr = jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword));
            // The same two-round input, salt plus saltSuffix, iterationCount and 256 are used in
            // ChangeSuperPassword; changing any one here makes existing cookies impossible to
            // unwrap there.
            byte[] encryptKey1 = lkm.pbkdf2Bytes(firstKeyStr, (salt + appData.saltSuffix).getBytes(), appData.iterationCount, 256);
            String encryptDataWithLASTUSEDTIMEKEY = Base64.encodeToString(new AesCipher().encrypt(encryptKey, encryptKey1), Base64.URL_SAFE | Base64.NO_WRAP);

            byte[] keyDropbox = akm.generateAes256Key();
            // This key comes from the data key's Base64 text and the salt, not from the password,
            // so unwrapping keys.txt needs the data key but not the password; encryptNoIv is used
            // for this layer.
            byte[] encryptKey3 = lkm.pbkdf2Bytes(aesKeyStr, (salt + appData.secondSaltSuffix).getBytes(), appData.secondIterationCount, 256);
            String encryptKeyStrDropbox = Base64.encodeToString(new AesCipher().encryptNoIv(keyDropbox, encryptKey3), Base64.NO_WRAP);

            // Same six-part layout as ChangeSuperPassword builds; URL_SAFE with NO_WRAP keeps
            // every part free of dots and line breaks so the dot split still works.
            cmd.secureCookie = "version2.100." + Base64.encodeToString(new AesCipher().encrypt(jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword)).getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP)
                    + ".algver1." + salt + "." + encryptDataWithLASTUSEDTIMEKEY;
            // AppDataManager changes only once the cookie string exists, so an exception earlier
            // in key generation leaves its old values in place.
            appData.aesKey = encryptKey;
            appData.secureCookie = cmd.secureCookie;
            appData.cookieSalt = salt;

            KeyFileWriter kfw = new KeyFileWriter();
            kfw.writeFile(StoragePaths.cloudDir, "keys.txt", encryptKeyStrDropbox);

            // Encrypts the same plaintext with the same key as the cookie's third part, the
            // two-round hash under KexinApp.encodedKeyData.
            SettingDao.saveSetting("encryptpasswordtoken", Base64.encodeToString(new AesCipher().encrypt(firstKeyStr.getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP), context);
            Logger.info("RemoveSuperPasswordServer", "secureCookie created");
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failure before the cookie was built ends the method; a later failure in
            // writing keys.txt or the setting falls through and the request is still sent.
            if (cmd.secureCookie == null) {
                return;
            }
        }
        Logger.info("RemoveSuperPasswordServer", "deviceId =" + cmd.deviceId + ", userId=" + cmd.userId + ", json=" + cmd.json + ", gpsHint=" + cmd.gpsHint);
        // The last argument is the two-round hash; json, gpsHint, secureQAs, latitude and
        // longitude are whatever cmd holds, and this method does not assign them.
        SecureParams cookieParams = new SecureParams(cmd.json, cmd.gpsHint, cmd.secureCookie, cmd.passwordToken, cmd.secureQAs, cmd.latitude, cmd.longitude, jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword)));
        SecureStorageHelper.saveObject(context, "setSuperPasswordCmd", cookieParams);

        // ChangeSuperPassword reads a cookie back with SecureStorageHelper.loadSecureString and
        // splits it on dots, so the format built above has to stay in step with that parsing.
        SecureStorageHelper.saveSecureString(context, cmd.secureCookie);

        String para = buildSetupParams(cmd);
        jucoreInstance.CommonRestCall(0, 27, para, "setupPassword", 0);
    }

    /**
     * Every pair begins with &, so the string does too; values go in as cmd holds them, so only
     * passwordToken arrives URL-encoded.
     */
    public static String buildSetupParams(SetupSuperPasswordCmd cmd) {
        String para = "&deviceId=" + cmd.deviceId
                + "&userId=" + cmd.userId
                + "&token=" + cmd.token
                + "&noCode=" + cmd.noCode
                + "&clientIp=" + cmd.clientIP
                + "&secureCookie=" + cmd.secureCookie
                + "&passwordToken=" + cmd.passwordToken + "&apiVersion=1";

        return para;
    }

    /**
     * Repeats setupSuperPassword's key creation with a new data key and salt, replacing the cookie
     * and data key in AppDataManager and writing keys.txt again, and adds the email JSON and the
     * security answers to the request.
     */
    public static void linkEmail(IClientInstance jucoreInstance, Jucore jucore, Context context,
                                 String email) {
        AppDataManager appData = AppDataManager.peekInstance();
        SetupSuperPasswordCmd cmd = new SetupSuperPasswordCmd();
        String aesKeyStr = null;

        String passwordToken = jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword)));

        cmd.deviceId = jucoreInstance.CopyDeviceID();
        cmd.userId = jucoreInstance.GetUserID();
        cmd.token = jucoreInstance.GetLoginToken();
        cmd.noCode = "0";

        try {
            String json = buildEmailJson(jucoreInstance, context, email);
            json = URLEncoder.encode(json, "utf-8");

            // All values in this block are URL-encoded before they go into cmd, so buildLinkParams
            // can join them as they are.
            String secureQAs = URLEncoder.encode(buildSecureQAs(jucoreInstance), "utf-8");
            String encodedToken = URLEncoder.encode(passwordToken, "utf-8");

            cmd.secureQAs = secureQAs;
            cmd.json = json;
            cmd.passwordToken = encodedToken;
            AppDataManager.peekInstance().kexinData = passwordToken;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cmd.clientIP = jucore.getSystemContext().getLocalIpAddress();


        try {
            AesKeyManager akm = new AesKeyManager();
            byte[] encryptKey = akm.generateAes128Key();
            aesKeyStr = Base64.encodeToString(encryptKey, Base64.NO_WRAP);
            String salt = StringUtil.randomString(16);

            LocalKeyManager lkm = new LocalKeyManager();
            String firstKeyStr = jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword));
            byte[] encryptKey1 = lkm.pbkdf2Bytes(firstKeyStr, (salt + appData.saltSuffix).getBytes(), appData.iterationCount, 256);
            String encryptDataWithLASTUSEDTIMEKEY = Base64.encodeToString(new AesCipher().encrypt(encryptKey, encryptKey1), Base64.URL_SAFE | Base64.NO_WRAP);

            byte[] keyDropbox = akm.generateAes256Key();
            byte[] encryptKey3 = lkm.pbkdf2Bytes(aesKeyStr, (salt + appData.secondSaltSuffix).getBytes(), appData.secondIterationCount, 256);
            String encryptKeyStrDropbox = Base64.encodeToString(new AesCipher().encryptNoIv(keyDropbox, encryptKey3), Base64.NO_WRAP);

            cmd.secureCookie = "version2.100." + Base64.encodeToString(new AesCipher().encrypt(jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword)).getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP)
                    + ".algver1." + salt + "." + encryptDataWithLASTUSEDTIMEKEY;
            appData.aesKey = encryptKey;
            appData.secureCookie = cmd.secureCookie;
            appData.cookieSalt = salt;

            KeyFileWriter kfw = new KeyFileWriter();
            kfw.writeFile(StoragePaths.cloudDir, "keys.txt", encryptKeyStrDropbox);

            SettingDao.saveSetting("encryptpasswordtoken", Base64.encodeToString(new AesCipher().encrypt(firstKeyStr.getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP), context);
            Logger.info("RemoveSuperPasswordServer", "secureCookie created");
        } catch (Exception e) {
            e.printStackTrace();
            if (cmd.secureCookie == null) {
                return;
            }
        }
        Logger.info("RemoveSuperPasswordServer", "deviceId =" + cmd.deviceId + ", userId=" + cmd.userId + ", json=" + cmd.json + ", gpsHint=" + cmd.gpsHint);
        SecureParams cookieParams = new SecureParams(cmd.json, cmd.gpsHint, cmd.secureCookie, cmd.passwordToken, cmd.secureQAs, cmd.latitude, cmd.longitude, jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(AppDataManager.superPassword)));
        SecureStorageHelper.saveObject(context, "setSuperPasswordCmd", cookieParams);

        SecureStorageHelper.saveSecureString(context, cmd.secureCookie);

        String para = buildLinkParams(cmd);
        jucoreInstance.CommonRestCall(0, 28, para, "linkEmail", 0);
    }

    /**
     * Unlike buildSetupParams, this adds json and secureQAs and sends no apiVersion.
     */
    private static String buildLinkParams(SetupSuperPasswordCmd cmd) {
        String para = "&deviceId=" + cmd.deviceId
                + "&userId=" + cmd.userId
                + "&token=" + cmd.token
                + "&noCode=" + cmd.noCode
                + "&json=" + cmd.json
                + "&clientIp=" + cmd.clientIP
                + "&secureCookie=" + cmd.secureCookie
                + "&passwordToken=" + cmd.passwordToken
                + "&secureQAs=" + cmd.secureQAs;

        return para;
    }

    /**
     * Builds the JSON with the plain email, its Encrypt form, its single-round MD5, a language
     * flag, the calling code from PhoneUtil.getLocalCountry and the client core version.
     */
    private static String buildEmailJson(IClientInstance jucoreInstance, Context context, String email) {
        JSONObject jsonObject = null;

        Country country = PhoneUtil.getLocalCountry(context);
        Locale locale = context.getResources().getConfiguration().locale;
        String nativeCountry = locale.getCountry();
        // Integer.parseInt runs outside the try, so a non-numeric phoneCode throws
        // NumberFormatException out of this method.
        int iCountryCode = Integer.parseInt(country.phoneCode);

        long clientCoreVersionValue = jucoreInstance.GetClientCoreVersion();
        String strEmailEncrypt = jucoreInstance.Encrypt(email);
        Logger.info("setsuperpassword---email", strEmailEncrypt);
        String strEmailMD5 = jucoreInstance.MD5Digest(email);

        int iCountryCodeValue = iCountryCode;
        String nativeStr = "";
        if (nativeCountry.equalsIgnoreCase("CN")) {
            nativeStr = "CN";
        }

        // Language is 1 only when the locale's country is CN in any letter case, otherwise 0; a
        // zh_TW locale gives 0.
        int language = nativeStr.equalsIgnoreCase("CN") ? 1 : 0;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("Email", email);
            try {
                URLEncoder.encode(strEmailEncrypt, "utf-8");
                jsonObject.put("EmailEncrypt", strEmailEncrypt);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            jsonObject.put("EmailMd5", strEmailMD5);
            jsonObject.put("Language", language);
            jsonObject.put("CountryCode", iCountryCodeValue);
            jsonObject.put("ClientVersion", clientCoreVersionValue);

            Log.i("JsonString :", jsonObject.toString());
            return jsonObject.toString();
        } catch (Exception e) {

        }
        // Reached only when a put or toString threw, so callers get null instead of JSON.
        return null;
    }

    /**
     * Produces a one-element array of the two-round MD5 of the stored question and answer, shaped
     * like [{"q":"<hash>","a":"<hash>"}]; returns null if building it throws.
     */
    private static String buildSecureQAs(IClientInstance jucoreInstance) {
        String jsonString = null;
        AppDataManager appData = AppDataManager.peekInstance();
        try {

            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            jsonObject.put("q", jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(appData.securityQuestion)));
            jsonObject.put("a", jucoreInstance.MD5Digest(jucoreInstance.MD5Digest(appData.securityAnswer)));
            List<org.json.simple.JSONObject> jsons = new ArrayList<org.json.simple.JSONObject>();
            jsons.add(jsonObject);
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(jsons);
            jsonString = jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return jsonString;
    }
}
