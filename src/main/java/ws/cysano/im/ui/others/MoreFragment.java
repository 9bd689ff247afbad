/*
 * Runs the settings screen: it inflates the layout, points the rows at one click handler, and
 * refreshes account, cloud and private-number state in onResume. Clicks in onClick open other
 * screens, start logout, or open a history-clearing dialog. That dialog's work runs on a
 * background thread and reports back through the Handler field. A BroadcastReceiver is registered
 * in onResume and unregistered in onPause. It handles cookie, cloud-space and super-password
 * results, writes static and singleton state, and posts to the same Handler. The cloud backup
 * click uses fields that loadAccountState sets, so onResume must have run before those clicks are
 * handled.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.CallLogDb;
import ws.cysano.im.database3.ChatGroupDao;
import ws.cysano.im.database3.ChatGroupMessageTableOperation;
import ws.cysano.im.database3.FailedLoginTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateHistoryTable;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SecretaryDao;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.analytics.BuyTracker;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.cloud.CloudKeyVerifier;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendInviteSender;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.gesture.ConfigFlags;
import ws.cysano.im.model.gesture.NotificationSettings;
import ws.cysano.im.model.guide.GuideKeys;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.Md5Hasher;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.paths.StorageConstants;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.virtual_number.gift.GiftPhoneNumberManager;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.chat.message.MsgSendUtil;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.cmn.rss2.RssLauncher;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageNewPrivateNumberActivity;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.KeysUploadThread;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.ui.others.help.HelpActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.private_document.PrivateDocUtils;
import ws.cysano.im.ui.privatenumber.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseFragment;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.BitmapUtil;
import ws.cysano.im.util.ChannelAddressReader;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.KeyboardUtil;
import ws.cysano.im.util.LoadingDialog;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.MasterPasswordDialogs;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.SecureStorageHelper;
import ws.cysano.im.util.StringUtil;
import ws.cysano.im.util.ToastUtil;
import ws.cysano.privatecall.R;

/**
 * Serves as the one View.OnClickListener for every row wired in bindViews and for the recommend
 * row in setupAdViews, and dispatches by view id. The ad icon row is the exception: it has its own
 * anonymous listener.
 */
public class MoreFragment extends BaseFragment implements OnClickListener {
    // default: 0
    private int accountState;
    /**
     * Read from hasSuperPasswordKey in loadAccountState. Together with accountState it decides
     * whether the unbind icon shows, and which branch the backup click takes when the super
     * password is disabled.
     */
    private boolean superPasswordSet;
    /**
     * Holds the setting stored under bindedEmailKey, not a value from a cookie store. An empty
     * value sends the backup click to the email-linking page. It is reloaded on every resume and
     * after a successful ACTION_SET_SECURE_COOKIE broadcast.
     */
    private String secureCookie;

    /**
     * A new dialog is created on every loadAccountState call. showLoading and dismissLoading check
     * for null, because the field is null until the first resume.
     */
    private LoadingDialog progressDialog;
    /**
     * Last "extra_left_time" value from an 80853 super-password result. It is -1 when the extra is
     * absent, and that value shows no dialog.
     */
    private int superPasswordLeftTimes;
    /**
     * Whole hours, rounded up, from an 80866 result. It is passed on in a Bundle to the lock
     * dialog.
     */
    private int superPasswordLeftHours;
    private TextView cloudNewText;

    /* dialog */
    final private int dialogTryLoginLimit = 7;
    /**
     * These three ids (7, 8, 9) go only to MasterPasswordDialogs.showLoginError. The fragment's
     * own showDialog ids are a separate set, so 7 here does not clash with
     * dialogShowHistoryCleared.
     */
    final private int dialogTryLoginWarn = 8;
    final private int dialogSuperPasswordLocked = 9;

    /**
     * Used for both CloudPlanSubscribeActivity launches, from the backup click and from Handler
     * case 601. onActivityResult matches only this code.
     */
    final private int requestCodeCloudPlan = 101;

    // user settings & profile data
    private AppDataManager userSession;
    /**
     * Filled by getOrCreateUserSettings in loadAccountState. Its photoId decides whether
     * loadProfileImage tries to load a picture or shows the default drawable.
     */
    private UserProfile profilePhoto;
    /**
     * Assigned in onActivityCreated and again in logout. onResume registers the instance callback
     * on it and onPause unregisters it, so the two calls always come in pairs.
     */
    private Jucore jucore;

    /**
     * Visible only when NotificationSettings.needNotification("", 6) returns false. This is
     * re-evaluated on each resume.
     */
    private ImageView notificationTipView;

    // ui components
    ImageView personalImageView;
    private Button logoutButton;
    private TextView advancedText;
    private ImageView unbindIcon;
    private ImageView helpIcon;

    // relative layouts
    private RelativeLayout securityLayout;
    private RelativeLayout appearanceLayout;
    private RelativeLayout notificationLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout inviteLayout;
    private RelativeLayout testAlbumLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout clearHistoriesLayout;
    private RelativeLayout advancedLayout;
    private RelativeLayout backupLayout;
    private TextView privateNumberText;
    private TextView noPrivateNumberText;
    private RelativeLayout recommendLayout;
    private RelativeLayout advertiseLayout;
    private RelativeLayout icon360Layout;

