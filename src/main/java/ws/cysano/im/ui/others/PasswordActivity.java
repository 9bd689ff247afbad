/*
 * Runs the screen for changing the login password. It checks the old, new and confirm fields, asks
 * for confirmation, and then updates the account in one of two ways. When the login state is 0 and
 * the super password is enabled, it starts a ChangeSuperPassword request and waits for its result
 * broadcast. Otherwise it re-encrypts the stored key and updates AccountStore at once. The
 * strongPassword flag, set by the checkbox, decides both the keyboard type and the validation
 * rules. onCreate builds the views before loading state, because loading state changes those
 * views.
 */
package ws.cysano.im.ui.others;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.local_crypto.Sha1Hasher;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.security.ChangeSuperPassword;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class PasswordActivity extends BaseActivity {
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button continueButton;
    private Button backButton;
    private CMCheckBox strongCheckBox;
    private TextView titleView;
    private ProfileDetail userCredentials;
    private Sha1Hasher cryptoHelper;
    private AppDataManager userManager;
    private String passwordType;
    private String userAccount;
    /**
     * Read once in loadState and tested only in the confirm dialog, where 0 (together with an
     * enabled super password) picks the broadcast-driven path.
     */
    private int loginState;
    /**
     * Hours left on a lock, derived from the seconds carried by the broadcast and rounded up.
     */
    private int lockHoursLeft;
    private IClientInstance clientInstance;
    ChangeSuperPassword passwordChanger;
    /**
     * True means letters and digits are allowed and the alphanumeric rule is enforced. False means
     * a numeric keyboard and a length-only check.
     */
    private boolean strongPassword = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password);
        // initViews must run first: loadState ends by calling enableStrongPassword, which writes
        // to the EditTexts and the checkbox.
        initViews();
        loadState();
        // Registered after state is loaded, so a result broadcast always finds userCredentials and
        // clientInstance set; onDestroy unregisters it.
        registerPasswordReceiver();
    }

    /**
     * Receives the outcome of the ChangeSuperPassword request started from the confirm dialog.
     */
    private BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE".equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case, so the broadcast is ignored.
                // Any other unlisted code is ignored the same way.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 0:
                        // On success the order matters. The cookie is stored and the credential
                        // re-encrypted first, then the bound email is re-read for the key upload,
                        // and savePassword runs last because it finishes the activity when it
                        // succeeds.
                        SecureStorageHelper.saveSecureString(PasswordActivity.this, AppDataManager.peekInstance().secureCookie);
                        sendPasswordToServer();

                        userAccount = SettingDao.getSetting(
                                PreferenceKeys.bindedEmailKey, PasswordActivity.this);
                        new KeysUploadThread(PasswordActivity.this, AppDataManager.peekInstance().kexinData, userAccount)
                                .start();
                        savePassword();
                        break;
                    case 80853:
                        showNetErrorDialog();
                        break;
                    case 80865:
                        lockHoursLeft = intent.getIntExtra("extra_left_hour", -1);
                        // Seconds are converted to whole hours, rounding up: 5400 becomes 1.5 and
                        // then 2. A missing extra of -1 gives a tiny negative value, which ceil
                        // turns into 0.
                        lockHoursLeft = (int) Math.ceil(lockHoursLeft / 3600.0);
                        showNetErrorDialog();
                        break;
                }
            }
        }
    };

    private void showNetErrorDialog() {
        MessageDialog dialog = new MessageDialog(PasswordActivity.this);
        dialog.setTitle(R.string.net_error_title2);
        dialog.setMessage(R.string.net_error3);
        dialog.setNegativeButton(R.string.ok, null);
        dialog.setPositiveButton(R.string.report, null);
        dialog.show();
    }

    private void registerPasswordReceiver() {
        IntentFilter actionFilter = new IntentFilter("ws.cysano.im.model.constant.MODIFY_SUPERPASSWORD_REWRITE");
        // From API 33 a flag is required for runtime receivers. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(passwordReceiver, actionFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(passwordReceiver, actionFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(passwordReceiver);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.password_continue_btn:
                    // Drops taps that come too quickly after the last one, so two confirm dialogs
                    // cannot stack up.
                    if (DoubleClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    String oldPassword = oldPasswordEdit.getText().toString().trim();
                    String newPassword = newPasswordEdit.getText().toString().trim();
                    String confirmPassword = confirmPasswordEdit.getText().toString().trim();

                    if (validateInputs(oldPassword, newPassword, confirmPassword)) {
                        showConfirmChangeDialog();
                    } else {
                        KeyboardUtil.hideKeyboard(PasswordActivity.this);
                        clearFocusAll();
                    }
                    break;
                case R.id.password_back_btn:
                    finish();
                    break;

                // Turning strong mode on is always allowed and shows a warning. Turning it off is
                // refused with an error when the saved login password type is "mix", which
                // savePassword records for a password that is not all digits. Otherwise a warning
                // is shown and the fields switch to numeric.
                case R.id.password_strong_checkbox:
                    String loginPasswordType = PreferenceKeys.getString2(PreferenceKeys.loginPasswordTypeKey, PasswordActivity.this);
                    if (!strongPassword) {
                        enableStrongPassword();
                        showStrongPasswordWarning();
                        break;
                    } else if ("mix".equals(loginPasswordType)) {
                        showMixPasswordWarning();
                        break;
                    }
                    showStrongPasswordWarning2();
                    disableStrongPassword();
                    break;
            }
        }
    };

    /**
     * All three clickable widgets share clickListener, which dispatches on the view id.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.password_title_textview);
        titleView.setText(R.string.Key_5221_change_login_password_title);

        oldPasswordEdit = (EditText) findViewById(R.id.password_old_edittext);
        // The same sans-serif typeface is applied to all three fields.
        oldPasswordEdit.setTypeface(Typeface.SANS_SERIF);
        newPasswordEdit = (EditText) findViewById(R.id.password_new_edittext);
        newPasswordEdit.setTypeface(Typeface.SANS_SERIF);
        confirmPasswordEdit = (EditText) findViewById(R.id.password_confirm_edittext);
        confirmPasswordEdit.setTypeface(Typeface.SANS_SERIF);

        continueButton = (Button) findViewById(R.id.password_continue_btn);
        continueButton.setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.password_back_btn);
        backButton.setOnClickListener(clickListener);

        backButton.setVisibility(View.VISIBLE);

        strongCheckBox = (CMCheckBox) findViewById(R.id.password_strong_checkbox);
        strongCheckBox.setOnClickListener(clickListener);
    }

    /**
     * Switches all three fields to text input and saves the StrongPassword setting as true, so the
     * choice is persisted as well as held in the field.
     */
    private void enableStrongPassword() {
        strongCheckBox.setChecked(true);
        newPasswordEdit.setHint(R.string.password_new_hint2);
        SettingDao.saveSetting("StrongPassword", true, this);
        strongPassword = true;
        oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The password mask is set after each input type change, so the characters stay hidden as
        // dots.
        oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Mirrors enableStrongPassword with a numeric input class, and saves the setting as false.
     */
    private void disableStrongPassword() {
        strongCheckBox.setChecked(false);
        newPasswordEdit.setHint(R.string.password_new_hint);
        SettingDao.saveSetting("StrongPassword", false, this);
        strongPassword = false;
        oldPasswordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private void showStrongPasswordWarning2() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5247_strong_password_warning_2_content);
        dialog.setSinglePositiveButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    private void showStrongPasswordWarning() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5248_strong_password_warning_1_content);
        dialog.setSinglePositiveButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    private void showMixPasswordWarning() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.Key_5220_strong_password_warning);
        dialog.setSinglePositiveButton(R.string.yes, null);
        dialog.show();
    }

    /**
     * Loads the current account, its login state, the bound email, the client instance and the
     * saved StrongPassword flag.
     */
    private void loadState() {
        userManager = AppDataManager.getInstance(this);
        userCredentials = userManager.getCurrentAccount();
        loginState = userManager.getLoginState(userCredentials, this);
        cryptoHelper = new Sha1Hasher();
        userAccount = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
        clientInstance = Jucore.getInstance().getClientInstance();
        strongPassword = SettingDao.getBooleanSetting("StrongPassword", this);
        // Called unconditionally, so the screen always opens in strong mode, and the saved flag
        // and strongPassword are overwritten with true whatever was read just above.
        enableStrongPassword();
    }

    /**
     * Re-reads the fields instead of taking the strings checked by validateInputs; the user cannot
     * edit them while the dialog is up.
     */
    private void showConfirmChangeDialog() {
        final String oldPassword = oldPasswordEdit.getText().toString()
                .trim();
        final String newPassword = newPasswordEdit.getText().toString()
                .trim();
        final String confirmPassword = confirmPasswordEdit.getText()
                .toString().trim();

        MessageDialog dialog = new MessageDialog(this);
        if (SuperPassword.isSuperPasswordEnabled()) {
            dialog.setTitle(R.string.Key_6748);
            dialog.setMessage(getString(R.string.Key_6749));
        } else {
            dialog.setTitle(R.string.password_change_password);
            // Without a super password, the new password is shown in the message through the
            // format argument, so the user can check it before confirming.
            dialog.setMessage(getString(R.string.password_end_dialog, newPassword));
        }

        dialog.setPositiveButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginState == 0) {
                    // On this path nothing is saved here. The ChangeSuperPassword result comes
                    // back through passwordReceiver, and only errCode 0 leads to savePassword.
                    if (SuperPassword.isSuperPasswordEnabled()) {
                        passwordChanger = new ChangeSuperPassword();
                        // confirmPassword is passed as the new value; validation has already
                        // required it to equal newPassword.
                        passwordChanger.changeSuperPassword(confirmPassword, oldPassword, PasswordActivity.this, Jucore.getInstance().getClientInstance());
                    } else {
                        savePassword();
                    }
                } else {
                    savePassword();
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling wipes all three fields, so a retry starts from empty input.
                clearInputs();
            }
        });
        dialog.show();
    }

    /**
     * Derives the identifier for the old password and a double hash for the new one. It then
     * re-encrypts the stored key (thumbnail) from the old password to the new one using groupId.
     * AccountStore is updated from the old identifier to the new one.
     */
    private void savePassword() {
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        String newPassword = newPasswordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString()
                .trim();
        String tempName = new CryptoIdentifier()
                .resolveString(oldPassword);
        String editedName = new CryptoIdentifier()
                .computeDoubleHash(newPassword);
        byte[] plaintextKey = new LocalKeyManager().reencryptKey(
                oldPassword, confirmPassword, userCredentials.thumbnail,
                editedName, userCredentials.groupId);
        boolean success = AccountStore.updateAccountKeys(tempName, editedName,
                plaintextKey, PasswordActivity.this);
        // On failure nothing in memory changes, no message is shown, and the screen stays open.
        if (success) {
            userCredentials.name = editedName;
            userCredentials.thumbnail = plaintextKey;
            // Records which kind of password is now in use: "1234" gives "digit" and "ab12" gives
            // "mix". The checkbox handler later reads this value to refuse leaving strong mode.
            if (PrivateNumberUtils.isDigitsOnly(confirmPassword)) {
                passwordType = "digit";
            } else {
                passwordType = "mix";
            }
            PreferenceKeys.putString2(PreferenceKeys.loginPasswordTypeKey, passwordType, PasswordActivity.this);
            FileUtil.clearCache(PasswordActivity.this);
            // Closing the screen ends both the direct path and the broadcast path once the update
            // succeeds.
            finish();
        }
    }

    private void clearFocusAll() {
        oldPasswordEdit.clearFocus();
        newPasswordEdit.clearFocus();
        confirmPasswordEdit.clearFocus();
    }

    private void clearInputs() {
        oldPasswordEdit.setText("");
        newPasswordEdit.setText("");
        confirmPasswordEdit.setText("");
    }

    /**
     * Both strings must be 4 to 16 characters inclusive, counted after trimming. For example,
     * "123" fails, a 16-character string passes and a 17-character string fails.
     */
    private boolean isLengthValid(String newPassword, String confirmPassword) {
        int lengthNew = newPassword.length();
        int lengthConfirm = confirmPassword.length();
        return lengthNew >= 4 && lengthNew <= 16 && lengthConfirm >= 4 && lengthConfirm <= 16;
    }

    private boolean containsInvalidChars(String newPassword, String confirmPassword) {
        // The star lets an empty string match, but empty values are already rejected by
        // isLengthValid, which runs first in validateInputs.
        Pattern p = Pattern.compile("^[0-9a-zA-Z]*$");
        // True when either string holds anything other than ASCII letters and digits. For example,
        // "abc!" returns true and "abc1" returns false.
        return !p.matcher(newPassword).matches() || !p.matcher(confirmPassword).matches();
    }

    /**
     * Checks run in a fixed order, and the first failure shows its own dialog, clears all three
     * fields and returns false. The order is: old password present, old password matching the
     * stored name, new values present, length (and characters in strong mode), then equality.
     */
    private boolean validateInputs(String oldPassword, String newPassword, String confirmPassword) {
        boolean isValid = false;

        if (StringUtil.isEmpty(oldPassword)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.change_main_password_old_password_alert);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
            clearInputs();
        } else {
            // Returns null or a different value when the old password does not correspond to
            // userCredentials.name; both cases are treated as a wrong old password.
            String hashedOld = new CryptoIdentifier().matchHashedName(oldPassword,
                    userCredentials.name);
            if (hashedOld == null || !hashedOld.equals(userCredentials.name)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.password_acitivity_password_error_oldpassword);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                clearInputs();
            } else if (StringUtil.isEmpty(newPassword) && StringUtil.isEmpty(confirmPassword)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.please_enter_the_new_password);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                clearInputs();
            } else {
                // In strong mode both length and the character set are checked. In numeric mode
                // only the length is checked here.
                if (strongPassword) {
                    if (!isLengthValid(newPassword, confirmPassword) ||
                            containsInvalidChars(newPassword, confirmPassword)) {
                        MessageDialog dialog = new MessageDialog(this);
                        dialog.setTitle(R.string.info);
                        dialog.setMessage(R.string.password_lenght_error_content2);
                        dialog.setSinglePositiveButton(R.string.ok, null);
                        dialog.show();
                        clearInputs();
                        return isValid;
                    }
                } else {
                    if (!isLengthValid(newPassword, confirmPassword)) {
                        MessageDialog dialog = new MessageDialog(this);
                        dialog.setTitle(R.string.info);
                        dialog.setMessage(R.string.password_lenght_error_content1);
                        dialog.setSinglePositiveButton(R.string.ok, null);
                        dialog.show();
                        clearInputs();
                        return isValid;
                    }
                }
                // Equality is checked last, so a mismatched pair that also has a bad length gets
                // the length message rather than this one.
                if (!newPassword.equals(confirmPassword)) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.warning);
                    dialog.setMessage(R.string.password_not_match);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                    clearInputs();
                } else {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    // Re-encrypts the stored login credential with the device key digest and saves it.
    private void sendPasswordToServer() {
        Base64AesCodec aesHelper = new Base64AesCodec();
        // Dereferenced at once with getBytes, so this stored value must be non-null when the super
        // password change succeeds.
        String salt = AccountStore.getProtectedPassword(PasswordActivity.this);
        // First layer: the login secret and the protected password's bytes go through
        // encryptToBase64, giving a Base64 string.
        String loginCommand = aesHelper.encryptToBase64(AppDataManager.peekInstance().loginSecret, salt.getBytes());
        // The device key is passed through the client's MD5 digest twice before it is combined
        // with the first layer's bytes.
        String encodeDeviceKey = clientInstance.MD5Digest(clientInstance.MD5Digest(AppDataManager.peekInstance().deviceKey));
        String encryptedCredential = aesHelper.encryptToBase64(encodeDeviceKey, loginCommand.getBytes());
        // The two-layer result is stored as the encrypted super password, and the cache is cleared
        // afterwards.
        AccountStore.saveEncryptedSuperPassword(PasswordActivity.this, encryptedCredential);
        FileUtil.clearCache(PasswordActivity.this);
    }

}
