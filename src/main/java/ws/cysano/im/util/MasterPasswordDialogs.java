/*
 * Builds the login, master password, private number and upgrade alerts on a given activity, wiring
 * their buttons and showing each dialog at once. A button either closes its dialog, opens another
 * screen, or, in the password-entry dialog, digests the typed password and passes it to the client
 * instance for verification. Flows whose outcome the activity needs use startActivityForResult
 * with request code 0 (ForgotMainPasswordActivity), 1 (SetSuperPasswordAlertActivity) or 2
 * (ReSetSuperPasswordFirstActivity with "from" set to "resetpwd"). The rewrite_ string variants
 * are chosen whenever SuperPassword.isSuperPasswordActive() is true. No state is kept between
 * calls.
 */
package ws.cysano.im.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.others.ThreeButtonDialog;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.privatenumber.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.privatecall.R;

public class MasterPasswordDialogs {


    /**
     * 主密码登录时的错误提示框
     *
     * @param activity
     * @param showForgetPwd 是否显示"忘记主密码"的选项
     * @param from          requesting page flag, 当前请求页面标志
     */
    public static void showLoginWarning(final Activity activity, boolean showForgetPwd,
                                        String from) {
        // The title and text are fixed, with "60" passed as the text's format argument. Only the
        // buttons depend on showForgetPwd.
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
        dialog.setMessage(activity.getString(R.string.Key_5212_login_page_warning_3_content, "60"));

        if (showForgetPwd) {
            dialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.setPositiveButton(
                    R.string.Key_5210_login_page_warning_2_link,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This link checks isSuperPasswordEnabled rather than
                            // isSuperPasswordActive. When it is enabled, the reset screen opens
                            // without a result. Otherwise ForgotMainPasswordActivity opens with
                            // request code 0 and carries the caller's from flag.
                            if (SuperPassword.isSuperPasswordEnabled()) {
                                Intent intent = new Intent(activity,
                                        ReSetSuperPasswordFirstActivity.class);
                                activity.startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity,
                                        ForgotMainPasswordActivity.class);
                                intent.putExtra("from", from);
                                activity.startActivityForResult(intent, 0);
                            }
                        }
                    });
        } else {
            // Without the forgot option there is a single button, and it only closes the dialog.
            dialog.setSinglePositiveButton(R.string.more_activity_rate_ok, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * 登录失败提示框
     */
    public static void showLoginError(int errorType, final Activity activity, Bundle mBundle) {

        // No dialog is built for a missing or finishing activity. Unknown error codes fall to
        // default and show nothing. mBundle is read only by codes 7, 8 and 9.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        switch (errorType) {
            case 0:// show network error dialog
            {
                // Code 0 is the network failure notice, with one OK button and no listener of its
                // own.
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error);
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;
            }

            // Codes 4, 5 and 16 share the password-entry dialog, and 4 has no break, so it runs on
            // into that dialog.
            case 4: // super password
                // this dialog is created but never shown
                new MessageDialog(activity);
            case 5:
            case 16:
            {
                final MessageDialog dialog = new MessageDialog(activity);

                // The message and the underlined forgot line follow isSuperPasswordActive. A tap
                // on that line is handled by the messageLayout listener below.
                if (SuperPassword.isSuperPasswordActive()) {
                    dialog.setMessageSpanned(Html.fromHtml(activity.getString(R.string.rewrite_Key_5107_master_password_login_box_title)));
                    dialog.setUnderlinedMessage(activity.getString(R.string.rewrite_Key_5216_forget_master_password));
                } else {
                    dialog.setMessageSpanned(Html.fromHtml(activity.getString(R.string.Key_5107_master_password_login_box_title)));
                    dialog.setUnderlinedMessage(activity.getString(R.string.Key_5216_forget_master_password));
                }

                // The returned field is the one the OK handler reads the password from.
                final EditText passwordEdit = dialog.showPasswordEditText();

                // Tapping the message area starts the reset screen with request code 2 and closes
                // this dialog.
                dialog.messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,
                                ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        activity.startActivityForResult(intent, 2);
                        dialog.dismiss();
                    }
                });
                // The dialog is not cancelable, so it closes only through its buttons or the
                // message link.
                dialog.setCancelable(false);

                dialog.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String pwd = passwordEdit.getText().toString();

                        // An empty entry does nothing, and this handler never dismisses the dialog
                        // in either case.
                        if (!StringUtil.isEmpty(pwd)) {
                            // The bound email from settings goes through MD5Digest once and the
                            // password goes through it three times in a row. The last password
                            // digest is kept in AppDataManager.kexinData, and both digests are
                            // passed to VeryfyEmailAccount. The reply is not read here.
                            String email = SettingDao.getSetting(
                                    PreferenceKeys.bindedEmailKey, activity);
                            IClientInstance clientInstance = Jucore.getInstance()
                                    .getClientInstance();
                            email = clientInstance.MD5Digest(email);
                            String tmp = clientInstance.MD5Digest(pwd);
                            tmp = clientInstance.MD5Digest(tmp);
                            String zta = clientInstance.MD5Digest(tmp);
                            AppDataManager appDataManager = AppDataManager
                                    .peekInstance();
                            appDataManager.kexinData = zta;

                            clientInstance.VeryfyEmailAccount(0, 10, email,
                                    zta, 0);
                        }
                    }

                });

                // Cancel only closes the dialog, so kexinData keeps whatever it held before.
                dialog.setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            }
            case 6: {
                // For code 6, Continue opens SetSuperPasswordAlertActivity with request code 1.
                // Cancel has no listener of its own.
                MessageDialog alertDialog = new MessageDialog(activity);
                alertDialog.setTitle(R.string.attention);
                alertDialog.setMessage(R.string.Key_5265_choose_password);
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.setup_continue, new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(activity,
                                SetSuperPasswordAlertActivity.class);
                        activity.startActivityForResult(intent, 1);
                    }

                });
                alertDialog.show();
                break;
            }
            case 7: {
                // The count from the bundle fills the warning text. Bundle.getInt gives 0 when the
                // key is absent.
                int failTimes = mBundle.getInt("superpasswordTryLoginleftTimes");
                MessageDialog failTimesDialog = new MessageDialog(activity);
                if (SuperPassword.isSuperPasswordActive()) {
                    failTimesDialog
                            .setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    failTimesDialog
                            .setMessage(
                                    activity.getString(
                                            R.string.rewrite_Key_5102_master_password_login_box_warning_1_content,
                                            failTimes));
                } else {
                    failTimesDialog
                            .setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    failTimesDialog
                            .setMessage(
                                    activity.getString(
                                            R.string.Key_5102_master_password_login_box_warning_1_content,
                                            failTimes));
                }
                failTimesDialog.setSinglePositiveButton(R.string.ok, null);
                failTimesDialog.show();
                break;
            }
            case 8: {
                // Uses the same count and the same variant choice as code 7, but adds a link that
                // starts the reset screen with request code 2. resId keeps the link label in step
                // with the chosen text variant.
                int failTimes1 = mBundle.getInt("superpasswordTryLoginleftTimes");
                final MessageDialog failTimesDialog1 = new MessageDialog(activity);

                int resId;

                if (SuperPassword.isSuperPasswordActive()) {
                    failTimesDialog1
                            .setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    failTimesDialog1
                            .setMessage(
                                    activity.getString(
                                            R.string.rewrite_Key_5103_master_password_login_box_warning_2_content,
                                            failTimes1));
                    resId = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                } else {
                    failTimesDialog1
                            .setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    failTimesDialog1
                            .setMessage(
                                    activity.getString(
                                            R.string.Key_5103_master_password_login_box_warning_2_content,
                                            failTimes1));
                    resId = R.string.Key_5104_master_password_login_box_warning_2_link;
                }

                failTimesDialog1.setPositiveButton(resId,
                        new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        ReSetSuperPasswordFirstActivity.class);
                                intent.putExtra("from", "resetpwd");
                                activity.startActivityForResult(intent, 2);
                            }
                        });
                failTimesDialog1.setNegativeButton(R.string.cancel, null);
                failTimesDialog1.show();
                break;
            }
            case 9: {
                // The hour count is passed as a string. The title and text are always the plain
                // variants, and only the link label follows isSuperPasswordActive.
                int leftSuperpasswordLoginHours = mBundle.getInt("leftSuperpasswordLoginHours");
                final MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog
                        .setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                messageDialog.setMessage(activity.getString(
                        R.string.Key_5106_master_password_login_box_warning_3_content, ""
                                + leftSuperpasswordLoginHours));

                // The label starts as the plain variant and is swapped when the super password is
                // active.
                int resId = R.string.Key_5104_master_password_login_box_warning_2_link;

                if (SuperPassword.isSuperPasswordActive()) {
                    resId = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                }

                messageDialog.setPositiveButton(resId,

                        new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        ReSetSuperPasswordFirstActivity.class);
                                intent.putExtra("from", "resetpwd");
                                activity.startActivityForResult(intent, 2);
                            }
                        });
                messageDialog.setNegativeButton(R.string.cancel, null);
                messageDialog.show();
                break;
            }
            // Code 10 is a plain email error notice with one OK button.
            case 10: {
                MessageDialog messageDialog = new MessageDialog(activity);
                messageDialog
                        .setTitle(R.string.my_account_first_login_fail);
                messageDialog
                        .setMessage(R.string.my_account_first_login_email_error);
                messageDialog.setSinglePositiveButton(R.string.ok, null);
                messageDialog.show();
                break;
            }

            case 11: {
                final MessageDialog alertDialog = new MessageDialog(activity);
                alertDialog.setTitle(R.string.tip);
                alertDialog.setMessage(
                        R.string.Key_5100_please_set_master_password_warning);
                alertDialog.setNegativeButton(R.string.cancel, null);
                // Unlike code 6, Enable now opens SetSuperPasswordAlertActivity without a result
                // and then dismisses the prompt itself.
                alertDialog.setPositiveButton(R.string.secretary_button_enable_now,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        SetSuperPasswordAlertActivity.class);
                                activity.startActivity(intent);
                                alertDialog.dismiss();
                            }

                        });
                alertDialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 显示tip，请先到隐私电话号码管理报名买号码。
     *
     */
    public static void showPrivateNumberTip(final Activity activity, final String anonymousPhoneNumber) {
        // Ownership is asked of PrivateNumberTableOperation with the current user id as text.
        // Together with SIM readiness, it picks one of four dialogs.
        boolean isPrivateNumberOwner = PrivateNumberTableOperation.hasActivePhoneNumber(""
                + AppDataManager.peekInstance().getCurrentUserId());
        boolean isSimReady = PhoneUtil.isSimReady(activity);
        // Owners always get a button that opens PrivatePhoneNumberManagerActivity.
        if (isPrivateNumberOwner) {
            MessageDialog showNumberDialog = new MessageDialog(activity);
            showNumberDialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
            showNumberDialog.setMessage(R.string.choose_friend_tip_buy_dialog_content);
            if (isSimReady) {
                showNumberDialog.setPositiveButton(R.string.private_number_check,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        PrivatePhoneNumberManagerActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                // This second button, shown only when a SIM is ready, opens an SMS chat with
                // anonymousPhoneNumber.
                showNumberDialog.setNegativeButton(R.string.choose_friend_use_sim_phone_number,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PhoneUtil.openSmsChat(activity, anonymousPhoneNumber);
                            }
                        });
            } else {
                // With no SIM ready, owners get only the manage button.
                showNumberDialog.setSinglePositiveButton(R.string.private_number_check,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        PrivatePhoneNumberManagerActivity.class);
                                activity.startActivity(intent);
                            }
                        });
            }
            showNumberDialog.show();
        } else {
            // Non-owners with a ready SIM get three choices: cancel, learn more
            // (PrivateSelectPhoneNumberActivity), or an SMS chat through the SIM.
            if (isSimReady) {
                final ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
                dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
                dialog.setMessageResource(R.string.choose_friend_tip_no_buy_dialog_content);
                dialog.setFirstButton(R.string.cancel, null);
                dialog.setSecondButton(R.string.choose_friend_learn_more,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        PrivateSelectPhoneNumberActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                dialog.setThirdButton(R.string.choose_friend_use_sim_phone_number,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PhoneUtil.openSmsChat(activity, anonymousPhoneNumber);
                            }
                        });
                dialog.show();
            } else {
                // Without a SIM, only cancel and learn more remain. Cancel sits in the positive
                // slot and learn more in the negative one.
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.choose_friend_tip_no_buy_dialog_title);
                dialog.setMessage(R.string.choose_friend_tip_no_buy_dialog_content);
                dialog.setPositiveButton(R.string.cancel, null);
                dialog.setNegativeButton(R.string.choose_friend_learn_more,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity,
                                        PrivateSelectPhoneNumberActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                dialog.show();
            }
        }
    }

    /**
     * 高级版功能提示框
     */
    public static void showPremiumFeatureTip(final Activity activity){

        // The dialog is not cancelable, so the user must pick learn more or cancel.
        MessageDialog alertDialog = new MessageDialog(activity);

        alertDialog.setTitle(R.string.premium_feature);
        alertDialog.setMessage(R.string.private_premium_tip);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.secretary_learn_more,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AdvancedVersionActivity.class);
                // The advanced version screen is replaced by its vault variant when
                // AppPackageUtil.isVaultApp reports the vault app.
                if (AppPackageUtil.isVaultApp(activity)) {
                    intent = new Intent(activity, VaultAdvancedVersionActivity.class);
                }
                activity.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(R.string.cancel,null);
        alertDialog.show();

    }

    /**
     * 升级提示框
     */
    public static void showUpgradeTip(final Activity activity){

        // Routes to the same screen as showPremiumFeatureTip with upgrade text, and this dialog
        // stays cancelable.
        MessageDialog alertDialog = new MessageDialog(activity);

        alertDialog.setTitle(R.string.premium_feature);
        alertDialog.setMessage(R.string.cmn_use_lock_level_upgrade);
        alertDialog.setPositiveButton(R.string.upgrade,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AdvancedVersionActivity.class);
                if (AppPackageUtil.isVaultApp(activity)) {
                    intent = new Intent(activity, VaultAdvancedVersionActivity.class);
                }
                activity.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(R.string.cancel,null);
        alertDialog.show();

    }

    /**
     * 删除提示框
     */
    public static void showDeleteWarning(final Activity activity) {
        // The single confirm button only closes the warning. The listener captures alertDialog, so
        // that local must stay effectively final.
        MessageDialog alertDialog = new MessageDialog(activity);
        alertDialog.setTitle(R.string.warning);
        alertDialog.setMessage(R.string.Key_6150_3_app_delete_one);
        alertDialog.setSinglePositiveButton(R.string.main_sure, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * 保险箱升级提示框
     */
    public static void showVaultUpgradeTip(final Activity activity){

        // Uses the same upgrade routing as above, and only the message and the button label
        // differ.
        MessageDialog alertDialog = new MessageDialog(activity);

        alertDialog.setTitle(R.string.premium_feature);
        alertDialog.setMessage(R.string.cmn_use_vault_upgrade);
        alertDialog.setPositiveButton(R.string.advan_ver_title,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AdvancedVersionActivity.class);
                if (AppPackageUtil.isVaultApp(activity)) {
                    intent = new Intent(activity, VaultAdvancedVersionActivity.class);
                }
                activity.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();

    }

    /**
     * 推荐提示框
     */
    public static void showRecommendWarning(Activity activity) {
        // Follows the same single-button pattern as showDeleteWarning, with the recommendation
        // text.
        MessageDialog alertDialog = new MessageDialog(activity);
        alertDialog.setTitle(R.string.warning);
        alertDialog.setMessage(R.string.Key_6551_us_recommend);
        alertDialog.setSinglePositiveButton(R.string.main_sure, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

}
