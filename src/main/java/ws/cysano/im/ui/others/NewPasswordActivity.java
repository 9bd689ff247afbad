/*
 * Screen for adding a decoy password. It opens in alphanumeric mode and lets the checkbox switch
 * to digits-only input. On continue it validates the two entries, rejects a password that
 * CryptoIdentifier already resolves, and creates a new ProfileDetail with its key, default albums,
 * folders and chat settings. During that save the password is emailed to the bound address if
 * there is one. Afterwards a dialog offers either to close the screen or to log out and open
 * SignInActivity. Users without the premium purchase are sent to the premium guide and the screen
 * is finished.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.database3.AlbumDao;
import ws.cysano.im.database3.ChatPersonalSetDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.Album;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

// change decoy pin in this page
// support 2 modes:numeric & alphanumeric
public class NewPasswordActivity extends BaseActivity {
    private EditText passwordEdit, confirmEdit;// include password and confirmpassword
    private CMCheckBox strongCheckBox;// for button that change user's choose
    private Button continueButton, backButton;
    private String password, confirmPassword;
    private LoadingDialog loadingDialog = null;
    /**
     * Mirrors the "StrongPassword" setting and selects the input type and the validation rules;
     * true means letters and digits, false means digits only.
     */
    private boolean strongPassword = false;
    /**
     * The logged-in profile; its groupId is copied into the decoy profile's status field.
     */
    private ProfileDetail currentUser = null;
    private AppDataManager accountSettings = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// no title
        setContentView(R.layout.new_password);
        initViews();
        initData();

        // decoy password needs the premium version
        if (!PremiumFeatures.isPremiumPurchased()) {
            GuideManager.startPremiumGuide("B2", this);
            finish();
        }
    }

    private void initViews() {
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);

        confirmEdit = (EditText) findViewById(R.id.password_confirm_edit);
        confirmEdit.setTypeface(Typeface.SANS_SERIF);

        continueButton = (Button) findViewById(R.id.password_continue_btn);
        continueButton.setOnClickListener(clickListener);

        backButton = (Button) findViewById(R.id.password_back_btn);
        backButton.setOnClickListener(clickListener);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));

        strongCheckBox = (CMCheckBox) findViewById(R.id.new_password_strong_checkbox);
        strongCheckBox.setOnClickListener(clickListener);
    }

    private void initData() {
        accountSettings = AppDataManager.getInstance(this);
        currentUser = accountSettings.getCurrentAccount();
        // The stored value is read but then replaced: enableStrongPassword saves true, so the
        // screen always opens in alphanumeric mode.
        strongPassword = SettingDao.getBooleanSetting("StrongPassword", this);
        enableStrongPassword();

    }

    private void enableStrongPassword() {
        strongCheckBox.setChecked(true);
        passwordEdit.setHint(R.string.password_new_hint2);
        SettingDao.saveSetting("StrongPassword", true, NewPasswordActivity.this);
        strongPassword = true;

        // A text input type combined with the password transformation gives a masked text
        // keyboard; enableNumericPassword sets the digits-only counterpart.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Returns true when CryptoIdentifier.resolveString gives any non-null result for the
     * candidate; the continue handler then shows the invalid-password dialog instead of saving.
     */
    private boolean hasEncryptedPassword(String pwd) {
        CryptoIdentifier cryptIdentifier = new CryptoIdentifier();
        String result = cryptIdentifier.resolveString(pwd);
        return result != null;
    }

    private void showStrongPasswordWarning() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.error);
        dialog.setMessage(R.string.Key_5220_strong_password_warning);
        dialog.setSinglePositiveButton(R.string.yes, null);
        dialog.show();
    }

    private void enableNumericPassword() {
        strongCheckBox.setChecked(false);
        passwordEdit.setHint(R.string.password_new_hint);
        SettingDao.saveSetting("StrongPassword", false, NewPasswordActivity.this);
        strongPassword = false;

        passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private void showStrongPasswordWarningTwo() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5247_strong_password_warning_2_content);
        dialog.setSinglePositiveButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    private void showStrongPasswordWarningOne() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5249_strong_password_warning_title);
        dialog.setMessage(R.string.Key_5248_strong_password_warning_1_content);
        dialog.setSinglePositiveButton(R.string.activation_dialog_ok, null);
        dialog.show();
    }

    private void showDecoyPasswordWarning() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.Key_5223_new_decoy_password_warning_title);
        dialog.setMessage(R.string.Key_5224_new_decoy_password_warning_content);
        dialog.setNegativeButton(R.string.main_cancle, new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setPositiveButton(R.string.Key_5225_new_decoy_password_warning_button, new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                logoutAndGoToSignIn();
                finish();
            }
        });
        dialog.show();
    }

    private void showInvalidPassword() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.info);
        dialog.setMessage(R.string.Key_5250_Invalid_password);
        dialog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.password_back_btn:
                finish();
                break;
            case R.id.new_password_strong_checkbox:
                // Read on every toggle, because it decides whether leaving alphanumeric mode is
                // allowed.
                String pwType = PreferenceKeys.getString2(PreferenceKeys.loginPasswordTypeKey, NewPasswordActivity.this);
                // if flase to true
                if (!strongPassword) {
                    enableStrongPassword();
                    showStrongPasswordWarningOne();
                }
                // if strongPassword === true
                else {
                    // With a "mix" login password the screen stays in alphanumeric mode and only a
                    // warning appears; any other value, null included, switches to digits only.
                    if ("mix".equals(pwType)) {
                        showStrongPasswordWarning();
                    } else {
                        showStrongPasswordWarningTwo();
                        enableNumericPassword();
                    }
                }
                break;
            case R.id.password_continue_btn:

                // Repeated taps within the guard's window are ignored, so one press creates at
                // most one decoy profile.
                if (!DoubleClickGuard.isFastDoubleClick()) {
                    // Leading and trailing spaces are removed before any check, so " 1234 " is
                    // treated as "1234".
                    password = passwordEdit.getText().toString().trim();
                    confirmPassword = confirmEdit.getText().toString().trim();

                    if (validatePasswords(password, confirmPassword)) {
                        // Checks run in order, form rules first and then the resolve test, and
                        // nothing is written until both pass.
                        if (hasEncryptedPassword(password)) {
                            showInvalidPassword();
                        } else {
                            // The decoy warning dialog appears only when saveAccount reported
                            // success; a false result leaves the screen as it is.
                            if (saveDecoyPassword(password, confirmPassword)) {
                                showDecoyPasswordWarning();
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    // there are default values,when vaultstore is created will use then
    public void createDefaultAlbums(int userId) {
        Album album = new Album();
        album.albumName = "Default Album";
        album.albumType = 1;
        album.authorityId = userId;
        album.defaultFlag = 1;
        AlbumDao.insertAlbum(album, this);// insert default photo album to vaultstore

        Album vAlbum = new Album();
        vAlbum.albumName = "Default Video Album";
        vAlbum.albumType = 4;
        vAlbum.authorityId = userId;
        vAlbum.defaultFlag = 1;
        AlbumDao.insertAlbum(vAlbum, this);// insert default video album to vaultstore
    }

    /**
     * Builds the per-user document tree by plain concatenation, so docDir must end with a
     * separator: userId 7 gives docDir + "7/My Document" and docDir + "7/temp", and mkdirs also
     * creates the user folder.
     */
    public void createUserDirs(int userId) {
        String fileDir = StoragePaths.docDir + String.valueOf(userId);
        File defaultDocDir = new File(fileDir + "/My Document");
        if (!defaultDocDir.exists()) {
            defaultDocDir.mkdirs();
        }
        File tempDir = new File(fileDir + "/temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    /**
     * Same pattern under recordDir: the user folder is created first, then its temp child, and
     * folders that already exist are left as they are.
     */
    public void createCacheDirs(int userId) {
        String path = StoragePaths.recordDir + String.valueOf(userId);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        File tempDir = new File(path + "/temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    // description : save decoy password
    // get decoy password then crpt
    // return bool
    private boolean saveDecoyPassword(String password, String confirmPassword) {
        // Called before any write, so the mark is set even if saving the account later fails.
        SecretaryNotifier.markDecoyAdded(this);
        LocalKeyManager localkeymanager = new LocalKeyManager();
        // generateOrUpdate local crPassword
        byte[] saltcryptbytes = localkeymanager.encryptWithRandomSalt(password);
        // generate user's id
        String saltdoubleHash = new CryptoIdentifier().computeDoubleHash(password);
        // generateOrUpdate profileDetail
        ProfileDetail decoyId = new ProfileDetail();
        decoyId.sortOrder = 0;
        decoyId.displayName = "decoy";
        decoyId.status = 0;
        // The double hash of the password becomes the profile name and the salted encryption
        // result is kept in thumbnail.
        decoyId.name = saltdoubleHash;
        decoyId.thumbnail = saltcryptbytes;
        decoyId.displayName = "decoy";
        // status ends up holding the current user's groupId, replacing the 0 assigned above.
        decoyId.status = currentUser.groupId;
        // store password to db
        boolean result = AccountStore.saveAccount(decoyId, this);

        // The new profile is added to the in-memory list only if no profile with that groupId is
        // already there, so it is never listed twice.
        if (accountSettings.getProfileList().findById(decoyId.groupId) == null) {
            accountSettings.getProfileList().add(decoyId);
        }
        // all decoy password use the same key store
        localkeymanager.addUserKey(decoyId.groupId);
        // Albums, folders and chat defaults are all created for decoyId.groupId whatever
        // saveAccount returned; only that return value reaches the caller.
        createDefaultAlbums(decoyId.groupId);
        createUserDirs(decoyId.groupId);
        createCacheDirs(decoyId.groupId);
        // store user's chat setting to aes db
        ChatPersonalSetDao.insertDefaultSet(NewPasswordActivity.this, decoyId.groupId);
        // description : send decoy password and email to binded email
        sendEmail(password);
        return result;
    }

    // description : send decoy password to binded email
    private void sendEmail(String password) {
        // The password is formatted into the message string resource, so the email body carries it
        // as entered after trimming.
        String cmd_text = getString(R.string.new_password_sendemail_text, password);

        IClientInstance client = Jucore.getInstance().getClientInstance();
        // When no email is bound, nothing is sent and no error is shown.
        String email = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, NewPasswordActivity.this);

        if (!StringUtil.isEmpty(email)) {
            // Each send takes a fresh incremented cookie and tag from CmdCookieAndTag.
            client.SendEmail(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), email,
                    getString(R.string.setup_password_email_title), cmd_text, null, null, null);
        }
    }

    /**
     * Shows one dialog for the first rule broken and returns false; returns true only when length,
     * character set (alphanumeric mode only) and equality all pass. If only one field is empty the
     * length rule catches it, e.g. "" with "1234" fails as too short.
     */
    private boolean validatePasswords(String pwd, String confirm) {
        boolean result = false;
        // if pwd && confirmPassword both null
        if (StringUtil.isEmpty(pwd) && StringUtil.isEmpty(confirm)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.please_enter_the_new_password);
            dialog.setSinglePositiveButton(R.string.ok, null);
            dialog.show();
        } else {
            if (strongPassword) {
                // In alphanumeric mode "abc123"/"abc123" passes, "abc!"/"abc!" fails on the
                // pattern, and "ab1"/"ab1" fails on length.
                if (!isLengthValid(pwd, confirm) || containsNonAlphanumeric(pwd, confirm)) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.info);
                    dialog.setMessage(R.string.password_lenght_error_content2);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();

                    return result;
                }
            } else {
                // Digits mode checks length only; the character set is left to the numeric input
                // type.
                if (!isLengthValid(pwd, confirm)) {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setTitle(R.string.info);
                    dialog.setMessage(R.string.password_lenght_error_content1);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();

                    return result;
                }
            }
            // password and confirmation must match
            if (!pwd.equals(confirm)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.warning);
                dialog.setMessage(R.string.password_not_match);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
            } else {
                result = true;
            }
        }

        return result;
    }

    private boolean containsNonAlphanumeric(String pwd, String confirm) {
        // The * quantifier also accepts an empty string; emptiness is left to isLengthValid.
        String regEx = "^[0-9a-zA-Z]*$";
        Pattern p = Pattern.compile(regEx);
        Matcher matcherPwd = p.matcher(pwd);
        Matcher matcherConfirm = p.matcher(confirm);
        return (!matcherPwd.matches() || !matcherConfirm.matches());
    }

    private boolean isLengthValid(String pwd, String confirm) {
        int pwd_length = pwd.length();
        int confirm_length = confirm.length();
        // Both strings must be 4 to 16 characters inclusive: lengths 4 and 16 pass, 3 and 17 fail.
        return !(pwd_length < 4 || pwd_length > 16 || confirm_length < 4 || confirm_length > 16);
    }

    private void logoutAndGoToSignIn() {

        Logger.log("appStatus", "logout");
        if (GenericService.notificationManager != null) {// clear last notification
            GenericService.notificationManager.cancelAll();
        }
        // Uses getCurrentUserId before currentUserId is reset to 0 at the end of this method.
        PrivateDocUtils.formatSize(accountSettings.getCurrentUserId());// calculate current user's file size
        // The noop is sent while still connected, before Disconnect.
        new NoOpHelper().noOp();// when will logout,this helper is for send noop
        Jucore jucore = Jucore.getInstance();
        Crashlytics.log("NewPasswordActivity Disconnect");
        jucore.getClientInstance().Disconnect();// disconnect with server,this function will stop clientInstance
        // Resets the connection and session flags so the rest of the app treats the user as logged
        // out.
        accountSettings.connectState = 0;
        accountSettings.isLoggedIn = false;
        accountSettings.connected = false;
        accountSettings.dataInitialized = false;// when the data is initialized,set this flag = false
        accountSettings.sessionReady = false;
        accountSettings.clearAllData(false);// clear user's data,but not include sharePreference data
        PreferenceKeys.putInt2("currentUserId", 0, NewPasswordActivity.this);// clear currentUserId

        // All tracked activities are closed before sign-in starts, so nothing remains behind it;
        // the dialog handler also calls finish on this activity after this returns.
        ActivityStack.getInstance().finishAll();

        // start signInActivity
        Intent intent = new Intent(NewPasswordActivity.this, SignInActivity.class);
        startActivity(intent);

    }
}
