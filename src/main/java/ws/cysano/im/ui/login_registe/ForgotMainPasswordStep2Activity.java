/*
 * Sets a new main password after the old one is forgotten. The password is entered twice, as
 * digits only by default, or as 4 to 16 ASCII letters and digits in strong mode. On continue it
 * validates the input, rejects a decoy password, encrypts the in-memory main key with the new
 * password and stores it under a double hash, and then logs in locally with it. Depending on the
 * "from" extra, a background thread rebuilds app data when the login switched accounts, then posts
 * message 0 to resultHandler. The handler then either opens MainActivity with fresh keys or
 * returns RESULT_OK.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.sms.ChatMessageMigrator;
import ws.cysano.im.ui.graphical_psw.GrapicalTouchView;
import ws.cysano.im.ui.others.RemindCommentUtil;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class ForgotMainPasswordStep2Activity extends BaseActivity {

    private EditText passwordEdit;
    private EditText confirmEdit;
    private CMCheckBox strongCheckBox;
    private TextView continueView;
    private Button backButton;
    /**
     * Both fields hold trimmed input; after validation the two strings are equal.
     */
    private String newPassword;
    private String confirmPassword;
    /**
     * Either "digit" or "mix"; it is persisted under loginPasswordTypeKey and later controls
     * whether strong mode may be turned off.
     */
    private String passwordType;
    /**
     * Captured in initData before any login, and compared after localLogin to detect that the
     * password opened a different account.
     */
    private int savedUserId;
    private boolean sessionReady;
    /**
     * Value of the "from" extra. Only "LockoutActivity" and "SignInActivity" start the background
     * load; for any other value a successful login leaves this screen open.
     */
    private String fromScreen;

    private LoadingDialog loadingDialog = null;
    private boolean strongPasswordEnabled = false;
    private ProfileDetail currentAccount = null;
    private AppDataManager appState = null;
    /**
     * Written on the UI thread before the background thread starts, then read by that thread and
     * by resultHandler.
     */
    private boolean differentAccount = false;
    /**
     * Created with the main looper, so handleMessage runs on the UI thread; message 0 comes from
     * loadKexinDataInBackground.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Logger.log("appStatus", "login from lockout success");
                // If the login opened a different account, the app rebuilds its key stores and
                // restarts into MainActivity; for the same account it simply returns RESULT_OK to
                // the caller.
                if (differentAccount) {
                    // Version info is updated at most once per pending sign-in, because the flag
                    // is cleared here.
                    if ("SignInActivity".equalsIgnoreCase(fromScreen) && AppDataManager.signInPending) {
                        RemindCommentUtil.updateVersionInfo();
                        AppDataManager.signInPending = false;
                    }
                    CryptoKeyManager keyManager = new CryptoKeyManager();
                    keyManager.initRsaKeyStore(ForgotMainPasswordStep2Activity.this);
                    keyManager.initAesKeys(ForgotMainPasswordStep2Activity.this);

                    ActivityStack.getInstance().finishAll();
                    Intent intent = new Intent(ForgotMainPasswordStep2Activity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

            default:
                break;
            }

        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgot_main_password_step2);
        
        bindViews();

        // Must follow bindViews, because initData configures the EditTexts that bindViews looks
        // up.
        initData();
    }

    private void bindViews() {
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        confirmEdit = (EditText) findViewById(R.id.password_confirm_edit);
        confirmEdit.setTypeface(Typeface.SANS_SERIF);
        
        continueView = (TextView) findViewById(R.id.password_continue_tv);
        continueView.setOnClickListener(clickListener);

        backButton = (Button) findViewById(R.id.password_back_btn);
        backButton.setOnClickListener(clickListener);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        strongCheckBox = (CMCheckBox) findViewById(R.id.new_password_strong_checkbox);
        strongCheckBox.setOnClickListener(clickListener);
    }

    private void initData() {
        appState = AppDataManager.getInstance(this);
        currentAccount = appState.getCurrentAccount();
        savedUserId = appState.getCurrentUserId();

        fromScreen = getIntent().getStringExtra("from");

        strongPasswordEnabled = SettingDao.getBooleanSetting("StrongPassword", this);
        // Numeric masked input is the default; when the stored setting enables strong mode, the
        // next step switches both fields to text.
        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        if (strongPasswordEnabled) {
            enableStrongPassword();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.password_back_btn:
                finish();
                break;
            case R.id.password_continue_tv:
                // Ignores a rapid second tap so that the key re-encryption and the login do not
                // run twice.
                if (DoubleClickGuard.isFastDoubleClick()) {
                    return;
                }
                newPassword = passwordEdit.getText().toString().trim();
                confirmPassword = confirmEdit.getText().toString().trim();
                if (validateNewPassword(newPassword, confirmPassword)) {
                    // confirmPassword equals newPassword here; a password that resolves to the
                    // decoy profile is refused and the input is kept.
                    if (isDecoyPassword(confirmPassword)) {
                        showInvalidPassword();
                        return;
                    }

                    LocalKeyManager keyManager = new LocalKeyManager();
                    // Without the in-memory main key there is nothing to re-encrypt, so the tap
                    // returns quietly with the fields untouched.
                    if (AppDataManager.peekInstance().mainKey == null) {
                        Logger.log("NewPasswordActivity", "mainKey null");
                        return;
                    }
                    // The main key is encrypted with the new password, and the blob is saved under
                    // a double hash of that same password.
                    byte[] encryptedBlob = keyManager.encryptKeyBlob(AppDataManager.peekInstance().mainKey, confirmPassword);
                    CryptoIdentifier identifer = new CryptoIdentifier();

                    String base58HashTwice = identifer.computeDoubleHash(newPassword);
                    AccountStore.saveEncryptedKey(ForgotMainPasswordStep2Activity.this, base58HashTwice, encryptedBlob);
                    // "1234" gives "digit" and "ab12" gives "mix"; the type is stored before the
                    // login attempt.
                    if (PrivateNumberUtils.isDigitsOnly(confirmPassword)) {
                        passwordType = "digit";
                    } else {
                        passwordType = "mix";
                    }
                    PreferenceKeys.putString2(PreferenceKeys.loginPasswordTypeKey, passwordType, ForgotMainPasswordStep2Activity.this);

                    // If no profile matches the password, or verification fails, nothing else
                    // happens and the typed text stays.
                    if (localLogin(confirmPassword)) { // success
                        appState.isLocked = false;
                        // A successful login resets the wrong-login counter to 0.
                        SettingDao.saveSetting("wrongLoginTime", 0, ForgotMainPasswordStep2Activity.this);
                        if (appState.getCurrentUserId() == savedUserId) { // Same account, do nothing
                            differentAccount = false;
                        } else {
                            // Resets document states for the account that was active before this
                            // login.
                            PrivateDocUtils.resetDocumentStates(savedUserId);
                            differentAccount = true;
                        }

                        // Both paths show a dialog that cannot be cancelled and is dismissed only
                        // by resultHandler. The lockout path loads data and migrates chat
                        // messages; the sign-in path prepares the session first, which starts the
                        // same background load.
                        if ("LockoutActivity".equals(fromScreen)) {
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                            loadKexinData();
                            ChatMessageMigrator.migrate();
                        } else if ("SignInActivity".equals(fromScreen)) {
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                            AppEventTracker.trackAppsFlyerEvent("signup");
                            prepareSession();

                            MessageDispatcher.sendStartMessages();
                            MessageDispatcher.pause();
                        }
                    }
                } else { // invalid password, clear password input
                    // Reached only when validation fails; the decoy and missing-key returns above
                    // keep the text.
                    passwordEdit.setText("");
                    confirmEdit.setText("");
                }
                break;
            case R.id.new_password_strong_checkbox:
                // In strong mode, a stored "mix" password blocks turning strong mode off and only
                // shows a warning; a "digit" password shows a warning and reverts to numeric
                // input.
                String type = PreferenceKeys.getString2(PreferenceKeys.loginPasswordTypeKey, ForgotMainPasswordStep2Activity.this);
                if (!strongPasswordEnabled) {
                    enableStrongPassword();
                    showStrongWarning1();
                } else {
                    if ("mix".equals(type)) {
                        showMixWarning();
                    } else {
                        showStrongWarning2();
                        disableStrongPassword();
                    }
                }
                break;
            }
        }

    };

    /**
     * Persists the setting, so the next initData starts in strong mode too.
     */
    private void enableStrongPassword() {
        strongCheckBox.setChecked(true);
        passwordEdit.setHint(R.string.password_new_hint2);
        SettingDao.saveSetting("StrongPassword", true, ForgotMainPasswordStep2Activity.this);
        strongPasswordEnabled = true;
        passwordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        confirmEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
    }

    private void loadKexinData() {
        loadKexinDataInBackground();
    }

    /**
     * Resets the graphical-password attempts to 5 and sets Jucore.myUserId from the user settings
     * before starting the background load.
     */
    protected void prepareSession() {
        GrapicalTouchView.attemptsLeft = 5;
        Jucore.myUserId = appState.getOrCreateUserSettings().userId;
        sessionReady = true;
        AppDataManager.resetCounter();
        loadKexinDataInBackground();
    }

    /**
     * Clearing and re-initialising app data happens only on an account switch and runs off the UI
     * thread; message 0 is posted in every case.
     */
    private void loadKexinDataInBackground() {
        new Thread() {
            public void run() {
                Logger.log("NewPasswordActivity", "initKexinData");
                if (differentAccount) {
                    Logger.log("NewPasswordActivity", "Login different account");
                    appState.clearAllData(false);
                    appState.init();
                }
                resultHandler.sendEmptyMessage(0);
            };
        }.start();
    }

    /**
     * Returns true only when the password resolves to a profile whose displayName is "decoy"; a
     * password that resolves to nothing counts as not a decoy.
     */
    private boolean isDecoyPassword(String newPw) {
        CryptoIdentifier identifier = new CryptoIdentifier();
        ProfileDetail resolvedDetails = identifier.resolveEntity(newPw);

        if (resolvedDetails == null || !"decoy".equals(resolvedDetails.displayName)) {
            return false;
        }

        return true;
    }

    private void showMixWarning() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.error);
        messageDialog.setMessage(R.string.Key_5220_strong_password_warning);
        messageDialog.setSinglePositiveButton(R.string.yes, null);

        messageDialog.show();
    }

    /**
     * Mirrors enableStrongPassword and puts the masking back on both fields together with numeric
     * input.
     */
    private void disableStrongPassword() {
        strongCheckBox.setChecked(false);
        passwordEdit.setHint(R.string.password_new_hint);
        SettingDao.saveSetting("StrongPassword", false, this);
        strongPasswordEnabled = false;
        passwordEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private void showStrongWarning2() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        messageDialog.setMessage(R.string.Key_5247_strong_password_warning_2_content);
        messageDialog.setSinglePositiveButton(R.string.activation_dialog_ok, null);

        messageDialog.show();
    }

    private void showStrongWarning1() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        messageDialog.setMessage(R.string.Key_5248_strong_password_warning_1_content);
        messageDialog.setSinglePositiveButton(R.string.activation_dialog_ok, null);

        messageDialog.show();
    }

    private void showInvalidPassword() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_5250_Invalid_password);
        dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The parameters are the entered and the confirmed password. Checks run in this order: both
     * empty, then length (plus allowed characters in strong mode), then equality. For example,
     * "12"/"12" fails on length, "12345"/"12346" fails on match, and "" with "1234" fails on
     * length.
     */
    private boolean validateNewPassword(String oldPw, String newPw) {
        boolean valid = false;
        if (StringUtil.isEmpty(oldPw) && StringUtil.isEmpty(newPw)) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.warning);
            messageDialog.setMessage(R.string.please_enter_the_new_password);
            messageDialog.setSinglePositiveButton(R.string.ok, null);

            messageDialog.show();
        } else {
            if (strongPasswordEnabled) {
                if (!hasValidLength(oldPw, newPw) || hasInvalidChars(oldPw, newPw)) {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.info);
                    messageDialog.setMessage(R.string.password_lenght_error_content2);
                    messageDialog.setSinglePositiveButton(R.string.ok, null);

                    messageDialog.show();
                    return valid;
                }
            } else if (!hasValidLength(oldPw, newPw)) {
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.info);
                messageDialog.setMessage(R.string.password_lenght_error_content1);
                messageDialog.setSinglePositiveButton(R.string.ok, null);

                messageDialog.show();
                return valid;
            }

            if (!oldPw.equals(newPw)) {
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.warning);
                messageDialog.setMessage(R.string.password_not_match);
                messageDialog.setSinglePositiveButton(R.string.ok, null);

                messageDialog.show();
            } else {
                if (PrivateNumberUtils.isDigitsOnly(oldPw)) {
                    passwordType = "digit";
                } else {
                    passwordType = "mix";
                }
                valid = true;
            }
        }
        return valid;
    }

    /**
     * True if either string contains a character outside ASCII letters and digits; an empty string
     * matches the pattern.
     */
    private boolean hasInvalidChars(String oldPw, String newPw) {
        Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
        return (!pattern.matcher(oldPw).matches() || !pattern.matcher(newPw).matches());
    }

    /**
     * Both lengths must fall within 4 to 16 inclusive: 16 passes, while 3 or 17 fails.
     */
    private boolean hasValidLength(String oldPw, String newPw) {
        int oldPwLen = oldPw.length();
        int newPwLen = newPw.length();
        return (oldPwLen < 4 || oldPwLen > 16 || newPwLen < 4 || newPwLen > 16) ? false : true;
    }

    /**
     * Resolves a profile from the password and verifies the password against the profile's
     * thumbnail field. On success it reloads keys for the profile's groupId, stores that id as
     * "currentUserId" and saves the password type. It returns false when no profile is resolved or
     * verification fails.
     */
    private boolean localLogin(String login) {
        boolean success = true;
        CryptoIdentifier identifer = new CryptoIdentifier();
        ProfileDetail resolvedDetails = identifer.resolveEntity(login);
        if (resolvedDetails != null) {
            LocalKeyManager keyManager = new LocalKeyManager();
            if (keyManager.verifyAndLoadSalt(login, resolvedDetails.thumbnail)) {
                Logger.log("NewPasswordActivity", "localLogin success");
                keyManager.reloadKeys(resolvedDetails.groupId);
                PreferenceKeys.putInt2("currentUserId", resolvedDetails.groupId, this);
                appState.localLogin = true;

                if (PrivateNumberUtils.isDigitsOnly(login)) {
                    passwordType = "digit";
                } else {
                    passwordType = "mix";
                }
                PreferenceKeys.putString2(PreferenceKeys.loginPasswordTypeKey, passwordType, this);
                return success;
            }
        }
        return false;
    }
}