    /**
     * Takes no arguments Bundle. All state is loaded in the lifecycle callbacks, so recreating the
     * fragment needs nothing saved.
     */
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.setting, container, false);
    }

    /**
     * Runs after bindViews from onActivityCreated, so getView() already returns the inflated
     * layout. It decides visibility from the install channel and from the static AdActivity
     * channel fields.
     */
    private void setupAdViews() {
        final View view = getView();
        recommendLayout = (RelativeLayout) view.findViewById(R.id.setting_recommand_relativelayout);
        recommendLayout.setOnClickListener(this);

        // The channel is lower-cased, so the checks below ignore case. An empty channel hides the
        // recommend row just like the listed names.
        String currentChannel = FileUtil.getChannel(getActivity()).toLowerCase();
        if (currentChannel.equals("opera")
                || currentChannel.equals("sanxing")
                || currentChannel.equals("googleplay")
                || "".equals(currentChannel)) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
        }

        advertiseLayout = (RelativeLayout) view.findViewById(R.id.setting_advertise_relativelayout);
        // The whole advertise section hides when the static AdActivity.emptyChannel is empty or
        // equals channelHiCloud. Only otherwise is the icon row looked up and given a listener.
        if ("".equals(AdActivity.emptyChannel)
                || AdActivity.channelHiCloud.equals(AdActivity.emptyChannel)) {
            advertiseLayout.setVisibility(View.GONE);
        } else {
            icon360Layout = (RelativeLayout) view.findViewById(R.id.setting_360_icon_relativelayout);
            icon360Layout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Two channel constants open one download address through an ACTION_VIEW
                    // intent, and a third opens another. A click under any other channel does
                    // nothing.
                    if (AdActivity.emptyChannel.equals(AdActivity.channel91) || AdActivity.emptyChannel.equals(AdActivity.channel91Android)) {
                        Uri uri = Uri.parse("http://dl.sj.91.com/business/91soft/91assistant_Andphone181.apk");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        MoreFragment.this.startActivity(it);
                    } else if (AdActivity.emptyChannel.equals(AdActivity.channel360)) {
                        Uri uri = Uri.parse("http://down.360safe.com/360mobilemgr/360box_web.apk");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        MoreFragment.this.startActivity(it);
                    }

                }
            });
            // Two branches set a background and make the row visible. The channel360 branch only
            // sets the background and leaves visibility as the layout defines it. For an unmatched
            // channel the row keeps its layout defaults.
            if (AdActivity.emptyChannel.equals(AdActivity.channel91)) {
                icon360Layout.setBackgroundResource(R.drawable.setting_91_icon);
                icon360Layout.setVisibility(View.VISIBLE);
            } else if (AdActivity.emptyChannel.equals(AdActivity.channel360)) {
                icon360Layout.setBackgroundResource(R.drawable.setting_360_icon);
            } else if (AdActivity.emptyChannel.equals(AdActivity.channel91Android)) {
                icon360Layout.setBackgroundResource(R.drawable.setting_91_android_icon);
                icon360Layout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is non-null here because onCreateView returned the inflated layout. The
        // singleton is taken before bindViews, and onResume later needs both.
        super.onActivityCreated(savedInstanceState);

        jucore = Jucore.getInstance();
        // Must run before the first onResume, since loadAccountState and onResume write to the
        // views this sets up.
        bindViews();

        setupAdViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up every row and text view in the inflated layout, and makes this fragment the click
     * listener of each clickable row. onClick tells them apart by id.
     */
    private void bindViews() {
        View view = getView();
        advancedText = (TextView) view.findViewById(R.id.setting_advanced_textview);
        logoutButton = (Button) view.findViewById(R.id.setting_logout_button);
        logoutButton.setOnClickListener(this);
        personalImageView = (ImageView) view.findViewById(R.id.setting_personal_imageview);
        helpIcon = (ImageView) view.findViewById(R.id.more_help_iv);
        helpIcon.setOnClickListener(this);
        securityLayout = (RelativeLayout) view.findViewById(R.id.setting_security_relativelayout);
        securityLayout.setOnClickListener(this);
        feedbackLayout = (RelativeLayout) view.findViewById(R.id.setting_feedback_relativelayout);
        feedbackLayout.setOnClickListener(this);
        inviteLayout = (RelativeLayout) view.findViewById(R.id.setting_invite_relativelayout);
        inviteLayout.setOnClickListener(this);
        rateLayout = (RelativeLayout) view.findViewById(R.id.setting_rate_relativelayout);
        rateLayout.setOnClickListener(this);
        aboutLayout = (RelativeLayout) view.findViewById(R.id.setting_about_relativelayout);
        aboutLayout.setOnClickListener(this);
        testAlbumLayout = (RelativeLayout) view.findViewById(R.id.setting_testalbum_relativelayout);
        testAlbumLayout.setOnClickListener(this);
        clearHistoriesLayout = (RelativeLayout) view.findViewById(R.id.setting_clearhistories_relativelayout);
        clearHistoriesLayout.setOnClickListener(this);
        notificationLayout = (RelativeLayout) view.findViewById(R.id.setting_notification_relativelayout);
        notificationLayout.setOnClickListener(this);
        appearanceLayout = (RelativeLayout) view.findViewById(R.id.setting_appearance_relativelayout);
        appearanceLayout.setOnClickListener(this);
        advancedLayout = (RelativeLayout) view.findViewById(R.id.setting_advanced_relativelayout);
        advancedLayout.setOnClickListener(this);
        backupLayout = (RelativeLayout) view.findViewById(R.id.setting_backup_relativelayout);
        backupLayout.setOnClickListener(this);
        // The field is reused here. The earlier advanced row keeps this fragment as its listener,
        // and from here on the field refers to the private-number row.
        advancedLayout = (RelativeLayout) view.findViewById(R.id.setting_rl_private_number);
        advancedLayout.setOnClickListener(this);
        privateNumberText = (TextView) view.findViewById(R.id.tv_private);
        notificationTipView = (ImageView) view.findViewById(R.id.setting_notification_wurao_iv);
        unbindIcon = (ImageView) view.findViewById(R.id.setting_personal_unbind_iv);
        noPrivateNumberText = (TextView) view.findViewById(R.id.no_private_number_detail_tv);
        cloudNewText = (TextView) view.findViewById(R.id.setting_cloud_new_textview);
        // These two rows are not kept in fields. They only need the shared listener, and onClick
        // matches them by id.
        view.findViewById(R.id.setting_personal_relativelayout).setOnClickListener(this);
        view.findViewById(R.id.more_help_rl).setOnClickListener(this);
    }

    /**
     * Reloads the session singleton, the profile, account state, the binding setting and the
     * super-password flag. It then sets the unbind icon, the advanced label, the backup row and
     * the cloud "new" badge. It runs on every resume, so changes made on other screens show up
     * when the user returns.
     */
    private void loadAccountState() {
        // user data and session
        userSession = AppDataManager.getInstance(getActivity());
        // user info
        profilePhoto = userSession.getOrCreateUserSettings();

        // cloud
        accountState = AppDataManager.peekInstance().getAccountState(
                userSession.getCurrentAccount(), getActivity());
        // This value feeds both the unbind icon check below and the backup flow in onClick.
        secureCookie = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,
                getActivity());
        superPasswordSet = SettingDao.getBooleanSetting(PreferenceKeys.hasSuperPasswordKey,
                getActivity());
        // Evaluates as (state 0 and super password set) or state 1. For example, state 0 with no
        // super password goes to the else branch and shows the icon. In the first branch the icon
        // shows only when the super password is enabled and no binding value is stored.
        if (accountState == 0 && superPasswordSet || accountState == 1) {
            if (SuperPassword.isSuperPasswordEnabled() && StringUtil.isEmpty(secureCookie)) {
                unbindIcon.setVisibility(View.VISIBLE);
            } else {
                unbindIcon.setVisibility(View.GONE);
            }
        } else {
            unbindIcon.setVisibility(View.VISIBLE);
        }
        updateAdvancedText();
        // Only account state 0 shows the backup row, so the backup case in onClick can run only in
        // that state.
        if (accountState == 0) {
            backupLayout.setVisibility(View.VISIBLE);
        } else {
            backupLayout.setVisibility(View.GONE);
        }
        progressDialog = new LoadingDialog(getActivity());
        // The badge shows until the backup flow saves clickInCloudStorageViewFlag as true. The
        // next resume then hides it.
        if (!SettingDao.getBooleanSetting(PreferenceKeys.clickInCloudStorageViewFlag, getActivity())) {
            cloudNewText.setVisibility(View.VISIBLE);
        } else {
            cloudNewText.setVisibility(View.GONE);
        }
    }

    private void updateAdvancedText() {
        // Chooses between the premium-owned label and the upgrade label. It runs on each resume
        // through loadAccountState, so a purchase made elsewhere is reflected on return.
        if (PremiumFeatures.isPremiumPurchased()) {
            advancedText.setText(R.string.gift_premium_advance);
        } else {
            advancedText.setText(R.string.advan_ver_title);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive too close together are dropped whole, so a double tap does not open
        // two screens.
        if (!DoubleClickGuard.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.setting_rate_relativelayout: {
                    String channel = FileUtil.getChannel(getActivity());
                    String marketAddress = new ChannelAddressReader().getRateAddress(getActivity(), channel);
                    // An empty address for the channel means the click does nothing.
                    if (!"".equals(marketAddress)) {
                        // point the market link at the installed package
                        Uri uri = Uri.parse(marketAddress.replace("ws.cysano.im", getActivity().getPackageName()));
                        // The package id in the address is replaced by the running package name.
                        // For example, "…id=ws.cysano.im" becomes "…id=" followed by whatever
                        // getPackageName() returns, so the link points at the installed build.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    break;
                }
                case R.id.setting_logout_button:
                    MessageDispatcher.resume();
                    startLogout();
                    break;

                case R.id.setting_testalbum_relativelayout:
                    Intent testIntent = new Intent(getActivity(),
                            TempMainUI.class);
                    startActivity(testIntent);
                    break;

                case R.id.setting_backup_relativelayout:
                    // With the super password enabled and no binding value, the click opens email
                    // linking and stops. With it disabled, a missing super password or a false
                    // shouldShowCloudGuide opens the cloud guide and stops. Every other case falls
                    // through to the cloud key checks below.
                    if (SuperPassword.isSuperPasswordEnabled()) {
                        // Link an email first, then cloud storage
                        if (StringUtil.isEmpty(secureCookie)) {
                            Intent intent = new Intent(getActivity(),
                                    GuidePageLinkEmailActivity.class);
                            startActivity(intent);
                            break;
                        }
                    } else if (!superPasswordSet
                            || !GuideManager.shouldShowCloudGuide()) {
                        // first cloud storage or show every time.
                        Intent intent = new Intent(getActivity(),
                                GuidePageCloudStorageActivity.class);
                        intent.putExtra("everyShow", true);
                        startActivity(intent);
                        dismissLoading();
                        break;
                    }

                    // Saved only once the user actually gets past the guides. The cloud "new"
                    // badge hides on the next resume.
                    SettingDao.saveSetting(
                            PreferenceKeys.clickInCloudStorageViewFlag,
                            true, getActivity());

                    String tempCloudSpaceUrl = SettingDao
                            .getSetting(StorageConstants.cloudSpaceUrlKey,
                                    getActivity());
                    // Copied into a static field so that code outside this fragment can read the
                    // stored encryption key value.
                    StorageConstants.cloudEncryptValue = SettingDao.getSetting(
                            StorageConstants.cloudEncryptKeyKey,
                            getActivity());

                    // If either the space URL or the encryption key is missing, the keys must be
                    // verified first. With no stored secure string, error dialog 16 is shown
                    // instead. A false return from verifyKeys dismisses the loading dialog and
                    // shows the same error.
                    if (StringUtil.isEmpty(tempCloudSpaceUrl)
                            || StringUtil
                            .isEmpty(StorageConstants.cloudEncryptValue)) {
                        String tempRandomKey = SecureStorageHelper
                                .loadSecureString(getActivity());
                        if (tempRandomKey == null) {
                            MasterPasswordDialogs.showLoginError(16,
                                    getActivity(), null);
                            break;
                        }
                        // The loading dialog is shown before verification. Handler case 601
                        // dismisses it on success, and the false branch below dismisses it on
                        // failure.
                        showLoading();
                        if (!new CloudKeyVerifier(getActivity(), handler, secureCookie)
                                .verifyKeys(tempRandomKey)) {
                            Logger.debug("MoreFragment", "random key null . dialog again .Let user set again");
                            dismissLoading();
                            MasterPasswordDialogs.showLoginError(16,
                                    getActivity(), null);
                        }
                        break;
                    }

                    // The binding value and space URL are published into static StorageConstants
                    // fields before any cloud screen starts.
                    StorageConstants.emptyTextB = secureCookie;
                    StorageConstants.emptyTextA = tempCloudSpaceUrl;

                    // A non-empty vault type means a plan exists. The remaining time then picks
                    // between the expired page and the operation chooser, which gets the product
                    // id. An empty type opens the subscription page for a result.
                    String vaultType = getCloudProductId();
                    if (!StringUtil.isEmpty(vaultType)) {
                        long time = CloudPackageSettings.getTimeValue(
                                getActivity(),
                                PreferenceKeys.cloudPackageLeftTimeKey);
                        // Zero or a negative remaining time counts as expired. For example, 0
                        // opens CloudBackupExpiredActivity and 1 opens the chooser.
                        if (time <= 0) {
                            Intent intent = new Intent(getActivity(),
                                    CloudBackupExpiredActivity.class);
                            startActivity(intent);
                        } else {
                            // Enter the operation interface
                            Intent intent = new Intent(getActivity(),
                                    CloudOperationChooseActivity.class);
                            intent.putExtra("productId", vaultType);
                            startActivity(intent);
                        }
                    } else {
                        AnalyticsReporter.sendEvent(getActivity(),
                                "Cloud Storage",
                                "enter_buy_cloud_storage_view", null, 0);
                        Intent intent = new Intent(getActivity(),
                                CloudPlanSubscribeActivity.class);
                        // Started for a result so that onActivityResult can open the chooser
                        // straight after a successful purchase.
                        startActivityForResult(intent, requestCodeCloudPlan);
                    }
                    break;

                case R.id.setting_advanced_relativelayout: {
                    // The tracking prefix is set before launch so the purchase is attributed to
                    // this screen. Vault builds open the vault-specific upgrade screen instead of
                    // the standard one.
                    BuyTracker.setPrefix("pfBuy_from_more");
                    Intent intent = new Intent(getActivity(), AdvancedVersionActivity.class);
                    startActivity(AppPackageUtil.isVaultApp(getActivity())
                            ? new Intent(getActivity(), VaultAdvancedVersionActivity.class) : intent);
                    break;
                }
                case R.id.setting_security_relativelayout: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SecuritySettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_help_rl:
                case R.id.more_help_iv: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),
                            HelpActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.setting_personal_relativelayout:
                    startActivity(new Intent(getActivity(),
                            MyAccountActivity.class));
                    break;
                case R.id.setting_appearance_relativelayout: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), AppearanceActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.setting_rl_private_number: {
                    // While the gift number manager is busy, the click only shows a toast, and
                    // nothing opens.
                    if (!GiftPhoneNumberManager.getInstance().isIdle()) {
                        Logger.debug("MoreFragment", "can not enter PrivateNumber");
                        Toast.makeText(getActivity(), getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    AnalyticsTracker.setPrefix("ppnBuy_from_more");
                    // First-time users with no phone numbers see the new-number guide until
                    // newPrivateNumberOnce is set.
                    if (!GuideManager.hasPhoneNumbers() && !SettingDao.getBooleanSetting(GuideKeys.newPrivateNumberOnce, getActivity())) {
                        Intent intent_guide = new Intent(getActivity(), GuidePageNewPrivateNumberActivity.class);
                        startActivity(intent_guide);
                        break;
                    }
                    AnalyticsReporter.sendEvent(getActivity(), "Private Number",
                            "\u70b9\u51fb\u79c1\u5bc6\u53f7\u7801\u884c\u4e8b\u4ef6(\u66f4\u591a)", null, 0);
                    // Only a user with no active number is subject to the refill check. If
                    // shouldBlockRefill returns true, the manager screen is not opened.
                    if (!PrivateNumberTableOperation.hasActivePhoneNumber(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()))) {
                        if (PrivateNumberUtils.shouldBlockRefill(getActivity())) {
                            break;
                        }
                    }
                    // The entry point is recorded in a static field just before the manager screen
                    // starts.
                    GuideKeys.blankValue = GuideKeys.moreProfileGiftBuyNumberEnter;
                    startActivity(new Intent(getActivity(),
                            PrivatePhoneNumberManagerActivity.class));
                    break;
                }
                case R.id.setting_recommand_relativelayout:
                    startActivity(new Intent(getActivity(), RecommendAppActivity.class));
                    break;
                case R.id.setting_notification_relativelayout: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), NotificationsActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.setting_invite_relativelayout: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SMSInviteFriendActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.setting_feedback_relativelayout: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), IssueTypeActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.setting_about_relativelayout: {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), HelpAndAboutActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.setting_clearhistories_relativelayout:
                    // The clear dialog opens only when BackupUtils reports the app is ready.
                    // During a backup or restore the click only logs.
                    if (!BackupUtils.isNotReadyForBackup(getActivity())) {
                        showDialog(dialogClearFailedLoginLists);
                        break;
                    }
                    Logger.debug("MoreFragment", "inBackupRestoreProcess");
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Click on Exit to Judge whether to do an operation dialog box
     */
    public void startLogout() {
        // The first logout shows an explanation dialog and persists "logout_first" as "false".
        // Later logouts skip the dialog. The in-memory flag is cleared too, so a second tap in
        // this session also goes straight to logout.
        ConfigFlags flags = userSession.getLogoutSettings();
        if (flags.enabled) {
            flags.enabled = false;
            PreferenceKeys.putString2("logout_first", "false", getActivity());
            showDialog(dialogLogout);
        } else {
            logout();
        }
    }

    /**
     * Builds and shows one of the three MessageDialogs chosen by the fragment's own dialog ids.
     * Any other id does nothing.
     */
    public void showDialog(int i) {
        switch (i) {
            case dialogClearFailedLoginLists: {
                MessageDialog messageDialog1 = new MessageDialog(getActivity());
                messageDialog1.setTitle(
                        R.string.loginfailedlist_activity_dialog_clean_title);
                messageDialog1.setMessage(
                        R.string.loginfailedlist_activity_dialog_clean_message);
                messageDialog1.setPositiveButton(
                        R.string.loginfailedlist_activity_dialog_clean_ok, new OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Failed logins and the current user's successful logins are
                                // cleared at once on the UI thread. The heavier chat and album
                                // cleanup follows on a background thread.
                                FailedLoginTable.clearFailedLogins(getActivity());
                                SuccessLoginTable.deleteSuccessLoginsByAuthority(AppDataManager.peekInstance().getCurrentUserId(),
                                        getActivity());
                                FriendList list = userSession.getFriends();
                                Iterator iterator = list.iterator();
                                // Each friend's unConCall counter is reset in memory. Positive
                                // values become 0 and other values are left as they are.
                                while (iterator.hasNext()) {
                                    Friend friend1 = (Friend) iterator.next();
                                    if (friend1.unConCall > 0) friend1.unConCall = 0;
                                }

                                // clearUserData runs off the UI thread. It then posts message 12,
                                // and the Handler sends the call-history broadcast and shows the
                                // "history cleared" dialog on its own thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearUserData();
                                        handler.sendEmptyMessage(12);
                                    }
                                }).start();
                            }
                        });
                messageDialog1.setNegativeButton(
                        R.string.loginfailedlist_activity_dialog_clean_cancel, null);
                messageDialog1.show();
                break;
            }
            case dialogLogout: {
                MessageDialog messageDialog = new MessageDialog(getActivity());
                messageDialog.setTitle(R.string.settings_logout);
                messageDialog.setMessage(R.string.settings_logout_first);
                // The dialog's only button calls logout, so this path always ends in a full
                // logout.
                messageDialog.setSinglePositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
                messageDialog.show();
                break;
            }
            case dialogShowHistoryCleared: {
                final MessageDialog dialog = new MessageDialog(getActivity());
                dialog.setTitle(R.string.info);
                dialog.setMessage(getResources().getString(R.string.Key_6102_history_cleared));
                dialog.setSinglePositiveButton(R.string.ok, null);
                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ids for showDialog only. They are declared after use, which Java allows for constant fields
     * in switch labels.
     */
    private final static int dialogClearFailedLoginLists = 1;
    private final static int dialogLogout = 6;
    private final static int dialogShowHistoryCleared = 7;

    /**
     * For a non-null group, collects the server ids of the group's stored messages and asks the
     * server side to delete them. Groups of type 9 or 10 are skipped. Local rows are removed later
     * by clearUserData.
     */
    private void clearGroupHistory(ChatGroup chatGroup) {
        if (chatGroup != null) {
            if (9 == chatGroup.groupType || 10 == chatGroup.groupType)
                return;
            int groupId = chatGroup.id;
            List<ChatGroupMessage> chatGroupMessages = ChatGroupMessageTableOperation
                    .getMessagesByChatGroupId(getActivity(), groupId);

            List<Long> msgServerIds = new ArrayList<Long>();
            HashMap<String, ArrayList<Long>> friendMsgMap = new HashMap<String, ArrayList<Long>>();
            // Own messages (isSelf == 1) go into one list, and the rest are grouped by sender id.
            // For example, self 11, A 12, A 13 and B 14 give msgServerIds [11] and map {A:[12,13],
            // B:[14]}.
            for (ChatGroupMessage chatGroupMessage : chatGroupMessages) {
                if (1 == chatGroupMessage.isSelf) {// my json msg
                    msgServerIds.add(chatGroupMessage.jucoreMsgId);
                } else {
                    if (friendMsgMap.containsKey(chatGroupMessage.kexinId)) {
                        ArrayList<Long> list = friendMsgMap
                                .get(chatGroupMessage.kexinId);
                        list.add(chatGroupMessage.jucoreMsgId);
                    } else {
                        ArrayList<Long> list = new ArrayList<Long>();
                        list.add(chatGroupMessage.jucoreMsgId);
                        friendMsgMap.put(chatGroupMessage.kexinId, list);
                    }
                }
            }
            MsgSendUtil.sendBatchDelete(friendMsgMap);
            // The group's id string is parsed as a long. A non-numeric id throws
            // NumberFormatException out of the background clearing thread.
            MsgSendUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId),
                    msgServerIds, chatGroup.groupType);
        }
    }

    /**
     * Tears the session down in a fixed order. It cancels notifications, disconnects the client,
     * resets the session flags, clears session data and zeroes the stored currentUserId. Only then
     * does it finish every activity and open the RSS intent, or the sign-in screen when there is
     * none.
     */
    private void logout() {
        Logger.debug("appStatus", "logout");
        // The static notification manager may not exist yet, so it is cancelled only when present.
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }

        PrivateDocUtils.formatSize(userSession.getCurrentUserId());

        NoOpHelper cmdHelper = new NoOpHelper();
        cmdHelper.noOp();
        jucore = Jucore.getInstance();
        Crashlytics.log("MoreActivity " + "Disconnect");
        // The client is disconnected before the session flags are reset, so the connection state
        // flags describe an already-closed link.
        jucore.getClientInstance().Disconnect();
        userSession.connectState = 0;
        userSession.connected = false;
        userSession.autoLogin = false;
        userSession.cloudRestoring = false;
        userSession.msgSyncing = false;
        userSession.clearAllData(false);
        // Zeroing the stored id means the next launch finds no signed-in user.
        PreferenceKeys.putInt2("currentUserId", 0, getActivity());

        // All tracked activities finish before the next screen starts, so the back button cannot
        // return into the signed-out session.
        ActivityStack.getInstance().finishAll();
        Intent loginIntent = new Intent(getActivity(), SignInActivity.class);
        Intent intent = RssLauncher.getRssIntent(getActivity());
        startActivity(intent == null ? loginIntent : intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must come first, because later steps use profilePhoto from it, and the cloud flow uses
        // the state it loads.
        loadAccountState();
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        registerCookieReceiver();

        KeyboardUtil.hideKeyboard(getActivity());
        loadProfileImage();

        if (RemindCommentUtil.shouldShowCommentDialog()) {
            RemindCommentUtil.showCommentDialog(getActivity());
        }
        // A fresh callback is registered on each resume with this fragment's Handler. onPause
        // removes it.
        MyClientInstCallback myInst = new MyClientInstCallback(getActivity());
        myInst.registHandler(handler);
        jucore.registInstCallback(myInst);

        privateNumberText.setText(R.string.private_item_number);
        int count = PrivateNumberTableOperation.getPrivateNumberCount(
                String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
        // The "no number" hint shows only when the current user has zero private numbers.
        if (count == 0) {
            noPrivateNumberText.setVisibility(View.VISIBLE);
        } else {
            noPrivateNumberText.setVisibility(View.GONE);
        }

        NotificationSettings settings = new NotificationSettings();
        // When needNotification returns true the tip icon hides. When it returns false the icon
        // shows.
        if (settings.needNotification("", 6))
            notificationTipView.setVisibility(View.GONE);
        else
            notificationTipView.setVisibility(View.VISIBLE);
    }

    private void registerCookieReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                "ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
        // The flagged overload exists from API 33 on. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from within this app. Older versions require the app's own signature
        // permission of the sender instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(cookieReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(cookieReceiver, intentFilter,
                    BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private void loadProfileImage() {
        // An empty photoId, or a photo that fails to load, both fall back to the default contact
        // drawable.
        if (!StringUtil.isEmpty(profilePhoto.photoId)) {
            Bitmap bitmap = profilePhoto.loadPhoto();
            if (bitmap != null) {
                personalImageView.setImageBitmap(BitmapUtil.toRoundedBitmap(
                        bitmap, 2000));
            } else {
                personalImageView
                        .setImageResource(R.drawable.contact_friend_bg);
            }
        } else {
            personalImageView.setImageResource(R.drawable.contact_friend_bg);
        }
    }

    /**
     * Called on a background thread from the clear dialog. It marks missed calls read and clears
     * each chat group and then the group rows. It deletes album files and rows of both album types
     * and the private history and secretary data. It finishes by broadcasting a badge update and
     * cancelling all notifications.
     */
    public void clearUserData() {
        // clear miss calls;
        CallLogDb.markMissedCallsReadByKId(getActivity(), AppDataManager.peekInstance().getCurrentUserId());
        // clear chat data from database and files
        List<ChatGroup> cgList = ChatGroupDao.getChatGroupsOfCurrentUser();
        // Server-side deletes for each group are requested before the group rows are removed
        // below, because clearGroupHistory reads messages by group id.
        for (ChatGroup chatGroup : cgList) {
            clearGroupHistory(chatGroup);
        }

        ChatGroupDao.removeChatGroupsByAuthority(getActivity(), AppDataManager.peekInstance().getCurrentUserId());

        // delete encrypt and compress web album of database and sdcards
        ArrayList<AlbumData> type2List = AlbumDataDao.queryType2Albums(getActivity());
        // Each album's title is used as its file path. Both the file and its derived copy are
        // deleted before the album row.
        for (int i = 0; i < type2List.size(); i++) {
            AlbumData album = type2List.get(i);
            String picPath = album.title;
            if (!StringUtil.isEmpty(picPath)) {
                // For example, "/x/fcompress/a.jpg" becomes "/x/scompress/a.jpg". A path without
                // "fcompress" is unchanged, so the same file is targeted twice.
                String compressPath = picPath.replace("fcompress", "scompress");
                File file1 = new File(picPath);
                File file2 = new File(compressPath);
                FileUtil.deleteFile(file1);
                FileUtil.deleteFile(file2);
            }
            AlbumDataDao.deleteAlbumById(String.valueOf(album.albumId), getActivity());
        }
        // The list is only local, so clearing it just drops the references.
        type2List.clear();

        // delete encrypt and compress sdcard album of database and sdcards
        ArrayList<AlbumData> type5List = AlbumDataDao.queryType5Albums(getActivity());
        // Same steps as the type-2 loop, applied to the type-5 albums.
        for (int i = 0; i < type5List.size(); i++) {
            AlbumData album = type5List.get(i);
            String picPath = album.title;
            if (!StringUtil.isEmpty(picPath)) {
                String compressPath = picPath.replace("fcompress", "scompress");
                File file1 = new File(picPath);
                File file2 = new File(compressPath);
                FileUtil.deleteFile(file1);
                FileUtil.deleteFile(file2);
            }
            AlbumDataDao.deleteAlbumById(String.valueOf(album.albumId), getActivity());
        }

        // delete database
        PrivateHistoryTable.deleteHistoryByUser(String.valueOf(AppDataManager.peekInstance().getCurrentUserId()));
        // Deletes every secretary record through SecretaryDao, with no user filter in the call.
        SecretaryDao.deleteAllSecretary(getActivity());

        // The bottom counters are told to refresh after the data is gone, so badges drop to the
        // new counts.
        BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, getActivity());
        ((NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Runs on the main thread for the actions registered in registerCookieReceiver. Each branch
     * reads "errCode" with -1 as default, so a missing code falls to the default case and does
     * nothing.
     */
    private BroadcastReceiver cookieReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE"
                    .equals(intent.getAction())) {
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                    case 0:
                        secureCookie = SettingDao.getSetting(
                                PreferenceKeys.bindedEmailKey, getActivity());
                        // After a successful cookie set, the binding value is reloaded and the key
                        // upload runs on its own thread.
                        KeysUploadThread task = new KeysUploadThread(
                                getActivity(), AppDataManager.peekInstance().kexinData, secureCookie);
                        task.start();
                        break;
                    default:
                        break;
                }
            } else if ("ws.cysano.im.model.constant.SET_SPACEURL"
                    .equals(intent.getAction())) {
                int ret = intent.getIntExtra("errCode", -1);
                switch (ret) {
                    case 0:
                        // save cookie
                        SecureStorageHelper.saveSecureString(getActivity(), AppDataManager.peekInstance().secureCookie);

                        // get encrypt aes, and convert to byte array.
                        Message toCloudOp = handler.obtainMessage();
                        // Code 601 makes the Handler dismiss the loading dialog and open the cloud
                        // chooser or the subscription page.
                        toCloudOp.what = 601;
                        toCloudOp.obj = AppDataManager.peekInstance().aesKey;

                        // The AES key is stored as URL-safe Base64 without line breaks, so '-' and
                        // '_' replace '+' and '/'.
                        StorageConstants.cloudEncryptValue = Base64.encodeToString(
                                AppDataManager.peekInstance().aesKey, Base64.URL_SAFE
                                        | Base64.NO_WRAP);

                        SettingDao.saveSetting(
                                StorageConstants.cloudEncryptKeyKey,
                                StorageConstants.cloudEncryptValue, getActivity());

                        Logger.debug("CloudKeyAccessManager", "\u83b7\u53d6cloud aes key");


                        Md5Hasher md5 = new Md5Hasher();
                        byte[] aesHash = md5.md5Bytes(AppDataManager.peekInstance().aesKey);
                        // The MD5 of the key is 16 bytes, which encodes to 24 characters including
                        // the "==" padding. That string becomes the cache directory name.
                        StorageConstants.userCacheDir = Base64.encodeToString(
                                aesHash, Base64.URL_SAFE | Base64.NO_WRAP);

                        StorageConstants.emptyTextB = secureCookie;
                        StorageConstants.emptyTextA = SettingDao.getSetting(
                                StorageConstants.cloudSpaceUrlKey, getActivity());
                        // Sent only after the static fields are filled, so the Handler's 601 case
                        // sees the new values.
                        handler.sendMessage(toCloudOp);
                        break;
                    default:
                        break;
                }
            } else if ("ws.cysano.im.model.constant.GET_SPACEURL"
                    .equals(intent.getAction())) {
                int ret = intent.getIntExtra("errCode", -1);
                // The loading dialog is shown for any errCode in this branch. Only code 0 stores
                // the cookie and the URL and starts key verification.
                showLoading();
                switch (ret) {
                    case 0:
                        String cookie = intent
                                .getStringExtra("extra_user_secure_cookie");

                        // save cookie
                        SecureStorageHelper.saveSecureString(context, cookie);

                        // save url
                        String spaceUrl = intent
                                .getStringExtra("extra_user_space_url");
                        if (spaceUrl != null) {
                            SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey,
                                    spaceUrl, context);
                        }

                        CloudKeyVerifier cKeyAccessManager = new CloudKeyVerifier(
                                getActivity(), handler, secureCookie);
                        cKeyAccessManager.verifyKeys(cookie);

                        break;
                    default:
                        break;
                }
            } else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD"
                    .equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                Bundle bundle__ = new Bundle();
                switch (errCode) {
                    case 0:
                        // On success the cookie is stored securely and in the session singleton.
                        // Its dot-separated parts are kept as well, and the optional space URL is
                        // saved before the keys are verified.
                        showLoading();
                        String cookie = intent
                                .getStringExtra("extra_cookie");

                        // save cookie
                        SecureStorageHelper.saveSecureString(context, cookie);
                        AppDataManager.peekInstance().secureCookie = cookie;
                        // Splits on literal dots. For example, "a.b.c" gives ["a","b","c"]. The
                        // split needs the "extra_cookie" extra to be present.
                        String[] cookieParts = cookie.split("\\.");
                        AppDataManager.peekInstance().cookieParts = cookieParts;

                        // save url
                        String spaceUrl = intent
                                .getStringExtra("extra_user_space_url");
                        if (spaceUrl != null) {
                            SettingDao.saveSetting(StorageConstants.cloudSpaceUrlKey,
                                    spaceUrl, context);
                        }

                        // The verifier is built with the fragment's binding value, while
                        // verifyKeys receives the new cookie.
                        CloudKeyVerifier cKeyAccessManager = new CloudKeyVerifier(
                                getActivity(), handler, secureCookie);
                        cKeyAccessManager.verifyKeys(cookie);
                        break;
                    case 80853:
                        superPasswordLeftTimes = intent.getIntExtra(
                                "extra_left_time", -1);
                        bundle__.putInt("superpasswordTryLoginleftTimes",
                                superPasswordLeftTimes);
                        // Three or more attempts left show the limit dialog, and one or two show
                        // the warning dialog. For example, 2 shows the warning, and 0 or -1 shows
                        // nothing.
                        boolean shouldShow3 = superPasswordLeftTimes >= 3;
                        if (shouldShow3) {
                            MasterPasswordDialogs.showLoginError(dialogTryLoginLimit,
                                    getActivity(), bundle__);
                            break;
                        }
                        boolean shouldShow1 = superPasswordLeftTimes >= 1;
                        if (shouldShow1) {
                            MasterPasswordDialogs.showLoginError(dialogTryLoginWarn,
                                    getActivity(), bundle__);
                            break;
                        }
                        break;
                    case 80866:
                        int leftSeconds = intent.getIntExtra(
                                "extra_left_hour", -1);
                        // The extra is treated as seconds and rounded up to hours. For example,
                        // 5400 gives 1.5 and then 2. A missing extra (-1) gives 0.
                        superPasswordLeftHours = (int) Math.ceil(leftSeconds / 3600.0);
                        bundle__.putInt("leftSuperpasswordLoginHours",
                                superPasswordLeftHours);
                        MasterPasswordDialogs.showLoginError(dialogSuperPasswordLocked,
                                getActivity(), bundle__);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Messages come from the clearing thread, the receiver, the verifier
     * and the registered client callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the fragment is being removed or detached are dropped, since
            // every case needs an attached activity.
            if (isRemoving() || getActivity() == null) {
                return;
            }

            switch (msg.what) {
                case 2:
                    logout();
                    break;
                case 6: {
                    Bundle data = msg.getData();
                    // A search response flagged as an error is only logged.
                    if (data.getBoolean("error")) {
                        Logger.info("AutoAddFriend", " HandlerConstans.WHAT_OnSearchUserResponse error");
                        break;
                    }
                    Serializable serializable = data.getSerializable("friend");
                    Friend friend = (Friend) serializable;
                    FriendList pendingFriends = AppDataManager.peekInstance().getPendingFriends();
                    FriendList friends = AppDataManager.peekInstance().getFriends();
                    // The null check on the serialized friend comes before any field is read, so a
                    // missing "friend" entry ends the case safely.
                    if (serializable == null) {
                        Logger.info("AutoAddFriend", "no matched friend");
                        break;
                    }
                    // A found user is auto-added only when it is neither the current user nor
                    // already a pending or confirmed friend. It also needs an inviter id stored in
                    // the auto-invite map.
                    if (AppDataManager.peekInstance().getOrCreateUserSettings().kexinId != friend.kID
                            && pendingFriends.getFriendById(Long.valueOf(friend.kID)) == null
                            && friends.getFriendById(Long.valueOf(friend.kID)) == null) {
                        Logger.info("AutoAddFriend", " sendAutoInviteMessage");
                        // The map is keyed by the found user's id as a string. The stored value is
                        // parsed as the inviter id passed with the invite.
                        String friendId = userSession.getAutoInviteMap().get("" + friend.kID);
                        Logger.info("AutoAddFriend", "friendID==" + friendId);
                        if (!StringUtil.isEmpty(friendId)) {
                            long inviterId = Long.parseLong(friendId);
                            Friend newFriend = new Friend();
                            newFriend.nickName = "";
                            newFriend.userId = friend.userId;
                            newFriend.kID = friend.kID;
                            AutoAddFriendActivity.addFriend(newFriend, getActivity());
                            Logger.warn("AutoAddFriend", "nickName is null------dev");
                            FriendInviteSender.sendInviteMessageWithId(friend.userId, inviterId, getActivity());
                        }
                    }
                    break;
                }
                case 12: {
                    Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
                    // The broadcast is limited to this package before it is sent. The confirmation
                    // dialog then closes the clearing flow.
                    intent.setPackage(getActivity().getPackageName());
                    AppDataManager.peekInstance().getContext().sendBroadcast(intent);
                    showDialog(dialogShowHistoryCleared);
                    break;
                }
                // Shows a timeout notice with a single OK button.
                case 16: {
                    MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSinglePositiveButton(R.string.ok, null);
                    dialog.show();
                    break;
                }
                // Dismisses the loading dialog, then opens the chooser when a product id exists.
                // Otherwise it starts the subscription page.
                case 601:// success get cookie
                    dismissLoading();
                    String productId = getCloudProductId();
                    if (!StringUtil.isEmpty(productId)) {
                        Intent intent = new Intent(getActivity(),
                                CloudOperationChooseActivity.class);
                        intent.putExtra("productId", productId);
                        startActivity(intent);
                    } else {
                        // The subscription page starts for a result only while the fragment is
                        // resumed. A message handled at another time opens nothing.
                        if (isResumed()) {
                            Intent intent = new Intent(getActivity(),
                                    CloudPlanSubscribeActivity.class);
                            startActivityForResult(intent, requestCodeCloudPlan);
                        }
                    }
                    break;
                case 602: {// get cookie failed
                    // Reports failure through a toast only. The loading dialog is left as it is in
                    // this case.
                    ToastUtil.show(
                            getActivity(),
                            "\u83b7\u53d6CloudEncrypt AES key\u5931\u8d25\uff0c\u7a0d\u540e\u518d\u8bd5\uff01");
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration made in onResume.
        jucore.unRegistInstCallback();
        try {
            // The exception is swallowed, so unregistering a receiver that is not registered does
            // not crash onPause.
            getActivity().unregisterReceiver(cookieReceiver);
        } catch (Exception e) {
        }
    }

    private void dismissLoading() {
        // Dismisses the dialog only when it exists and is showing, and the host activity is not
        // finishing.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void showLoading() {
        // Shows the dialog only when it exists and is not yet showing, and the host activity is
        // not finishing. A repeat call while it is showing does nothing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }
        }
    }

    private String getCloudProductId() {
        // An empty value means no cloud plan is held. The backup click, Handler case 601 and
        // onActivityResult all branch on that.
        return CloudPackageSettings.getVaultType(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After a successful purchase, a non-empty product id logs a purchase event and opens
            // the chooser with that id. A cancelled or empty result does nothing.
            case requestCodeCloudPlan:
                if (resultCode == Activity.RESULT_OK) {
                    String productId = getCloudProductId();
                    if (!StringUtil.isEmpty(productId)) {
                        AnalyticsReporter.sendEvent(getActivity(), "Cloud Storage",
                                "buy_ok_cloud_storage_" + productId, null, 0);
                        Intent intent = new Intent(getActivity(), CloudOperationChooseActivity.class);
                        intent.putExtra("productId", productId);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

}
