/*
 * Binds an email address to the logged-in account by sending a super-password setup command that
 * carries the email, hashed security questions and answers, a GPS hint and a layered secure
 * cookie. Tapping confirm validates the address. If a different address was bound before, the user
 * confirms and the old one is unregistered first; a success code arriving on the Handler then
 * leads to the same submission. Replies come back through the client-core callback (given the
 * Handler in onResume) and through the SET_SUPERPASSWORD and SET_SPACEURL broadcasts, whose
 * receiver is registered and unregistered alongside it. A successful space-URL result opens
 * ConfirmEmailActivity, and its result decides whether this screen finishes or clears the field.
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
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.account.TokenGenerator;
import ws.cysano.im.model.crypto.AesCipher;
import ws.cysano.im.model.crypto2.AesKeyManager;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.SecureParams;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

public class SetupEmailActivity extends BaseActivity implements View.OnClickListener {
  private EditText emailEdit;
  private Button confirmButton; // 确认按钮
  private TextView countdownTv;
  private String pendingToken;
  /**
   * Local country from PhoneUtil; its phoneCode is parsed into the numeric CountryCode of the
   * email JSON.
   */
  private Country userInfo;

  private Jucore jucore;
  private IClientInstance clientInstance;

  private boolean submitting = false;
  private LoadingDialog progressDialog = null;
  /**
   * Copied from the application object once in initData, so later location changes do not reach
   * this screen's command.
   */
  private double latitude;
  private double longitude;
  /**
   * Address bound earlier, read from settings in initData; a non-empty value that differs from the
   * typed one triggers the replace-confirmation flow.
   */
  private String savedEmail;

  /**
   * Created on the thread that constructs the activity and passed to the client callback in
   * onResume, so callback messages are handled here on that thread.
   */
  Handler handler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      switch (msg.what) {
        // arg1 carries a result code. Code 0 clears the stored bound email and goes straight on to
        // submit the new one; 60320 and every other code stop the flow with a dialog.
        case 32:
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          if (msg.arg1 == 0) {
            SettingDao.saveSetting(PreferenceKeys.bindedEmailKey, "", SetupEmailActivity.this);
            submitSuperPassword();
          } else if (msg.arg1 == 60320) {
            showResultDialog(6);
          } else {
            showResultDialog(7);
          }
          break;
        case 50:
          confirmButton.setVisibility(View.VISIBLE);
          break;
        case 60:
          // arg1 is shown unchanged as the countdown text.
          int emailSetTimeLeft = msg.arg1;
          countdownTv.setText(String.valueOf(emailSetTimeLeft));
          break;
        case 30:
          finish();
          break;
      }
    }
  };


  /**
   * Handles results of the setup command; actions other than the two registered in
   * registerReceivers are ignored.
   */
  private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("ws.cysano.im.model.constant.SET_SUPERPASSWORD".equals(intent.getAction())) {
        switch (intent.getIntExtra("errCode", -1)) {
          // On success the progress dialog stays open while keys are uploaded, using the hash that
          // submitSuperPassword stored in kexinData and the lowercased email.
          case 0:
            KeysUploadThread uploadThread =
                new KeysUploadThread(SetupEmailActivity.this, AppDataManager.peekInstance().kexinData, emailEdit.getText().toString().trim().toLowerCase());
            uploadThread.start();
            break;
          case 80301:
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
            showResultDialog(1);
            break;
          case 80303:
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
            showResultDialog(2);
            break;
          case 80860:
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
            showResultDialog(3);
            break;
          default:// XXX 其他错误
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
            showResultDialog(7);
            break;
        }
      } else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        switch (intent.getIntExtra("errCode", -1)) {
          case 0:
            // Stores the trimmed address as typed, not lowercased, unlike the email sent in the
            // command.
            SettingDao.saveSetting(PreferenceKeys.linkEmailFlag, emailEdit.getText().toString().trim(), SetupEmailActivity.this);
            // XXX 添加邮箱，跳转到验证界面
            Intent intent2 = new Intent();
            intent2.setClass(SetupEmailActivity.this, ConfirmEmailActivity.class);
            // Request code 5 is the one handled in onActivityResult.
            startActivityForResult(intent2, 5);
            break;
          default:
            break;
        }
      }
    }
  };

  /**
   * Builds a dialog for a numeric tag and shows it only while the activity is not finishing; tags
   * with no case below show nothing.
   */
  private void showResultDialog(int tag) {
    if (!isFinishing()) {
      MessageDialog dialog = new MessageDialog(this);
      switch (tag) {
        case 0:
          dialog.setTitle(R.string.info);
          dialog.setMessage(R.string.Key_5267_new_email_set_note);
          dialog.setNegativeButton(R.string.cancel, null);
          dialog.setPositiveButton(R.string.private_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Login is checked again when the user continues, since it may have changed while
              // the dialog was open.
              if (AppDataManager.peekInstance().isLoggedIn) {
                progressDialog.show();
                // Unregisters the previously bound address, not the typed one; the new address is
                // submitted only when the Handler later receives message 32 with code 0.
                clientInstance.UnregisterEmail(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), savedEmail);
              } else {
                showResultDialog(4);
              }
            }
          });
          dialog.show();
          break;
        case 1:
          dialog.setTitle(R.string.info);
          dialog.setMessage(R.string.my_account_login_duplicate_email);
          dialog.setSinglePositiveButton(R.string.ok, null);
          dialog.show();
          break;
        case 2:
          dialog.setTitle(R.string.Key_5166_tips);
          dialog.setMessage(R.string.my_account_login_duplicate_email);
          dialog.setSinglePositiveButton(R.string.ok, null);
          dialog.show();
          break;
        case 4:
          dialog.setTitle(R.string.my_account_login_connection_out);
          dialog.setMessage(R.string.my_account_login_connection_check);
          dialog.setSinglePositiveButton(R.string.ok, null);
          dialog.show();
          break;
        case 6:
          dialog.setTitle(R.string.info);
          dialog.setMessage(R.string.my_account_show_protect);
          dialog.setSinglePositiveButton(R.string.ok, null);
          dialog.show();
          break;
        case 7:
          dialog.setTitle(R.string.error);
          dialog.setMessage(R.string.my_account_show_operate_fail);
          dialog.setSinglePositiveButton(R.string.ok, null);
          dialog.show();
          break;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, or Android rejects the window feature request.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.set_link_email);
    bindViews();
    initData();
  }

  /**
   * Called from each onResume and paired with unregisterReceiver in onPause, so the receiver is
   * registered only while the screen is in the foreground.
   */
  private void registerReceivers() {
    IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_SUPERPASSWORD");
    filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
    // From Android 13 the non-exported flag keeps other apps from delivering these actions; older
    // versions instead require senders to hold the app's own permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(resultReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
    }
  }

  private void bindViews() {
    emailEdit = (EditText) this.findViewById(R.id.set_login_link_email);
    confirmButton = (Button) this.findViewById(R.id.set_login_link_email_confirm_btn);
    countdownTv = (TextView) this.findViewById(R.id.set_login_accout_time_tv);
  }

  /**
   * Must run after bindViews because it writes the saved email into the field.
   */
  private void initData() {
    KexinApp app = (KexinApp) getApplication();
    latitude = app.latitude;
    longitude = app.longitude;

    savedEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
    if (!StringUtil.isEmpty(savedEmail)) {
      emailEdit.setText(savedEmail);
    }

    jucore = Jucore.getInstance();
    clientInstance = jucore.getClientInstance();

    progressDialog = new LoadingDialog(this);
    userInfo = PhoneUtil.getLocalCountry(this);

    // Records that the user entered this account screen.
    SettingDao.saveSetting(PreferenceKeys.clickInAccountViewFlag, true, this);
  }

  private boolean isValidEmail(String email) {
    String check = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
    Pattern regex = Pattern.compile(check);
    Matcher matcher = regex.matcher(email);
    return matcher.matches();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Vault builds use a different callback class; both get the same Handler, so the message
    // handling above serves either build.
    if (AppPackageUtil.isVaultApp(this)) {
      MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
      callback.registHandler(handler);
      jucore.registInstCallback(callback);
    } else {
      MyClientInstCallback callback = new MyClientInstCallback(this);
      callback.registHandler(handler);
      jucore.registInstCallback(callback);
    }
    registerReceivers();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Must mirror onResume; unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    unregisterReceiver(resultReceiver);
    jucore.unRegistInstCallback();
  }

  @Override
  protected void onDestroy() {
    // Dismissing a dialog that is still showing avoids a leaked-window error when the activity is
    // destroyed.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.set_login_account_back_btn:
        KeyboardUtil.hideKeyboard(this);
        finish();
        break;
      case R.id.set_login_link_email_confirm_btn:
        String email = emailEdit.getText().toString().trim();
        if (isValidEmail(email)) {
          if (!StringUtil.isEmpty(savedEmail) && !savedEmail.equals(email)) {
            showResultDialog(0);
          } else {
            if (AppDataManager.peekInstance().isLoggedIn) {
              progressDialog.show();
              TokenGenerator gerator = new TokenGenerator();
              pendingToken = gerator.generate();

              // Shared data manager gets the address as typed; the command itself uses the
              // lowercased form.
              AppDataManager.peekInstance().email = email;
              submitSuperPassword();
            } else {
              showResultDialog(4);
            }
          }
        } else {
          ToastUtil.show(this, R.string.my_account_login_email_tip);
        }
        break;
    }
  }

  /**
   * 提交密码
   */
  private void submitSuperPassword() {
    // Fills a SetupSuperPasswordCmd from the client instance, shared AppDataManager values and the
    // email field, persists its secure parts, then sends it. Results arrive later on the broadcast
    // receiver.
    KexinApp app = (KexinApp) getApplication();
    AppDataManager dataManager = AppDataManager.peekInstance();

    SetupSuperPasswordCmd cmd = new SetupSuperPasswordCmd();

    String newPassword = "";
    // A triple MD5 of the stored hash becomes the password token and is kept in kexinData for the
    // key upload that follows success; the double MD5 below is a different value.
    String securePasswordHash = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.passwordHash)));
    newPassword = securePasswordHash;

    cmd.deviceId = clientInstance.CopyDeviceID();
    cmd.userId = clientInstance.GetUserID();
    cmd.token = clientInstance.GetLoginToken();
    cmd.noCode = "0";

    try {
      // The email JSON, QA JSON and token are URL-encoded before being placed in the command.
      String json = URLEncoder.encode(buildEmailJson(), "utf-8");
      String secureqas = URLEncoder.encode(buildSecureQAs(), "utf-8"); // 私密问答
      String passwordtoken = URLEncoder.encode(newPassword, "utf-8"); // 超级密码

      cmd.secureQAs = secureqas;
      cmd.json = json;
      cmd.passwordToken = passwordtoken;
      AppDataManager.peekInstance().kexinData = newPassword;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // The cast truncates toward zero, so 31.98 becomes "31" and -0.7 becomes "0"; these same
    // strings feed the seal-key text below.
    cmd.latitude = String.valueOf((long) latitude);
    cmd.longitude = String.valueOf((long) longitude);
    cmd.radius = 1;
    // Encrypts gpsKey with the app's key data; URL_SAFE with NO_WRAP gives one line of text that
    // uses no '+', '/' or '.'.
    String gpsKey = Base64.encodeToString(new AesCipher().encrypt((dataManager.gpsKey).getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP);
    cmd.gpsHint = gpsKey;
    cmd.clientIP = jucore.getSystemContext().getLocalIpAddress();

    try {
      // follow 2.0 secure cookie
      AesKeyManager aesKeyManager = new AesKeyManager();
      byte[] mEncryptCryptKey = aesKeyManager.getCryptKey();

      // Sixteen random characters prefixed to every salt below and embedded in the cookie, so each
      // submission derives fresh keys.
      String mtest1 = StringUtil.randomString(16);
      LocalKeyManager keyMgr = new LocalKeyManager();

      // =========计算key encrypt key
      String password = clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.passwordHash));

      // Key-encryption key from the double MD5 password, salt A and iteration count A.
      byte[] mkeyencryptkey = keyMgr.deriveKey(password, new String(mtest1 + dataManager.secretSaltA).getBytes(),
          dataManager.iterationsA, 256);


      String mCrytptKeyCrypted =
          Base64.encodeToString(new AesCipher().encrypt(mEncryptCryptKey, mkeyencryptkey), Base64.URL_SAFE | Base64.NO_WRAP);

      // ========计算seal key
      String mseapassword = emailEdit.getText().toString().trim().toLowerCase() + "_" + cmd.latitude + "_" + cmd.longitude + "_"
          + dataManager.securityQuestion + "_" + dataManager.securityAnswer;

      // XXX hash to get cookie key
      dataManager.cookieDigest = clientInstance.MD5Digest(mseapassword);

      byte[] mseakeyencryptkey =
          keyMgr.deriveKey(dataManager.cookieDigest, new String(mtest1 + dataManager.secretSaltB).getBytes(),
              dataManager.iterationsB, 256);
      // Encrypts the same crypt key again, this time under the seal key, so the cookie holds two
      // encrypted copies of it.
      String mCrytptHMACKeyCrypted =
          Base64.encodeToString(new AesCipher().encrypt(mEncryptCryptKey, mseakeyencryptkey), Base64.URL_SAFE | Base64.NO_WRAP);

      byte[] mEncrytHMACKey = aesKeyManager.getHmacKey();
      // Key for wrapping the HMAC key, derived from the Base64 text of the crypt key with salt C.
      byte[] mHMACKeyEncryptCrypted =
          keyMgr.deriveKey(Base64.encodeToString(mEncryptCryptKey, Base64.NO_WRAP),
              new String(mtest1 + dataManager.secretSaltC).getBytes(), dataManager.iterationsC, 256);

      String mHMACKeysCrypted =
          Base64.encodeToString(new AesCipher().wrapKey(mEncrytHMACKey, mHMACKeyEncryptCrypted),
              Base64.NO_WRAP);

      // Dot-separated fields: a version prefix, the app-encrypted double MD5, an algorithm tag,
      // the random prefix and the two encrypted copies of the crypt key. The Base64 segments
      // contain no dots, so splitting on '.' separates them.
      cmd.secureCookie =
          "version2.200." + Base64.encodeToString(new AesCipher().encrypt((clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.passwordHash))).getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP)
              + ".algver1." + mtest1 + "." + mCrytptKeyCrypted + "." + mCrytptHMACKeyCrypted;

      KeyFileWriter writer = new KeyFileWriter();
      // The wrapped HMAC key goes to keys.txt in the cloud directory, not into the command.
      writer.writeFile(StoragePaths.cloudDir, "keys.txt", mHMACKeysCrypted);

      SettingDao.saveSetting("encryptpasswordtoken",
          Base64.encodeToString(new AesCipher().encrypt(password.getBytes(), KexinApp.encodedKeyData), Base64.URL_SAFE | Base64.NO_WRAP), this);
    } catch (Exception e) {
      // Any failure is only printed; the command below is still saved and sent with whatever
      // fields were set before it.
      e.printStackTrace();
    }

    Logger.log("SetupSuperPassword", "deviceId =" + cmd.deviceId + ", userId=" + cmd.userId
        + ", json=" + cmd.json + ", secureQAs=" + cmd.secureQAs + ", gpsHint=" + cmd.gpsHint);

    // The secure fields plus the double MD5 are persisted under "setSuperPasswordCmd", and the
    // cookie is also saved as a secure string.
    SecureParams secureParams =
        new SecureParams(cmd.json, cmd.gpsHint, cmd.secureCookie, cmd.passwordToken, cmd.secureQAs,
            cmd.latitude, cmd.longitude, clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.passwordHash)));
    SecureStorageHelper.saveObject(this, "setSuperPasswordCmd", secureParams);
    SecureParams params = (SecureParams) SecureStorageHelper.loadObject(this, "setSuperPasswordCmd");
    SecureStorageHelper.saveSecureString(this, cmd.secureCookie);
    // Sent with fresh keys already written to disk; the outcome comes back as a SET_SUPERPASSWORD
    // broadcast.
    clientInstance.SetupSuperPassword(0L, 4, cmd, 0L);
  }

  /**
   * Returns a one-element JSON array holding double-MD5 hashes of the security question and
   * answer, or null if building fails.
   */
  private String buildSecureQAs() {
    AppDataManager dataManager = AppDataManager.peekInstance();
    String secureQAs = null;
    try {
      JSONObject js = new JSONObject();
      js.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(dataManager.securityQuestion)));
      js.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(dataManager.securityAnswer)));

      List<JSONObject> jsonList = new ArrayList<JSONObject>();
      jsonList.add(js);

      JSONArray ja = new JSONArray();
      ja.addAll(jsonList);

      // Example shape: [{"q":"<hash>","a":"<hash>"}].
      secureQAs = ja.toString();

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return secureQAs;
  }

  /**
   * Builds the email JSON with the plain, encrypted and MD5 forms of the lowercased address plus
   * language, country code and core version; returns null if the JSON step throws.
   */
  private String buildEmailJson() {
    Locale locale = getResources().getConfiguration().locale;
    String currentCountry = locale.getCountry();
    // Parsed outside the try, so a non-numeric phone code throws NumberFormatException to the
    // caller.
    int countryCode = Integer.parseInt(userInfo.phoneCode);
    long clientVersion = clientInstance.GetClientCoreVersion();

    String email = emailEdit.getText().toString().trim().toLowerCase();
    String encryptEmail = clientInstance.Encrypt(email);
    Logger.log("setsuperpassword---email", encryptEmail);
    String emailMD5 = clientInstance.MD5Digest(email);
    String jsonString = null;
    int language;

    try {
      // The device locale's country alone sets the flag: "CN" gives 1, anything else, including an
      // empty country, gives 0.
      if (currentCountry.equalsIgnoreCase("CN")) {
        language = 1;
      } else {
        language = 0;
      }
      org.json.JSONObject jsonObject = new org.json.JSONObject();
      jsonObject.put("Email", email);
      try {
        URLEncoder.encode(encryptEmail, "utf-8");
        jsonObject.put("EmailEncrypt", encryptEmail);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      jsonObject.put("EmailMd5", emailMD5);
      jsonObject.put("Language", language);
      jsonObject.put("CountryCode", countryCode);
      jsonObject.put("ClientVersion", clientVersion);
      Log.i("JsonString :", jsonObject.toString());
      jsonString = jsonObject.toString();
    } catch (Exception ex) {
    }
    return jsonString;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request 5 from the space-URL success path is handled.
    switch (requestCode) {
      case 5:
        // Success is passed on to this screen's caller before finishing; result code 3 instead
        // clears the field so another address can be entered.
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        } else if (resultCode == 3) {
          emailEdit.setText("");
        }
        break;
      default:

        break;
    }
  }
}
