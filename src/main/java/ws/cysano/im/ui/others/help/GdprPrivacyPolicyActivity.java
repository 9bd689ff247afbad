/*
 * Presents the GDPR privacy screen and gates account deactivation behind a password check. Tapping
 * the collect-info checkbox or the deactivate row leads through confirmation dialogs to
 * onDeactivateConfirmed. It asks for the master password when the hasSuperPassword setting is
 * true, and for the login password otherwise. A master password is checked either locally, with a
 * five-strike lockout kept in settings, or sent for remote verification. The remote answer is read
 * by verifyReceiver, which is registered only between onResume and onPause. Fields such as
 * awaitingVerify, leftTimes and leftHours carry state between the dialog code and that receiver,
 * and a passing check can open DestroyAccountActivity.
 */
package ws.cysano.im.ui.others.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.local_crypto.CryptoIdentifier;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.ui.chat.date.NetworkChecker;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.my_account.DestroyAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordActivity;
import ws.cysano.im.ui.my_account.helper.DialogShowState;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * GdprPrivacyPolicyActivity GDPR隐私政策.
 */
public class GdprPrivacyPolicyActivity extends BaseActivity implements OnClickListener {
    /**
     * Passed to MasterPasswordDialogs.showLoginWarning as this screen's tag.
     */
    public static String TAG = "GdprPrivacyPolicyActivity";
    CMCheckBox collectInfoCheckBox;
    RelativeLayout deactivateLayout;
    AppDataManager appDataManager;
    /**
     * Status of the current account from checkSuperPasswordStatus, computed once in initViews;
     * only the value 0 lets a passed check go straight to DestroyAccountActivity.
     */
    int superPasswordStatus;
    private ArrayList<AlbumData> albumList;
    private int albumCount;
    /**
     * Set to "super" or "local" to record which kind of check last ran.
     */
    private String verifyType;
    /**
     * Remaining attempts taken from the verify broadcast's extra_left_time; read by warning
     * dialogs 7 and 8.
     */
    private int leftTimes;
    private String password;
    /**
     * Retry wait rounded up from the broadcast's extra_left_hour; filled into warning dialog 9.
     */
    private int leftHours;
    /**
     * Read from the bindedEmailKey setting. When it is empty and the master password is enabled,
     * verification runs locally; otherwise its MD5 digest goes into the remote request.
     */
    private String storedHash;
    /**
     * Cached once for showLoginWarning, while onDeactivateConfirmed reads the same setting afresh
     * on each use.
     */
    private boolean hasSuperPassword;
    private Jucore jucore;
    private IClientInstance clientInstance;
    /**
     * Starts true and is only ever cleared in loadAccountData, never set back, so once private
     * data has been found the longer deactivation message stays for the rest of this activity's
     * life.
     */
    private boolean noPrivateData = true;
    private TextView collectInfoTextView;
    private LoadingDialog progressDialog = null;
    /**
     * Set just before a remote master-password check and cleared on success, so the receiver can
     * tell this screen's deactivation answer from a success it did not ask for.
     */
    private boolean awaitingVerify = false;
    /**
     * These are final ints with constant initialisers, so Java treats them as constants and they
     * can be case labels in showPasswordDialog next to types 0 and 1; each must differ from the
     * other labels or the switch will not compile.
     */
    private final int warningOneCode = 7;
    private final int warningTwoCode = 8;
    private final int warningThreeCode = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_privacy_policy);
        initViews();
    }

    private void initViews() {
        // These lookups run only in onCreate, so superPasswordStatus, storedHash and
        // hasSuperPassword are not refreshed when the user returns from another screen to this
        // one.
        appDataManager = AppDataManager.peekInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        superPasswordStatus = appDataManager.checkSuperPasswordStatus(appDataManager.getCurrentAccount(), GdprPrivacyPolicyActivity.this);
        storedHash = SettingDao.getSetting(PreferenceKeys.bindedEmailKey, this);
        progressDialog = new LoadingDialog(this);
        hasSuperPassword = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this);
        collectInfoCheckBox = (CMCheckBox) findViewById(R.id.gdpr_pp_collect_info_checkbox);
        deactivateLayout = (RelativeLayout) findViewById(R.id.gdpr_pp_deactivate_relativelayout);
        collectInfoCheckBox.setOnClickListener(this);
        // The checkbox is checked on every creation; no stored choice is read to set it.
        collectInfoCheckBox.setChecked(true);
        deactivateLayout.setOnClickListener(this);
        initPrivacyText();
    }

    /**
     * Builds the tip text, a space, the policy title and a full stop, with only the policy title
     * clickable.
     */
    private void initPrivacyText() {
        collectInfoTextView = (TextView) findViewById(R.id.gdpr_pp_collect_info_textview);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.gdpr_info_collect_tip));
        spannableStringBuilder.append(" ");
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.gdpr_dialog_privacy_policy));
        int length = spannableString.length();
        // The span covers the whole policy string, from 0 to its length, and opens WebViewActivity
        // with the extra type set to "3".
        spannableString.setSpan(new ClickableLinkSpan(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type","3");
                intent.setClass(GdprPrivacyPolicyActivity.this, WebViewActivity.class);
                startActivity(intent);
            }
        }), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(spannableString);
        spannableStringBuilder.append(".");
        collectInfoTextView.setText(spannableStringBuilder);
        // Without LinkMovementMethod the TextView does not pass taps to a ClickableSpan, so the
        // link would do nothing.
        collectInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Wraps an ordinary View click listener in a ClickableSpan, so the link action can be written
     * as a plain OnClickListener.
     */
    class ClickableLinkSpan extends ClickableSpan implements OnClickListener {
        private final OnClickListener listener;

        public ClickableLinkSpan(OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onClick(v);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so each resume adds the receiver
        // once; broadcasts sent while the activity is paused are not received.
        registerVerifyReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The Jucore instance callback is also dropped on every pause.
        jucore.unRegistInstCallback();
        unregisterReceiver(verifyReceiver);
    }

    private void registerVerifyReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        filter.addAction(BroadcastActions.actionBeDeactivated);
        // From Android 13 a receiver registered at runtime must declare whether it is exported;
        // older versions instead limit senders to holders of the given permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(verifyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(verifyReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Rapid repeated taps are dropped before dispatch, so a double tap cannot stack two
        // dialogs.
        if (DoubleClickGuard.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.gdpr_pp_collect_info_checkbox:
                showCloseCollectInfoDialog();
                break;
            case R.id.gdpr_pp_deactivate_relativelayout:
                showDeactivateDialog();
                break;
        }
    }

    /**
     * Confirming the opt-out changes no setting here; OK leads into the same deactivation dialog
     * as the deactivate row.
     */
    private void showCloseCollectInfoDialog() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitleText(getString(R.string.gdpr_close_collect_info_dialog_title));
        messageDialog.setMessage(getString(R.string.gdpr_close_collect_info_content));
        messageDialog.setPositiveButton(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeactivateDialog();
            }
        });
        messageDialog.setNegativeButton(R.string.cancel, null);
        messageDialog.show();
    }

    private void showDeactivateDialog() {
        // Queries the account data on each tap so the message choice reflects what exists at that
        // moment.
        loadAccountData();
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitleText(getString(R.string.gdpr_deactivate_dialog_title));
        // The two branches differ only in message text; OK in either calls onDeactivateConfirmed
        // and Cancel just closes the dialog.
        if (noPrivateData) {
            messageDialog.setMessage(getString(R.string.gdpr_deactivate_dialog_content_no_number));
            messageDialog.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeactivateConfirmed();
                }
            });
            messageDialog.setNegativeButton(R.string.cancel, null);
            messageDialog.show();
        } else {
            messageDialog.setMessage(getString(R.string.gdpr_deactivate_dialog_content));
            messageDialog.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeactivateConfirmed();
                }
            });
            messageDialog.setNegativeButton(R.string.cancel, null);
            messageDialog.show();
        }
    }

    private void onDeactivateConfirmed() {
        // Reads the setting rather than the cached hasSuperPassword field: true opens the
        // master-password prompt (type 0), false the login-password prompt (type 1).
        if (SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey, this)) {
            showPasswordDialog(0);
        } else {
            showPasswordDialog(1);
        }
    }

    /**
     * Single entry point for the prompts and warnings: 0 master-password input, 1 login-password
     * input, 7 and 8 remaining-attempt warnings, 9 lock-time warning. It returns at once while the
     * activity is finishing, so no dialog opens on a closing window.
     */
    protected void showPasswordDialog(int type) {
        if (isFinishing()) {
            return;
        }
        switch (type) {
            case 0:
                // 有主密码 验证
                final MessageDialog dialog = new MessageDialog(this);
                // The rewrite_ resource variants are used whenever
                // SuperPassword.isSuperPasswordActive() is true; warnings 7 and 8 follow the same
                // rule.
                if (SuperPassword.isSuperPasswordActive()) {
                    dialog.setMessageSpanned(Html.fromHtml(getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    dialog.setUnderlinedMessage(getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    dialog.setMessageSpanned(Html.fromHtml(getString(R.string.Key_5107_master_password_login_box_title)));
                    dialog.setUnderlinedMessage(getString(R.string.Key_5216_forget_master_password));
                }
                final EditText password = dialog.showPasswordEditText();
                // The underlined forgot-password text lives in messageLayout; tapping it opens the
                // reset flow with from set to resetpwd and closes this prompt.
                dialog.messageLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                        i.putExtra("from", "resetpwd");
                        startActivity(i);
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so the prompt closes only through its buttons or the reset link.
                dialog.setCancelable(false);
                dialog.setPositiveButton(R.string.yes, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pwd = password.getText().toString();
                        // An empty entry sends nothing, and with no network the handler returns
                        // early, leaving the prompt open for another try.
                        if (!StringUtil.isEmpty(pwd)) {
                            if (!NetworkChecker.checkNetwork(GdprPrivacyPolicyActivity.this)) {
                                return;
                            }
                            verifyType = "super";
                            GdprPrivacyPolicyActivity.this.password = pwd;
                            // The flag, the stored password and the spinner are set before the
                            // check starts; the spinner is later dismissed by checkLocalPassword
                            // or by verifyReceiver.
                            awaitingVerify = true;
                            progressDialog.show();
                            verifySuperPassword(pwd);
                            DialogShowState.forceDismissDialog(dialog);
                        } else {
                            DialogShowState.markDialogHidden(dialog);
                        }
                    }
                });
                dialog.setNegativeButton(R.string.no, new OnClickListener() { //取消
                    @Override
                    public void onClick(View v) {
                        DialogShowState.forceDismissDialog(dialog);

                    }
                });
                dialog.show();
                break;
            case 1:
                // 无主密码 验证
                final MessageDialog dialogLocal = new MessageDialog(this);
                dialogLocal.setTitle(R.string.Key_5173_login_password_box_title);
                final EditText passwordEdit = dialogLocal.showPasswordEditText();
                // Keeps Yes enabled only while the trimmed text is non-empty; for example "  "
                // trims to "" and disables it.
                passwordEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String password = s.toString().trim();
                        if (password.length() > 0) {
                            dialogLocal.setPositiveEnabled(true);
                        } else {
                            dialogLocal.setPositiveEnabled(false);
                        }
                    }
                });
                dialogLocal.setCancelable(false);
                // Starts disabled because the field starts empty and the watcher only runs after
                // an edit.
                dialogLocal.setPositiveEnabled(false);
                dialogLocal.setPositiveButton(R.string.yes,
                        new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                String password = passwordEdit.getText()
                                        .toString();
                                // The untrimmed text is checked, even though the watcher trims
                                // when enabling the button.
                                if (checkLoginPassword(password)) {
                                    dialogLocal.dismiss();
                                    // Status 0 goes straight to DestroyAccountActivity; any other
                                    // status calls showPasswordDialog with type 3.
                                    if (superPasswordStatus == 0) {
                                        Intent i = new Intent();
                                        i.setClass(GdprPrivacyPolicyActivity.this,
                                                DestroyAccountActivity.class);
                                        startActivity(i);
                                    } else {
                                        showPasswordDialog(3);
                                    }
                                } else {
                                    // 如果密码错误，则显示一个dialog
                                    MessageDialog dialog = new MessageDialog(GdprPrivacyPolicyActivity.this);
                                    dialog.setTitle(R.string.info);
                                    dialog.setMessage(GdprPrivacyPolicyActivity.this
                                            .getString(R.string.Key_5174_login_password_box_warning));
                                    // A wrong login password keeps the entry and marks verifyType
                                    // "local"; this path does not touch the deactivewrongLoginTime
                                    // counter.
                                    GdprPrivacyPolicyActivity.this.password = password;
                                    verifyType = "local";
                                    dialog.setSinglePositiveButton(R.string.more_activity_rate_ok, null);
                                    dialog.show();
                                }
                            }
                        });
                dialogLocal.setNegativeButton(R.string.no, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogLocal.dismiss();
                    }
                });
                dialogLocal.show();
                break;
            // Shown when the broadcast reports 3 or more attempts left, with leftTimes filled into
            // the message.
            case warningOneCode:
                final MessageDialog warningOne = new MessageDialog(this);
                if (SuperPassword.isSuperPasswordActive()) {
                    warningOne.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    warningOne.setMessage(getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, leftTimes + ""));
                } else {
                    warningOne.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    warningOne.setMessage(getString(R.string.Key_5102_master_password_login_box_warning_1_content, leftTimes + ""));
                }
                warningOne.setSinglePositiveButton(R.string.ok, null);
                warningOne.show();
                break;
            // Shown for 1 or 2 attempts left; the positive button opens the reset flow, and its
            // label follows the rewrite_ rule.
            case warningTwoCode:
                final MessageDialog warningTwo = new MessageDialog(this);
                int warningTwoResId = R.string.Key_5104_master_password_login_box_warning_2_link;
                if (SuperPassword.isSuperPasswordActive()) {
                    warningTwo.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    warningTwo.setMessage(getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, leftTimes + ""));
                    warningTwoResId = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                } else {
                    warningTwo.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    warningTwo.setMessage(getString(R.string.Key_5103_master_password_login_box_warning_2_content, leftTimes + ""));
                }
                warningTwo.setPositiveButton(warningTwoResId, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                        i.putExtra("from", "resetpwd");
                        startActivity(i);
                    }
                });
                warningTwo.setNegativeButton(R.string.cancel, null);
                warningTwo.show();
                break;
            // The title and message come from the plain resources regardless of
            // isSuperPasswordActive; only the button label switches to the rewrite_ variant.
            case warningThreeCode:
                final MessageDialog warningThree = new MessageDialog(this);
                warningThree.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                warningThree.setMessage(getString(R.string.Key_5106_master_password_login_box_warning_3_content, leftHours + ""));
                int res = R.string.Key_5104_master_password_login_box_warning_2_link;
                if (SuperPassword.isSuperPasswordActive()) {
                    res = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                }
                warningThree.setPositiveButton(res, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(GdprPrivacyPolicyActivity.this, ReSetSuperPasswordFirstActivity.class);
                        i.putExtra("from", "resetpwd");
                        startActivity(i);
                    }
                });
                warningThree.setNegativeButton(R.string.cancel, null);
                warningThree.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles only the VERIFY.SUPER_PASSWORD action: it dismisses the spinner first, then branches
     * on errCode, which defaults to -1 and falls to the empty default case.
     */
    private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                    case 0:
                        // A success while awaitingVerify answers this screen's deactivation check;
                        // a success without it opens SetSuperPasswordActivity in modifypwd mode.
                        if (awaitingVerify) {
                            awaitingVerify = false;
                            if (superPasswordStatus == 0) {
                                Intent i = new Intent();
                                i.setClass(GdprPrivacyPolicyActivity.this, DestroyAccountActivity.class);
                                startActivity(i);
                            }
                        } else {
                            Intent i = new Intent(GdprPrivacyPolicyActivity.this, SetSuperPasswordActivity.class);
                            i.putExtra("from", "modifypwd");
                            startActivity(i);
                        }
                        break;
                    case 80853:
                        leftTimes = intent.getIntExtra("extra_left_time", -1);
                        // Thresholds: 3 or more gives warning 7, 1 or 2 gives warning 8, and 0 or
                        // a missing extra (-1) shows no dialog.
                        if (leftTimes >= 3) {
                            showPasswordDialog(warningOneCode);
                        } else if (leftTimes >= 1) {
                            showPasswordDialog(warningTwoCode);
                        }
                        verifyType = "super";
                        break;
                    case 80866:
                        // The extra is divided by 3600 and rounded up, so 5400 becomes 1.5 and is
                        // shown as 2, and 3600 stays 1; a missing extra gives -1/3600, which ceil
                        // turns into 0.
                        double time = (double) intent.getIntExtra("extra_left_hour", -1) / (60.0f * 60f);
                        leftHours = (int) Math.ceil(time);
                        showPasswordDialog(warningThreeCode);
                        verifyType = "super";
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Only albums with authority "1" or "4", files ending in ".manifest" in the user's document
     * folder, and an active private number decide noPrivateData; each is looked up for the current
     * user id.
     */
    private void loadAccountData() {
        int uid = appDataManager.getCurrentUserId();
        appDataManager.getMessageList().size();
        HiddenContactDao2.hasContactWithAuthority(GdprPrivacyPolicyActivity.this, uid);
        // 相册
        albumList = AlbumDataDao.queryAlbumsByAuthority(uid + "", "1", GdprPrivacyPolicyActivity.this);
        // Both queries are merged into one list so albumCount is their combined size; the first
        // result must be a mutable list for addAll to succeed.
        albumList.addAll(AlbumDataDao.queryAlbumsByAuthority(uid + "", "4", GdprPrivacyPolicyActivity.this));
        albumCount = albumList.size();

        // 已加密的文档列表
        File sdpath = new File(StoragePaths.docDir + String.valueOf(uid));
        // The folder is docDir followed directly by the uid, so uid 42 gives docDir + "42".
        int record = FileUtil.countFilesWithSuffix(sdpath, ".manifest");

        // 已加密的密码列表
        PasswordTableOperation.queryPasswordCount(String.valueOf(uid), GdprPrivacyPolicyActivity.this);

        boolean isCallFwIn = PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(uid));
        // Any one source holding data is enough to select the longer deactivation message.
        if (albumCount > 0 || record > 0 || isCallFwIn) {
            noPrivateData = false;
        }
    }

    /**
     * Runs locally when the master password is enabled and storedHash is empty; in every other
     * case the check goes to the client instance.
     */
    protected void verifySuperPassword(String password) {
        if (SuperPassword.isSuperPasswordEnabled()
                && StringUtil.isEmpty(storedHash)) {
            if (!StringUtil.isEmpty(password)) {
                // More than 4 stored failures, that is the fifth, means the lock is active;
                // onWrongPassword writes both the counter and the lock time.
                if (SettingDao.getIntSetting("deactivewrongLoginTime", GdprPrivacyPolicyActivity.this) > 4) {
                    long currentTime = System.currentTimeMillis();
                    long lockTime = SettingDao.getLongSetting(PreferenceKeys.lockTimeKey, GdprPrivacyPolicyActivity.this);
                    // Elapsed milliseconds are converted to hours: 90 minutes after the lock gives
                    // 1.5 and unlocks, while exactly 60 minutes gives 1.0 and still shows the
                    // warning.
                    double unLockHours = (currentTime - lockTime) * 1.0 / (3600 * 1000);
                    if (unLockHours > 1) { // 距锁住时间>1小时将可以再次验证
                        // Unlocking resets the counter to 0 before the check, so five fresh tries
                        // follow.
                        SettingDao.saveSetting("deactivewrongLoginTime", 0, GdprPrivacyPolicyActivity.this);
                        checkLocalPassword(password);
                    } else {// 提示还有多少时间可以再次登录
                        MasterPasswordDialogs.showLoginWarning(GdprPrivacyPolicyActivity.this, hasSuperPassword, TAG);
                    }
                } else {
                    checkLocalPassword(password);
                }
            }
        } else {
            // MD5加密password
            String personalPhoneNumber = clientInstance.MD5Digest(storedHash);
            // storedHash is digested once, and the password twice for appDataManager.passwordHash
            // and three times for VeryfyEmailAccount. No result is returned here; the spinner
            // stays up until verifyReceiver handles a VERIFY.SUPER_PASSWORD broadcast.
            String passwordTmp = clientInstance.MD5Digest(clientInstance.MD5Digest(password));
            String hashPassword = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(password)));
            appDataManager.passwordHash = passwordTmp;
            appDataManager.plainPassword = password;
            clientInstance.VeryfyEmailAccount(0, 10, personalPhoneNumber, hashPassword, 0);
        }
    }

    /***
     * 本地验证密码.
     */
    private void checkLocalPassword(String password) {
        // Both lookups must succeed: resolveEntity gives the profile the password resolves to, and
        // matchHashedName gives the hashed name to compare with the current account's name.
        ProfileDetail enteredProfile = new CryptoIdentifier().resolveEntity(password);
        ProfileDetail profileDetail = appDataManager.getCurrentAccount();
        String profileHashName = new CryptoIdentifier().matchHashedName(password, profileDetail.name);
        if (enteredProfile != null && profileHashName != null) {
            // Uses the status of the entered profile, not the account: 0 leads to
            // DestroyAccountActivity and other values to type 3, both only when the hashed name
            // equals the current name.
            int passwordStatus = appDataManager.checkSuperPasswordStatus(
                    enteredProfile, GdprPrivacyPolicyActivity.this);
            if (passwordStatus == 0) {//超级密码
                if (profileHashName.equals(profileDetail.name)) {
                    // Clearing the counter on success stops earlier failures from counting toward
                    // a later lock.
                    SettingDao.saveSetting("deactivewrongLoginTime", 0, GdprPrivacyPolicyActivity.this);
                    Intent intent = new Intent();
                    intent.setClass(this, DestroyAccountActivity.class);
                    startActivity(intent);
                } else {
                    onWrongPassword(password);
                }
            } else {//非超级密码登录
                if (profileHashName.equals(profileDetail.name)) {
                    SettingDao.saveSetting("deactivewrongLoginTime", 0, GdprPrivacyPolicyActivity.this);
                    showPasswordDialog(3);
                } else {
                    onWrongPassword(password);
                }
            }
        } else {
            onWrongPassword(password);
        }
        // Runs after every branch, so the spinner started by the master-password prompt is cleared
        // whatever the outcome.
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Counts one failure. After the first failure wrongTimes is 1 and the dialog reports 4 tries
     * left; the fifth failure makes it 5, stores the lock time and shows the lock warning.
     */
    private void onWrongPassword(String password) {
        // 密码错误的处理
        int wrongTimes = SettingDao.getIntSetting("deactivewrongLoginTime", GdprPrivacyPolicyActivity.this);
        wrongTimes = wrongTimes + 1;
        SettingDao.saveSetting("deactivewrongLoginTime", wrongTimes, GdprPrivacyPolicyActivity.this);
        // 显示验证错误信息
        if (wrongTimes <= 4) {
            MessageDialog dialog = new MessageDialog(GdprPrivacyPolicyActivity.this);
            dialog.setTitle(R.string.Key_5207_login_page_warning_1_title);
            dialog.setMessage(getString(R.string.Key_5208_login_page_warning_1_content, (5 - wrongTimes) + ""));
            dialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();
        } else if (wrongTimes > 4) {
            long time = System.currentTimeMillis();
            SettingDao.saveSetting(PreferenceKeys.lockTimeKey, time, GdprPrivacyPolicyActivity.this);
            MasterPasswordDialogs.showLoginWarning(GdprPrivacyPolicyActivity.this, hasSuperPassword, TAG);
        }
        // Every wrong attempt leaves verifyType set to "super", whichever check ran.
        verifyType = "super";
    }

    /**
     * Returns true exactly when matchHashedName gives a non-null result; unlike
     * checkLocalPassword, it does not compare that result with the account name.
     */
    public boolean checkLoginPassword(String password) {
        // Fetches the singleton again into a local variable that shadows the field of the same
        // name.
        AppDataManager appDataManager = AppDataManager.peekInstance();
        ProfileDetail profileDetail = appDataManager.getCurrentAccount();
        String hashedName = new CryptoIdentifier().matchHashedName(password,
                profileDetail.name);
        if (hashedName == null) {
            return false;
        } else {
            return true;
        }
    }
}
