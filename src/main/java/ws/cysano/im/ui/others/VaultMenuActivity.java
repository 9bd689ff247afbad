/*
 * Settings menu screen that opens other screens from its rows, and confirms then performs a full
 * history wipe or a logout. onCreate inflates the layout only after the base activity reports the
 * app as initialized, then initView wires every row to onClick and refreshAdvancedText picks the
 * advanced-row label. onClick routes each tap by view id, either starting another activity or
 * calling showConfirmDialog. The wipe and logout run only from the dialog's positive button and
 * both read accountManager, which refreshAdvancedText sets. onResume registers a vault client
 * callback that feeds messageHandler, and onPause unregisters it.
 */
package ws.cysano.im.ui.others;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.gesture.SecuritySettings;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.applockmanager.AppLockManager;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.ChannelAddressReader;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * The activity is its own click listener for every row and the back button, so one onClick method
 * tells them apart by view id.
 */
public class VaultMenuActivity extends BaseActivity implements View.OnClickListener {
    private Button logoutButton;
    /**
     * Set in refreshAdvancedText; the history wipe and logout both read it, so they depend on
     * onCreate having run past the initialization check.
     */
    private AppDataManager accountManager;
    private UserProfile userSettings;
    private SecuritySettings vaultSettings;

    private RelativeLayout setPasswordLayout;
    private RelativeLayout securityLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout testAlbumLayout;
    private RelativeLayout clearHistoriesLayout;

    private RelativeLayout inviteLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout notificationLayout;
    private RelativeLayout advancedLayout;
    private RelativeLayout appearanceLayout;
    private RelativeLayout chatSafeShareLayout;
    private TextView chatSafeShareText;
    /**
     * Fetched in onCreate and used to register and unregister the instance callback in onResume
     * and onPause; logout fetches it again before disconnecting.
     */
    private Jucore jucore;
    private TextView privateText;
    /**
     * Hidden on every resume; nothing in this class makes it visible.
     */
    private ImageView notificationBadgeView;
    private TextView advancedText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, this returns before any layout is set, so none of the
        // view fields are assigned.
        if (!super.isAppInitialized()) {
            return;
        }
        // Android requires requestWindowFeature before setContentView; called afterwards it throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vault_menu);

        jucore = Jucore.getInstance();

