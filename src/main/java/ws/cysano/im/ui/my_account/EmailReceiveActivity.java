/*
 * Runs the screen where the user waits for a confirmation email while setting up a super password
 * or changing it. The resend button sends a request again, and the confirm button asks the client
 * core whether the email was confirmed. Answers come back as broadcasts, which resultReceiver
 * handles, and AccountTimer drives the countdown text through uiHandler. The methods share the
 * AppDataManager session, the encryptedKeyOne/encryptedKeyTwo fields, and two secure-storage
 * entries, "reSetSuperPasswordCmd" and "setSuperPasswordCmd". onResume registers the receiver and
 * the handler, and onPause removes both, so broadcasts are heard only while the screen is in the
 * foreground.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.account.AccountTimer;
import ws.cysano.im.model.account.SuperPasswordQueryTimer;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.ActivityHolder;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.profile.ResetSuperPasswordCache;
import ws.cysano.im.model.profile.SecureParams;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.security.SuperPasswordSetup;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Screen that waits for the emailed confirmation; both buttons hand work to the client instance
 * asynchronously, and the outcome arrives later through resultReceiver or uiHandler, never as a
 * return value.
 */
public class EmailReceiveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Recreated on every resume by initData; shown only before the setup check, and dismissed by
     * whichever broadcast arrives or by onDestroy.
     */
    private LoadingDialog progressDialog = null;
    private Button resendButton;
    private TextView resendTimeText;
    private boolean exitOnFinish;            //"exit"-> true  :show a toast instead of SetSuperPasswordSuccessActivity after setup
    private String fromSource;             //source -> "ModifySuperPasswordConfirmEmailActivity" when modifying  super password
    private Jucore jucore;
    private IClientInstance clientInstance;
    /**
     * Set only by the confirm button; a failing check shows the "not confirmed" dialog only while
     * this is true and then clears it, so each tap yields at most one dialog and failures nobody
     * asked for stay silent.
     */
    private boolean waitingForResult = false;
    private AppDataManager accountSession;
    /**
     * Selector value passed to showErrorDialog for the blocked case; it is final so it can serve
     * as a constant switch label there.
     */
    private final int blockedCode = 4;

    /**
     * Shared singleton countdown, fetched again in onResume; its static running flag outlives this
     * screen.
     */
    private AccountTimer resendManager;
    /**
     * Read from the linkEmailFlag setting in initData; passed to linkEmail and, after a successful
     * setup, saved as the bound-email setting.
     */
    private String userToken;
    /**
     * Written by encryptVersion1Keys or encryptVersion2Keys and read when forgetPasswordReset
     * builds the secure cookie, so those helpers must run before the cookie is assembled.
     */
    private String encryptedKeyOne;
    /**
     * Written alongside encryptedKeyOne by the same two helpers, from the key derived from the
     * security info.
     */
    private String encryptedKeyTwo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.email_receive);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume: it rereads the intent extras and registers the receiver, which
        // onPause later unregisters, keeping exactly one registration at a time.
        initData();
        resendManager = AccountTimer.getInstance();
        // The timer posts countdown messages to this handler; onPause detaches it again so no
        // message reaches a paused screen.
        resendManager.setHandler(uiHandler);

        // The flag is static, so a countdown started on an earlier visit carries on here instead
        // of restarting.
        if (AccountTimer.running) {
            int second = resendManager.getRemaining();
            if (second > 0) { // resend still blocked
                resendButton.setEnabled(false);
                // Alpha 100 out of 255 dims the disabled button; message 50 in uiHandler restores
                // 255.
                resendButton.getBackground().setAlpha(100);
                // For example, 42 remaining seconds fills the string's placeholder with "42".
                resendTimeText.setText(getString(R.string.Key_5135_set_email_cannot_receive_time, String.valueOf(second)));
            } else {
                resendTimeText.setVisibility(View.INVISIBLE);
                resendButton.setEnabled(true);
            }
        } else {
            // No countdown is active, so the hint text is hidden.
            resendTimeText.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        // Looked up once in onCreate; onResume and uiHandler only change their state.
        resendTimeText = (TextView) this.findViewById(R.id.account_resend_email_time_tv);
        resendButton = (Button) this.findViewById(R.id.account_resend_email_btn);
    }

    /**
     * init data from intent
     */
    private void initData() {
        progressDialog = new LoadingDialog(this);
        jucore = Jucore.getInstance();
        // peekInstance returns the existing session; nearly every method below reads or writes it.
        accountSession = AppDataManager.peekInstance();
        // Only the value "ModifySuperPasswordConfirmEmailActivity" selects the modify flow in
        // onClick; anything else, including a missing extra, means setup.
        fromSource = this.getIntent().getStringExtra("from");
        exitOnFinish = this.getIntent().getBooleanExtra("exit", false);
        clientInstance = jucore.getClientInstance();
        userToken = SettingDao.getSetting(PreferenceKeys.linkEmailFlag, this);
        registerResultReceiver();
    }

    @Override
    public void onClick(View view) {
        // A second tap in quick succession is dropped, so a request is never sent twice.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.email_receive_back_btn:
                finish();
                break;
            case R.id.account_resend_email_btn:
                // The button is disabled before any request goes out; only message 50 from the
                // timer enables it again.
                resendButton.setEnabled(false);
                resendButton.getBackground().setAlpha(100);
                resendTimeText.setVisibility(View.VISIBLE);
                // The countdown starts only if none is running, so a tap never resets a countdown
                // already in progress.
                if (!AccountTimer.running) {
                    resendManager.start();
                    AccountTimer.running = true;
                }

                // Modify flow: with the super password not enabled and no forgotten password, the
                // cached reset command is re-sent; otherwise a fresh reset is computed. Setup
                // flow: an enabled super password means only linking the email; otherwise the
                // stored setup command is re-sent.
                if ("ModifySuperPasswordConfirmEmailActivity".equals(fromSource)) {
                    //modify super password
                    if (!SuperPassword.isSuperPasswordEnabled() && !accountSession.forgotPassword) {
                        resetSuperPasswordByCmd();
                    } else {
                        forgetPasswordReset();
                    }
                } else {
                    //setup superpassword
                    if (SuperPassword.isSuperPasswordEnabled()) {
                        SuperPasswordSetup.linkEmail(clientInstance, jucore, this, userToken);
                    } else {
                        setupSuperPassword();
                    }
                }
                break;
            case R.id.account_confirm_email_btn://confirm button
                // Arms the single error dialog that a failing check may show.
                waitingForResult = true;

                if ("ModifySuperPasswordConfirmEmailActivity".equals(fromSource)) {
                    // This path shows no progress dialog; the receiver dismisses it only if it is
                    // showing, so that is harmless.
                    this.checkEmailConfirmed();//modify super password
                } else {
                    progressDialog.show();
                    this.checkSuperPasswordSetup();
                }
                break;
            default:
                break;
        }
    }

    /**
     * check email confirmed status of modify super password
     */
    private void checkEmailConfirmed() {
        // The device id is copied fresh, while the user id comes from the cached reset command if
        // one exists and from the session otherwise.
        String deviceId = clientInstance.CopyDeviceID();
        ResetSuperPasswordCache resetCache = (ResetSuperPasswordCache) SecureStorageHelper.loadObject(this,
                "reSetSuperPasswordCmd");
        long userId;
        if (resetCache != null) {
            userId = resetCache.userId;
        } else {
            userId = accountSession.userId;
        }

        // resultReceiver's GET.CONFIRMED_EMAIL branch handles the answer to this check.
        clientInstance.checkEmailConfirmed(0, 12, deviceId, userId);
    }

    /**
     * resend the reset super password request from the cached command
     */
    private void resetSuperPasswordByCmd() {
        // Reads the entry that forgetPasswordReset saves under the same key; if it is missing,
        // only an error is logged and no request goes out, although the countdown already started.
        ResetSuperPasswordCache resetCache = (ResetSuperPasswordCache) SecureStorageHelper.loadObject(this,
                "reSetSuperPasswordCmd");

        if (resetCache == null) {
            Logger.error("EmailReceiveActivity", "Deserialization ReSetSuperPwdCmd error");
        } else {
            ResetSuperPasswordCmd resetCmd = new ResetSuperPasswordCmd();
            // Device id and client IP are taken fresh; every other field is replayed from the
            // cache.
            resetCmd.deviceId = clientInstance.CopyDeviceID();
            resetCmd.userId = resetCache.userId;
            resetCmd.noCode = "0";
            resetCmd.json = resetCache.json;
            resetCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
            resetCmd.oldPasswordToken = resetCache.oldPasswordToken;

            resetCmd.latitude = resetCache.latitude;
            resetCmd.longitude = resetCache.longitude;
            resetCmd.radius = 1;
            resetCmd.gpsHint = resetCache.gpsHint;

            try {
                resetCmd.secureCookie = resetCache.secureCookie;
            } catch (Exception e) {
                e.printStackTrace();
            }

            resetCmd.passwordToken = resetCache.passwordToken;
            resetCmd.secureQAs = resetCache.secureQAs;

            // The RESET_SUPERPASSWORD branch of resultReceiver handles the reply.
            clientInstance.ResetSuperPassword(0, 9, resetCmd, 0);
        }
    }

    /**
     * reset the super password through the forgetPassword rest call
     * oldPasswordToken is MD5 of the old super password
     */
    private void forgetPasswordReset() {
        // Builds a complete reset request from the session, re-encrypts the stored AES key for the
        // new password, caches the request for resending, and sends it as a REST call.
        String md5md5md5pwd;

        ResetSuperPasswordCmd resetCmd = new ResetSuperPasswordCmd();
        // Triple MD5 of the new password is sent as passwordToken. The local passwordToken below
        // is the double MD5: for a password P, MD5(P)=a, MD5(a)=b is kept locally, and MD5(b)=c is
        // sent.
        md5md5md5pwd = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance
                .MD5Digest(accountSession.superPassword)));
        String passwordToken = clientInstance.MD5Digest(clientInstance.MD5Digest(accountSession.superPassword));

        // Uses GetDeviceID here, whereas the other request builders use CopyDeviceID.
        resetCmd.deviceId = clientInstance.GetDeviceID(null, 0);
        resetCmd.userId = accountSession.userId;
        resetCmd.noCode = "0";

        String json = buildEmailJson();
        // Either helper returns null if building its JSON throws.
        String secureQAs = buildSecurityQAJson();

        String emailString = null;
        String secureQAsString = null;
        String passwordTokenString = null;

        try {
            // The values are URL-encoded because buildResetQuery inserts them into a query string
            // as they are; if encoding fails, these command fields stay null.
            emailString = URLEncoder.encode(json, "utf-8");
            secureQAsString = URLEncoder.encode(secureQAs, "utf-8");
            passwordTokenString = URLEncoder.encode(md5md5md5pwd, "utf-8");

            resetCmd.secureQAs = secureQAsString;
            resetCmd.json = emailString;
            resetCmd.passwordToken = passwordTokenString;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        resetCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
        // The old password token is a single MD5, unlike the double and triple digests used above.
        resetCmd.oldPasswordToken = clientInstance.MD5Digest(accountSession.oldSuperPassword);

        //get encrypt version
        if ("version2".equals(accountSession.encryptVersion)) {
            //version2: re-encrypt the aes key with the new password and with the security info
            LocalKeyManager localKeyManger = new LocalKeyManager();
            // Version2 keeps the existing aesKey and keySalt and only re-wraps the key.
            encryptVersion2Keys(accountSession, resetCmd, localKeyManger);
        } else if ("version1".equals(accountSession.encryptVersion)) {
            LocalKeyManager localKeyManger = new LocalKeyManager();
            // Three cookie parts lead to a new version1 key; six parts mean the key is first
            // decrypted with the old password and then re-wrapped as version2; null or any other
            // length runs neither helper, and encryptedKeyOne keeps whatever it held before.
            if (accountSession.cookieParts == null || accountSession.cookieParts.length != 3) {
                //encrypt version storage
                if (accountSession.cookieParts != null && accountSession.cookieParts.length == 6) {
                    //decrypt
                    decryptVersion1Keys(accountSession, accountSession.cookieParts, localKeyManger);
                    //encrypt
                    encryptVersion2Keys(accountSession, resetCmd, localKeyManger);
                }
            } else {
                //encrypt
                encryptVersion1Keys(accountSession, resetCmd, localKeyManger);
            }
        }

        try {
            AesCipher aesCipher = new AesCipher();
            // The double-MD5 token is AES-encrypted under KexinApp.encodedKeyData.
            byte[] encodeInfo = aesCipher.encrypt(passwordToken.getBytes(), KexinApp.encodedKeyData);
            // Produces "version2.100.<url-safe base64 token>.algver1.<keySalt>.<encryptedKeyOne>",
            // so keySalt and encryptedKeyOne must already be set by the key helpers above.
            String encodeToInfo = "version2.100." + Base64.encodeToString(encodeInfo, Base64.URL_SAFE | Base64.NO_WRAP)
                    + ".algver1." + accountSession.keySalt + "." + encryptedKeyOne;
            resetCmd.secureCookie = encodeToInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }

        clientInstance.GetClientCoreVersion();
        Logger.debug("reSetupSuperPassword", "resetSupperPasswordRewrite deviceId=" + resetCmd.deviceId + ", userId="
                + resetCmd.userId);

        accountSession.secureCookie = resetCmd.secureCookie;

        // Caches every field, together with the old password and the double-MD5 token, so
        // resetSuperPasswordByCmd can resend without recomputing and onEmailConfirmed can decrypt
        // with the old password later.
        ResetSuperPasswordCache resetSupperPasswordCache = new ResetSuperPasswordCache(resetCmd.userId, resetCmd.json,
                resetCmd.oldPasswordToken, resetCmd.gpsHint, resetCmd.secureCookie, resetCmd.passwordToken,
                resetCmd.secureQAs, resetCmd.latitude, resetCmd.longitude, accountSession.oldSuperPassword, passwordToken);
        SecureStorageHelper.saveObject(this, "reSetSuperPasswordCmd", resetSupperPasswordCache);

        SecureStorageHelper.saveSecureString(this, resetCmd.secureCookie);
        String queryString = buildResetQuery(resetCmd);

        // Sent through the generic REST channel as the "forgetPassword" call for this user.
        clientInstance.CommonRestCall(0, 31, queryString, "forgetPassword", resetCmd
                .userId);
    }

    /**
     * Concatenates the fields without further encoding; only json, secureQAs and passwordToken
     * were URL-encoded earlier. The result starts with "&", for example
     * "&deviceId=D&userId=7&noCode=0&json=...&apiVersion=1".
     */
    private String buildResetQuery(ResetSuperPasswordCmd resetCmd) {
        return "&deviceId=" + resetCmd.deviceId + "&userId=" + resetCmd.userId + "&noCode="
                + resetCmd.noCode + "&json=" + resetCmd.json + "&clientIp=" + resetCmd.clientIp + "&oldPasswordToken" +
                "=" + resetCmd.oldPasswordToken + "&secureCookie=" + resetCmd.secureCookie + "&passwordToken" +
                "=" + resetCmd.passwordToken + "&secureQAs=" + resetCmd.secureQAs + "&apiVersion=1";
    }

    /**
     * build json of security question
     *
     * @return string of json
     */
    private String buildSecurityQAJson() {
        // Produces a one-element JSON array holding the double-MD5 question and answer, such as
        // [{"q":"<md5>","a":"<md5>"}]; it returns null if anything throws.
        String secureQAs = null;
        String ans;
        String qus;
        KexinApp kexinApp = (KexinApp) this.getApplication();

        try {
            JSONObject qa = new JSONObject();
            qus = clientInstance.MD5Digest(clientInstance.MD5Digest(accountSession.securityQuestion));
            ans = clientInstance.MD5Digest(clientInstance.MD5Digest(accountSession.securityAnswer));

            qa.put("q", qus);
            qa.put("a", ans);

            // json-simple's JSONArray is a raw List, so the untyped list feeds addAll directly.
            List qaList = new ArrayList();
            qaList.add(qa);

            JSONArray array = new JSONArray();
            array.addAll(qaList);
            secureQAs = array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return secureQAs;
    }

    /**
     * @return String of json format
     */
    private String buildEmailJson() {
        // Returns the email JSON with the plain, encrypted and MD5 forms of the address, a
        // language flag, the numeric country code and the client core version; it returns null if
        // building the JSON throws.
        String json = null;

        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        // Parsed outside the try, so a non-numeric phoneCode throws out of this method rather than
        // yielding null.
        int countryCodeInt = Integer.parseInt(PhoneUtil.getLocalCountry(this).phoneCode);
        long clientcore_version = clientInstance.GetClientCoreVersion();
        String email = accountSession.email;
        String eMailEncrypt = clientInstance.Encrypt(email);
        Logger.debug("resetsuperpassword---email", eMailEncrypt);
        String emailMd5 = clientInstance.MD5Digest(email);
        String countryChina = "CN";
        int languages = 0;

        // Example: a locale country of "CN" or "cn" gives Language 1; "US" gives 0.
        if (country.equalsIgnoreCase(countryChina)) {
            languages = 1;
        } else {
            languages = 0;
        }

        try {
            org.json.JSONObject sonJson = new org.json.JSONObject();
            URLEncoder.encode(eMailEncrypt, "utf-8");
            sonJson.put("Email", email);
            sonJson.put("EmailEncrypt", eMailEncrypt);
            sonJson.put("EmailMd5", emailMd5);
            sonJson.put("Language", languages);
            sonJson.put("CountryCode", countryCodeInt);
            sonJson.put("ClientVersion", clientcore_version);
            Log.i("JsonString :", sonJson.toString());
            json = sonJson.toString();
        } catch (Exception e) {

        }
        return json;
    }

    /**
     * decrypt version 1 aes key from the key file parts
     *
     * @param accountSession account data
     * @param keysFile       keys in key files
     * @param localKeyManger localKeyManager
     */
    private void decryptVersion1Keys(AppDataManager accountSession, String[] keysFile, LocalKeyManager localKeyManger) {
        // Restores the AES key from a six-part version1 key record and must run before
        // encryptVersion2Keys, which reads the keySalt and aesKey set here.
        byte[] desKeyOne;
        String decodeS;
        byte[] decryKey;
        //decrypt key of version1
        String salt1 = keysFile[ActivityHolder.SALT_INDEX];
        accountSession.keySalt = salt1;
        //derive key from the old super password
        desKeyOne = localKeyManger.pbkdf2Bytes(accountSession.oldSuperPassword, (salt1 + accountSession.passwordSalt)
                .getBytes(), accountSession.passwordIterations, 256);
        decodeS = keysFile[ActivityHolder.ENCRYPTED_KEY_INDEX];
        //get aes key
        byte[] keyS = Base64.decode(decodeS, Base64.URL_SAFE | Base64.NO_WRAP);
        AesCipher aesCipher = new AesCipher();
        decryKey = aesCipher.decrypt(keyS, desKeyOne);
        accountSession.aesKey  = decryKey;
    }

    /**
     * encrypt version2 storage of aes key
     *
     * @param accountSession account data
     * @param resetCmd reset super password cmd
     * @param localKeyManger localKeyManager
     */
    private void encryptVersion2Keys(AppDataManager accountSession, ResetSuperPasswordCmd resetCmd, LocalKeyManager
            localKeyManger) {
        // Wraps the current aesKey twice. Key one comes from PBKDF2 over the double-MD5 new
        // password with keySalt+passwordSalt. Key two comes from the security info with
        // keySalt+securityInfoSalt and securityInfoIterations. Both ciphertexts are stored as
        // URL-safe, unwrapped base64.
        byte[] desKeyOne;
        byte[] desKeyTwo;

        //encryptedKeyOne
        String secureCookie = clientInstance.MD5Digest(clientInstance.MD5Digest(accountSession.superPassword));
        desKeyOne = localKeyManger.pbkdf2Bytes(secureCookie, (accountSession.keySalt + accountSession.passwordSalt)
                .getBytes(), accountSession.passwordIterations, 256);
        AesCipher aesCipher = new AesCipher();
        byte[] encodeOne = aesCipher.encrypt(accountSession.aesKey, desKeyOne);
        encryptedKeyOne = Base64.encodeToString(encodeOne, Base64.URL_SAFE | Base64.NO_WRAP);

        //encryptedKeyTwo
        String onlpwd_lat_lng_question_secure = accountSession.email + "_" + accountSession.latitude + "_"
                + accountSession.longitude + "_" + accountSession.securityQuestion + "_" + accountSession.securityAnswer;
        accountSession.securityInfo = onlpwd_lat_lng_question_secure;
        desKeyTwo = localKeyManger.pbkdf2Bytes(accountSession.securityInfo, (accountSession.keySalt
                + accountSession.securityInfoSalt).getBytes(), accountSession.securityInfoIterations, 256);
        byte[] encodeTwo = new AesCipher().encrypt(accountSession.aesKey, desKeyTwo);
        encryptedKeyTwo = Base64.encodeToString(encodeTwo, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * when linked email  end ,it will check if set super password end
     */
    private void checkSuperPasswordSetup() {
        // Asks whether setup finished, using the logged-in identity; the CHECK.SET_SUPER_PASSWORD
        // branch of resultReceiver handles the answer.
        String deviceId, loginToken;
        long userId;
        //get deviceId
        deviceId = clientInstance.CopyDeviceID();
        //Get userId
        userId = clientInstance.GetUserID();
        //get token
        loginToken = clientInstance.GetLoginToken();
        //jucore send request
        clientInstance.CheckSuperPasswordSetup(0, 6, loginToken, deviceId,
                userId);
    }

    /**
     * encrypt version1 storage with a new aes key and write the local key file
     *
     * @param accountSession account data
     * @param resetCmd reset super password cmd
     * @param localKeyManger localKeyManager
     */
    private void encryptVersion1Keys(AppDataManager accountSession, ResetSuperPasswordCmd resetCmd, LocalKeyManager
            localKeyManger) {
        // Creates a new 128-bit AES key and a random 16-character salt, stored as keySalt. It
        // wraps the key under the password-derived key and under a key derived from the MD5 of the
        // security info. It then protects a new 256-bit local key and writes it to keys.txt.
        byte[] desKeyOne;
        byte[] desKeyTwo;
        byte[] desKeyThree;

        AesKeyManager aesKeyManger = new AesKeyManager();
        byte[] aesKey256 = null;
        String encodeAesKey256 = null;
        byte[] aesKey128 = null;
        String encodeAesKey128 = null;

        //generate new aes key for encryption
        aesKey128 = aesKeyManger.generateAes128Key();

        //create salt1
        String salt1 = StringUtil.randomString(16);
        accountSession.keySalt = salt1;
        //encrypt key for encryption
        //encryptedKeyOne
        String secureCookie = clientInstance.MD5Digest(clientInstance.MD5Digest(accountSession.superPassword));
        desKeyOne = localKeyManger.pbkdf2Bytes(secureCookie, (salt1 + accountSession.passwordSalt)
                .getBytes(), accountSession.passwordIterations, 256);
        AesCipher aesCipher = new AesCipher();
        byte[] encodeOne = aesCipher.encrypt(aesKey128, desKeyOne);
        encryptedKeyOne = Base64.encodeToString(encodeOne, Base64.URL_SAFE | Base64.NO_WRAP);

        //encryptedKeyTwo
        String onlpwd_lat_lng_question_secure = accountSession.email + "_" + accountSession.latitude + "_"
                + accountSession.longitude + "_" + accountSession.securityQuestion + "_" + accountSession.securityAnswer;
        // Version1 derives key two from the MD5 of the joined security info, whereas version2 uses
        // the joined string itself.
        String onlpwd_lat_lng_question_secure_md5 = clientInstance.MD5Digest(onlpwd_lat_lng_question_secure);

        accountSession.securityInfo = onlpwd_lat_lng_question_secure_md5;
        desKeyTwo = localKeyManger.pbkdf2Bytes(accountSession.securityInfo, (salt1 + accountSession.securityInfoSalt)
                .getBytes(), accountSession.securityInfoIterations, 256);

        byte[] encodeTwo = new AesCipher().encrypt(aesKey128, desKeyTwo);
        encryptedKeyTwo = Base64.encodeToString(encodeTwo, Base64.URL_SAFE | Base64.NO_WRAP);

        //encrypt aes key for local encryption
        aesKey256 = aesKeyManger.generateAes256Key();
        //convert aes key to string
        encodeAesKey128 = Base64.encodeToString(aesKey128, Base64.NO_WRAP);
        //encrypt 256 aes key by 128 aes key and salt
        desKeyThree = localKeyManger.pbkdf2Bytes(encodeAesKey128, (salt1 + accountSession.localKeySalt)
                .getBytes(), accountSession.localKeyIterations, 256);

        // Uses encryptKey, not encrypt, for the 256-bit key; the result is standard base64.
        byte[] encodeThree = new AesCipher().encryptKey(aesKey256, desKeyThree);
        encodeAesKey256 = Base64.encodeToString(encodeThree, Base64.NO_WRAP);

        //write the encrypted key to keys.txt
        KeyFileWriter writer = new KeyFileWriter();
        try {
            // A write failure is only printed; encryptedKeyOne is already set, so the reset
            // request still goes out.
            writer.writeFile(StoragePaths.cloudDir, "keys.txt", encodeAesKey256);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for three actions: the setup check, the reset result and the email-confirmation
     * check.
     */
    private void registerResultReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
        filter.addAction("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
        filter.addAction("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
        // Android 13 (TIRAMISU) and later accept the not-exported flag; older versions limit
        // senders with a permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Setup check result: on success, the account is marked as having a super password,
            // its protected token is stored, and the screen closes.
            if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A missing extra defaults to -1, which counts as failure.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    SecretaryNotifier.triggerMasterPasswordNotSet(EmailReceiveActivity.this);
                    AppDataManager accountSession = AppDataManager.peekInstance();
                    ProfileDetail user = accountSession.getCurrentAccount();
                    // Renames the current account to "main" before saving it.
                    user.displayName = "main";
                    AccountStore.saveUser(user, context);
                    SettingDao.saveSetting(PreferenceKeys.hasSuperPasswordKey, true, context);
                    SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, userToken, context);

                    // Clears the temporary password and the in-progress setup flag.
                    SettingDao.saveSetting(PreferenceKeys.passwordOnSettingSuperPasswordKey, null,context);
                    SettingDao.saveSetting(PreferenceKeys.settingSuperPasswordFlag, false, context);
                    //encode and save key
                    Base64AesCodec base64Aes = new Base64AesCodec();
                    LocalKeyManager lm = new LocalKeyManager();
                    // The double-MD5 password from the setSuperPasswordCmd entry is encrypted with
                    // the per-user local key and saved under the account's group id; this expects
                    // that entry to exist, as setupSuperPassword does.
                    int userId = AppDataManager.peekInstance().getCurrentUserId();
                    byte[] key = lm.getKeyBytes(userId);
                    SecureParams secureParams = (SecureParams) SecureStorageHelper.loadObject(EmailReceiveActivity
                            .this, "setSuperPasswordCmd");
                    String doubleMd5Superpassword = secureParams.doubleMd5Password;
                    String encodeMail = base64Aes.encryptToBase64(doubleMd5Superpassword, key);
                    AccountStore.saveEncryptedSuperPassword(AppDataManager.peekInstance().getCurrentAccount().groupId,
                            EmailReceiveActivity.this, encodeMail);

                    // The "exit" extra swaps the success screen for a toast.
                    if (!exitOnFinish) {
                        Intent it2 = new Intent();
                        it2.setClass(EmailReceiveActivity.this, SetSuperPasswordSuccessActivity.class);
                        startActivity(it2);
                    } else {
                        Toast.makeText(EmailReceiveActivity.this, R.string.Key_6782, Toast.LENGTH_SHORT).show();
                    }
                    EmailReceiveActivity.this.setResult(RESULT_OK);
                    FileUtil.clearCache(EmailReceiveActivity.this);
                    // analytics event
                    AnalyticsReporter.sendEvent(
                            EmailReceiveActivity.this, "bind email", "绑定邮箱成功", null, 0);
                    EmailReceiveActivity.this.finish();
                } else {
                    // Only a failure that answers a confirm tap shows the dialog.
                    if (waitingForResult) {
                        waitingForResult = false;
                        showErrorDialog(5);
                    }
                }
            }
            //reset super password result
            else if ("ws.cysano.im.model.constant.RESET_SUPERPASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                // Only 80865 maps to the blocked toast; any other code just closes the progress
                // dialog.
                switch (errCode) {
                    case 80865: {
                        showErrorDialog(blockedCode);
                        break;
                    }
                    default:
                        break;
                }
            }
            // check email confirm
            else if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final int errCode = intent.getIntExtra("errCode", -1);
                // On success, onEmailConfirmed finishes the screen and the cache is cleared
                // afterwards.
                if (errCode == 0) {
                    EmailReceiveActivity.this.onEmailConfirmed(context);
                    FileUtil.clearCache(EmailReceiveActivity.this);
                } else {
                    if (waitingForResult) {
                        waitingForResult = false;
                        showErrorDialog(5);
                    }
                }
            }
        }
    };

    /**
     * Created during field initialisation on the main thread, so it handles messages on the main
     * looper; AccountTimer posts to it once onResume sets it.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 29: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // An arg1 of 0 starts both the super-password query timer and the resend
                    // countdown; the other branches do nothing.
                    if (msg.arg1 == 0) {      //success
                        SuperPasswordQueryTimer.getInstance().start();
                        resendManager.start();
                    } else if (msg.arg1 == -2) {
                    } else if (msg.arg1 == 80301) {
                    }
                }
                break;

                case 30:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 60: {
                    // arg1 carries the remaining seconds for the countdown text.
                    int counterSecondS = (Integer) msg.arg1;
                    String descriptionS = EmailReceiveActivity.this.getString(R.string
                            .Key_5135_set_email_cannot_receive_time, String.valueOf(counterSecondS));
                    resendTimeText.setText(descriptionS);
                }		//end case
                break;
                case 50: {
                    // Countdown over: hides the hint, re-enables the button and restores full
                    // opacity.
                    resendTimeText.setVisibility(View.INVISIBLE);
                    resendButton.setEnabled(true);
                    resendButton.getBackground().setAlpha(255);

                }		//end case
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps a selector to feedback: 2 shows a connection dialog, blockedCode shows a toast, and 5
     * shows the "email not confirmed" dialog; any other value shows nothing.
     */
    private void showErrorDialog(int which) {
        MessageDialog dialog = new MessageDialog(this);

        switch (which) {
            case 2:
                dialog.setTitle(R.string.my_account_login_connection_out);
                dialog.setMessage(R.string.my_account_login_connection_check);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
                break;
            case blockedCode:
                // SupperPassword change blocked
                ToastUtil.show(this, "supperpassword change blocked");
                break;
            case 5:
                dialog.setTitleText(getString(R.string.Key_5130_set_email_confirm_title));
                dialog.setMessage(getString(R.string.Key_5139_set_email_confirm_warning_content));
                dialog.setPositiveButton(R.string.more_activity_rate_ok, null);
                dialog.show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: detaching the handler and unregistering the receiver means results
        // arriving while paused are not handled.
        resendManager.setHandler(null);

        unregisterReceiver(resultReceiver);

    }

    /*
     * set up super password interface
     */
    private void setupSuperPassword() {
        // Re-sends the setup request from the setSuperPasswordCmd entry, with a fresh device id,
        // user id and login token; if the entry is missing, it only logs.
        String deviceId;
        String token;
        long userId;
        SetupSuperPasswordCmd setupSaveCmd;
        SecureParams secureParams = (SecureParams) SecureStorageHelper.loadObject(this,
                "setSuperPasswordCmd");
        if (secureParams == null) {
            Logger.error("EmailReceiveActivity", "Deserialization setupSaveCmd error");
        } else {
            setupSaveCmd = new SetupSuperPasswordCmd();
            deviceId = clientInstance.CopyDeviceID();
            userId = clientInstance.GetUserID();
            token = clientInstance.GetLoginToken();
            setupSaveCmd.deviceId = deviceId;
            setupSaveCmd.userId = userId;
            setupSaveCmd.token = token;
            setupSaveCmd.noCode = "0";
            setupSaveCmd.json = secureParams.json;

            setupSaveCmd.latitude = secureParams.latitude;
            setupSaveCmd.longitude = secureParams.longitude;
            setupSaveCmd.radius = 1;
            setupSaveCmd.gpsHint = secureParams.gpsHint;

            setupSaveCmd.clientIP = jucore.getSystemContext().getLocalIpAddress();

            try {
                setupSaveCmd.secureCookie = secureParams.secureCookie;
            } catch (Exception e) {
                e.printStackTrace();
            }

            setupSaveCmd.passwordToken = secureParams.passwordToken;
            setupSaveCmd.secureQAs = secureParams.secureQAs;

            clientInstance.SetupSuperPassword(0, 4, setupSaveCmd, 0);
        }
    }

    /**
     * Encrypts the cached double-MD5 password with the per-user local key and saves it under the
     * account's group id.
     */
    protected void saveProtectedSuperPassword() {
        ResetSuperPasswordCache resetCache = (ResetSuperPasswordCache) SecureStorageHelper.loadObject(this,
                "reSetSuperPasswordCmd");
        if (resetCache == null) {
            Logger.error("EmailReceiveActivity", "Deserialization ReSetSuperPwdCmd error");
        } else {
            Base64AesCodec base64Aes = new Base64AesCodec();
            LocalKeyManager lm = new LocalKeyManager();
            int userId2 = AppDataManager.peekInstance().getCurrentUserId();
            byte[] key2 = lm.getKeyBytes(userId2);
            String doubleMd5Superpassword = resetCache.doubleMd5Password;
            String encodeMail = base64Aes.encryptToBase64(doubleMd5Superpassword, key2);
            AccountStore.saveEncryptedSuperPassword(AppDataManager.peekInstance().getCurrentAccount().groupId,
                    EmailReceiveActivity.this, encodeMail);
            Logger.debug("protected", "has protected");
        }
    }

    /**
     * call back function when email confirm success
     */
    public void onEmailConfirmed(Context context) {
        // Finishes the modify flow. It saves the protected password if none is stored; otherwise
        // it decrypts the main key with the old password and re-stores the double-MD5 token under
        // that key. Then it opens the success screen.
        byte[] key;
        String doubleMd5Token;
        SettingDao.saveSetting(PreferenceKeys.reSettingSuperPasswordFlag, false, context);

        Intent it = new Intent();
        // "from"="modifypwd" is added only when neither forgotPassword nor inRecoverAccount is
        // set.
        if (!accountSession.forgotPassword && !accountSession.inRecoverAccount) {
            it.putExtra("from", "modifypwd");
        }

        Base64AesCodec base64Aes = new Base64AesCodec();
        String encryptedKey = AccountStore.getProtectedPassword(this);
        // With no stored protected password, no reset and hasProtected set, only the protected
        // copy is written and no key is decrypted.
        if (StringUtil.isEmpty(encryptedKey) && !accountSession.superPasswordReset && accountSession.hasProtected) {
            saveProtectedSuperPassword();
        } else {
            ResetSuperPasswordCache resetCache = (ResetSuperPasswordCache) SecureStorageHelper.loadObject(this,
                    "reSetSuperPasswordCmd");
            // Without a cached command, the old password and the new token come from the session;
            // with one, they come from the cache.
            if (resetCache == null) {
                key = base64Aes.decryptFromBase64(accountSession.oldSuperPassword, encryptedKey);
                String percondition = accountSession.superPassword;
                String doublePerMD5 = clientInstance.MD5Digest(clientInstance.MD5Digest(percondition));
                doubleMd5Token = doublePerMD5;
            } else {
                key = base64Aes.decryptFromBase64(resetCache.oldSuperPassword, encryptedKey);
                doubleMd5Token = resetCache.doubleMd5Password;
            }
            // A null key normally ends the session and returns before the success screen opens;
            // when forgotPassword is set, the flow continues with that null key.
            if (key == null && !accountSession.forgotPassword) {
                AnalyticsReporter.sendEvent(EmailReceiveActivity.this, "error", "Mainkey_Null_Error",
                        "EmailReceive", 0);
                Logger.debug("EmailReceiveActivity", "mainkey null . inRecoverAccount = " + accountSession.inRecoverAccount);
                this.logoutAndExit();
                return;
            }
            // The super password is saved under the key only when the feature is enabled.
            if (SuperPassword.isSuperPasswordEnabled()) {
                SuperPassword.saveSuperPassword(this, accountSession.superPassword, key);
            }
            //encode with aes and store doubleMD5pwd
            String resultToken1 = base64Aes.encryptToBase64(doubleMd5Token, key);
            AccountStore.saveEncryptedSuperPassword(this, resultToken1);
        }

        it.setClass(EmailReceiveActivity.this, SetSuperPasswordSuccessActivity.class);
        startActivity(it);
        setResult(RESULT_OK);
        EmailReceiveActivity.this.finish();
    }

    /**
     * Ends the session after a failed key recovery. It cancels notifications, disconnects the
     * client, resets the session flags and data, zeroes currentUserId, finishes every activity and
     * opens sign-in.
     */
    private void logoutAndExit() {
        Logger.debug("appStatus", "logout");
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }

        PrivateDocUtils.formatSize(accountSession.getCurrentUserId());
        new NoOpHelper().noOp();

        jucore = Jucore.getInstance();
        String message = "ModifySuperPasswordConfirmEmailActivity Disconnect";
        // Adds a line to Crashlytics' log for crash reports.
        Crashlytics.log(message);
        jucore.getClientInstance().Disconnect();
        // Runs after Disconnect so the session flags describe the disconnected state.
        accountSession.connectState = 0;
        accountSession.isLoggedIn = false;
        accountSession.connected = false;
        accountSession.syncing = false;
        accountSession.unlocked = false;
        accountSession.clearAllData(false);

        // Zeroing the stored user id keeps the next launch from reusing this account.
        PreferenceKeys.putInt2("currentUserId",0, this);
        ActivityStack.getInstance().finishAll();
        startActivity(new Intent(EmailReceiveActivity.this, SignInActivity.class));
    }
}