        // initView must come first because refreshAdvancedText writes into advancedText, which
        // initView looks up.
        initView();
        refreshAdvancedText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!super.isAppInitialized()) {
        }
    }

    /**
     * Looks up each row and registers this activity as its listener; the text views and badge are
     * only looked up so later code can change their text or visibility.
     */
    private void initView() {
        logoutButton = (Button) findViewById(R.id.setting_logout_button);
        logoutButton.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        setPasswordLayout = (RelativeLayout) findViewById(R.id.setting_setpassword_relativelayout);
        setPasswordLayout.setOnClickListener(this);

        securityLayout = (RelativeLayout) findViewById(R.id.setting_security_relativelayout);
        securityLayout.setOnClickListener(this);

        feedbackLayout = (RelativeLayout) findViewById(R.id.setting_feedback_relativelayout);
        feedbackLayout.setOnClickListener(this);
        inviteLayout = (RelativeLayout) findViewById(R.id.setting_invite_relativelayout);
        inviteLayout.setOnClickListener(this);

        rateLayout = (RelativeLayout) findViewById(R.id.setting_rate_relativelayout);
        rateLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) findViewById(R.id.setting_about_relativelayout);
        aboutLayout.setOnClickListener(this);

        testAlbumLayout = (RelativeLayout) findViewById(R.id.setting_testalbum_relativelayout);
        testAlbumLayout.setOnClickListener(this);
        clearHistoriesLayout = (RelativeLayout) findViewById(R.id.setting_clearhistories_relativelayout);
        clearHistoriesLayout.setOnClickListener(this);
        notificationLayout = (RelativeLayout) findViewById(R.id.setting_notification_relativelayout);
        notificationLayout.setOnClickListener(this);

        appearanceLayout = (RelativeLayout) findViewById(R.id.setting_appearance_relativelayout);
        appearanceLayout.setOnClickListener(this);
        advancedLayout = (RelativeLayout) findViewById(R.id.setting_advanced_relativelayout);
        advancedLayout.setOnClickListener(this);

        // After this line the field refers to the private-number row; the advanced row keeps the
        // listener set above, so both rows still reach onClick.
        advancedLayout = (RelativeLayout) findViewById(R.id.setting_rl_private_number);
        advancedLayout.setOnClickListener(this);

        chatSafeShareLayout = (RelativeLayout) findViewById(R.id.chat_safe_share_relativelayout);
        chatSafeShareText = (TextView) findViewById(R.id.chat_safe_share_textView);
        chatSafeShareLayout.setOnClickListener(this);
        privateText = (TextView) findViewById(R.id.tv_private);
        notificationBadgeView = (ImageView) findViewById(R.id.setting_notification_wurao_iv);
        advancedText = (TextView) findViewById(R.id.setting_advanced_textView);
    }

    /**
     * Caches the settings objects and chooses one of four labels from two flags. A rooted device
     * with hideMode true gets the hidden_text_show string; a device that is not rooted with
     * hideMode false gets lock_text_show2.
     */
    private void refreshAdvancedText() {
        accountManager = AppDataManager.getInstance(this);
        vaultSettings = accountManager.getAppSettings();
        userSettings = accountManager.getOrCreateUserSettings();

        if (AppLockManager.isRooted(this)) {
            if (vaultSettings.hideMode) {
                advancedText.setText(R.string.settings_advanced_hidden_text_show);
            } else {
                advancedText.setText(R.string.settings_advanced_hidden_text_show2);
            }

        } else {
            if (vaultSettings.hideMode) {
                advancedText.setText(R.string.settings_advanced_lock_text_show);
            } else {
                advancedText.setText(R.string.settings_advanced_lock_text_show2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any id without a case falls to default and does nothing.
        switch (v.getId()) {
            case R.id.back_button:// back button
                finish();
                break;
            case R.id.setting_rate_relativelayout:// rate us
                // The rate address depends on the channel read from the app; an empty string means
                // there is none, and then no browser or store intent is started.
                String channel = FileUtil.getChannel(this);
                String rateUrl = new ChannelAddressReader().getRateAddress(this, channel);
                if (!"".equals(rateUrl)) {
                    Uri uri = Uri.parse(rateUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                break;
            case R.id.setting_setpassword_relativelayout:// reset passwords
                Intent intent = new Intent();
                intent.setClass(VaultMenuActivity.this, SetPasswordsActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_security_relativelayout:// security and privacy
                intent = new Intent();
                intent.setClass(VaultMenuActivity.this, SecuritySettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_appearance_relativelayout:// appearance
                intent = new Intent();
                intent.setClass(VaultMenuActivity.this, AppearanceActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_advanced_relativelayout:
                startActivity(new Intent(this, VaultAdvancedVersionActivity.class));
                break;
            case R.id.setting_rl_private_number:
                // The private-number screen opens when the current user, as a string id, has an
                // active number, or when refill is not blocked; if neither holds, the tap does
                // nothing.
                if (PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()))
                        || !PrivateNumberUtils.shouldBlockRefill(this)) {
                    startActivity(new Intent(this, PrivatePhoneNumberManagerActivity.class));
                }
                break;
            case R.id.setting_notification_relativelayout:// notifications
                intent = new Intent();
                intent.setClass(VaultMenuActivity.this, NotificationsActivity.class);
                startActivity(intent);
                break;

            case R.id.setting_feedback_relativelayout:
                intent = new Intent();
                intent.setClass(VaultMenuActivity.this, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_about_relativelayout:
                intent = new Intent();
                intent.setClass(VaultMenuActivity.this, HelpAndAboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_clearhistories_relativelayout:
                // Dialog type 1 is the history wipe and type 6 is logout; showConfirmDialog
                // ignores every other value.
                showConfirmDialog(1);
                break;
            case R.id.setting_testalbum_relativelayout:
                startActivity(new Intent(this, TempMainUI.class));
                break;
            case R.id.chat_safe_share_relativelayout:
                startActivity(new Intent(this, UpgradeFormalVersionActivity.class));
                break;
            case R.id.setting_logout_button:
                showConfirmDialog(6);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a MessageDialog for the given type; the destructive work lives only in the positive
     * button's listener, so closing or cancelling the dialog leaves all data untouched.
     */
    protected void showConfirmDialog(int type) {
        switch (type) {
            case 1:
                MessageDialog dialog = new MessageDialog(VaultMenuActivity.this);
                dialog.setTitle(R.string.loginfailedlist_activity_dialog_clean_title);
                dialog.setMessage(R.string.loginfailedlist_activity_dialog_clean_message);
                dialog.setPositiveButton(R.string.loginfailedlist_activity_dialog_clean_ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The wipe runs in this order: failed and successful login records,
                        // missed-call counters, call logs, group chats, albums, private-number
                        // history, then the UI refresh and notification clearing.
                        FailedLoginTable.clearFailedLogins(VaultMenuActivity.this);
                        SuccessLoginTable.deleteSuccessLoginsByAuthority(AppDataManager.peekInstance().getCurrentUserId(),
                                VaultMenuActivity.this);
                        // Only friends with a positive unConCall are touched; each is set to zero
                        // in the list returned by accountManager.
                        List<Friend> friends = accountManager.getFriends();
                        for (Friend friend : friends) {
                            if (friend.unConCall > 0) {
                                friend.unConCall = 0;
                            }
                        }
                        CallLogDb.deleteByAuthorityId(VaultMenuActivity.this, AppDataManager.peekInstance().getCurrentUserId());

                        // clear group chat
                        List<ChatGroup> currentUserGroups = ChatGroupDao.getChatGroupsOfCurrentUser();
                        // Every group gets its delete requests built from its stored messages
                        // before removeChatGroupsByAuthority removes the groups of the current
                        // user.
                        for (ChatGroup group : currentUserGroups) {
                            clearGroupHistory(group);
                        }

                        ChatGroupDao.removeChatGroupsByAuthority(VaultMenuActivity.this, AppDataManager
                                .peekInstance().getCurrentUserId());

                        // clear album
                        ArrayList<AlbumData> albumList2 = AlbumDataDao
                                .queryType2Albums(VaultMenuActivity.this);
                        // A non-empty title is treated as a file path, and a second path is made
                        // by replacing every "fcompress" with "scompress": "/a/fcompress/x.jpg"
                        // also deletes "/a/scompress/x.jpg". The album record is deleted even when
                        // the title is empty.
                        for (int i = 0; i < albumList2.size(); i++) {
                            AlbumData tempAlbumData = albumList2.get(i);
                            String title = tempAlbumData.title;
                            if (!StringUtil.isEmpty(title)) {
                                String newTitle = title.replace("fcompress",
                                        "scompress");
                                File file = new File(title);
                                File file2 = new File(newTitle);
                                FileUtil.deleteFile(file);
                                FileUtil.deleteFile(file2);
                            }
                            AlbumDataDao.deleteAlbumById(
                                    String.valueOf(tempAlbumData.albumId), VaultMenuActivity.this);
                        }
                        // The type-5 albums that follow are handled with the same two-file
                        // deletion and record removal.
                        albumList2.clear();
                        ArrayList<AlbumData> albumList5 = AlbumDataDao
                                .queryType5Albums(VaultMenuActivity.this);
                        for (int i = 0; i < albumList5.size(); i++) {
                            AlbumData tempAlbumData = albumList5.get(i);
                            String title = tempAlbumData.title;
                            if (!StringUtil.isEmpty(title)) {
                                String newTitle = title.replace("fcompress",
                                        "scompress");
                                File file = new File(title);
                                File file2 = new File(newTitle);
                                FileUtil.deleteFile(file);
                                FileUtil.deleteFile(file2);
                            }
                            AlbumDataDao.deleteAlbumById(
                                    String.valueOf(tempAlbumData.albumId), VaultMenuActivity.this);
                        }

                        //clear pn call logs
                        PrivateNumberTableOperation.deleteHistory(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));

                        // The broadcast lets listeners refresh their counts after the wipe, and
                        // cancelAll removes every notification this app has posted.
                        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, VaultMenuActivity.this);
                        NotificationManager manager = (NotificationManager) VaultMenuActivity.this
                                .getSystemService(NOTIFICATION_SERVICE);
                        manager.cancelAll();
                    }
                });
                // A null listener makes the cancel button perform no wipe work.
                dialog.setNegativeButton(R.string.loginfailedlist_activity_dialog_clean_cancel, null);
                dialog.show();
                break;

            case 6:
                MessageDialog aboutDiaolog = new MessageDialog(this);
                aboutDiaolog.setTitle(R.string.settings_logout);
                aboutDiaolog.setMessage(R.string.settings_logout_first);
                // The only button runs logout; the wipe-style cancel path does not exist here.
                aboutDiaolog.setSinglePositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        logout();
                    }
                });
                aboutDiaolog.show();
                break;
            default:
                break;
        }
    }

    //clear group
    private void clearGroupHistory(ChatGroup chatGroup) {
        // Null groups and groups whose type is 9 or 10 are skipped, so no messages are read and no
        // delete requests are sent for them.
        if (chatGroup == null || 9 == chatGroup.groupType || 10 == chatGroup.groupType) {
            return;
        }
        List<ChatGroupMessage> msgs = ChatGroupMessageTableOperation
                .getMessagesByChatGroupId(this, chatGroup.id);
        List<Long> sendIds = new ArrayList<Long>();
        HashMap<String, ArrayList<Long>> converteds = new HashMap<String, ArrayList<Long>>();
        // Splits the group's messages by author. Messages with isSelf 1 go into sendIds; the rest
        // are grouped by kexinId. For A (self, id 5), B ("u1", id 7) and C ("u1", id 8) this gives
        // sendIds [5] and converteds {"u1": [7, 8]}.
        for (ChatGroupMessage cgMsgs : msgs) {
            if (cgMsgs.isSelf == 1) {
                sendIds.add(cgMsgs.jucoreMsgId);
            } else {
                if (converteds.containsKey(cgMsgs.kexinId)) {
                    ArrayList<Long> ids = converteds.get(cgMsgs.kexinId);
                    ids.add(cgMsgs.jucoreMsgId);
                } else {
                    ArrayList<Long> ids = new ArrayList<Long>();
                    ids.add(cgMsgs.jucoreMsgId);
                    converteds.put(cgMsgs.kexinId, ids);
                }
            }
        }
        // Both requests are sent even when a list or map is empty. Long.parseLong throws
        // NumberFormatException if groupId is not a decimal number, and then the second request is
        // not sent.
        MsgSendUtil.sendBatchDelete(converteds);
        MsgSendUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId), sendIds, chatGroup.groupType);
    }

    /**
     * Logs out, resets the session state and opens the sign-in screen.
     */
    private void logout() {
        // Logout cancels service notifications, resets private document state, disconnects the
        // client, clears session flags and data, zeroes the stored user id, then opens sign-in.
        Logger.log("wluotest", "MoreActivity-exit");
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }
        PrivateDocUtils.resetDocumentStates(accountManager.getCurrentUserId());
        NoOpHelper noOpHelper = new NoOpHelper();
        noOpHelper.noOp();
        jucore = Jucore.getInstance();
        Crashlytics.log("VaultMenuActivity Disconnect");
        // The client is disconnected before the session flags are reset and data is cleared, so
        // the flags are not cleared while the connection is still open.
        jucore.getClientInstance().Disconnect();
        accountManager.connectState = 0;
        accountManager.hasSession = false;
        accountManager.hasBackup = false;
        accountManager.hasNewMessages = false;
        accountManager.isVerified = false;
        accountManager.clearAllData(false);
        // Storing 0 replaces the previous user id, so later reads of this preference no longer
        // return the logged-out user.
        PreferenceKeys.putInt2("currentUserId", 0, this);
        // The activity stack is finished first and the sign-in screen is started afterwards, so
        // the new screen is not part of what finishAll closes.
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh callback carrying messageHandler is registered each time the screen becomes
        // visible and is unregistered in onPause, so timeout messages only reach this screen while
        // it is resumed.
        MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
        callback.registHandler(messageHandler);
        jucore.registInstCallback(callback);
        notificationBadgeView.setVisibility(View.GONE);

        // When chat safe share is disabled, both its row and its text are hidden; this method
        // never makes them visible again.
        if (!FileUtil.isChatSafeShareEnabled(this)) {
            chatSafeShareLayout.setVisibility(View.GONE);
            chatSafeShareText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here stops the callback registered in onResume from delivering messages
        // while the screen is paused.
        jucore.unRegistInstCallback();
    }

    // shows a dialog when the login times out
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only what value 16 is handled; it shows the timeout dialog, whose OK button has
                // no listener, and every other value is ignored.
                case 16:
                    MessageDialog loginTimeOutDlg = new MessageDialog(VaultMenuActivity.this);
                    loginTimeOutDlg.setTitle(R.string.timeout_title);
                    loginTimeOutDlg.setMessage(R.string.timeout_content);
                    loginTimeOutDlg.setSinglePositiveButton(R.string.ok, null);
                    loginTimeOutDlg.show();
                    break;
                default:
                    break;
            }
        }
    };
}
