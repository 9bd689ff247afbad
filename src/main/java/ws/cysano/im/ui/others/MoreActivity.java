/*
 * Builds and drives the "More" settings screen: it binds the menu rows, hides or shows them from
 * stored preferences and account state, and routes each tap to another screen or action. Clearing
 * history runs on a worker thread and reports back through `handler`. Logout disconnects the
 * client, resets the session and returns to sign-in. Cloud backup is a chain: a tap first checks
 * the stored space URL and encryption value, then may verify keys through `CloudKeyVerifier`;
 * `actionReceiver` and `handler` carry the replies until the backup choose or subscribe screen
 * opens. `onResume` registers the receiver and client callback, and `onPause` removes them, so
 * replies only arrive while the screen is in front.
 */
package ws.cysano.im.ui.others;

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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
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
import ws.cysano.im.database3.SuccessLoginTable;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.AnalyticsTracker;
import ws.cysano.im.analytics.BuyTracker;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.ActivityStack;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.chat.NoOpHelper;
import ws.cysano.im.model.cloud.CloudKeyVerifier;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.friends.Friend;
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
import ws.cysano.im.ui.view.BaseActivity;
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

public class MoreActivity extends BaseActivity implements OnClickListener {
	/**
	 * Holds the `hasSuperPasswordKey` preference, reloaded in `refreshState`; it picks between the
	 * guide and the backup flow on a backup tap.
	 */
	private boolean isCloudBound;

	ImageView avatarImageView;
	private RelativeLayout privateNumberLayout, backupLayout, rateLayout,
			securityLayout, feedbackLayout, inviteLayout, aboutLayout,
			clearHistoriesLayout, testAlbumLayout, notificationLayout,
			appearanceLayout, recommendLayout, advertiseLayout;
	private TextView cloudNewTextView;
	private TextView privateTextView;
	private TextView advancedTextView, noPrivateNumberDetailTextView;
	private Button logoutButton;
	private ImageView helpImageView;
	private ImageView notificationBadgeImageView;
	private ImageView unbindImageView;

	private RelativeLayout icon360Layout;

	/**
	 * Settings object from `getOrCreateUserSettings`, set in `refreshState`; `refreshAvatar` reads
	 * its photo id, so it must be set first.
	 */
	private UserProfile userPhotoHolder;
	/**
	 * Value of `getAccountState` for the current account; 0 shows the backup row, and 0 or 1
	 * narrows when the unbind marker is shown.
	 */
	private int leftTimes;
	/**
	 * Value of the `bindedEmailKey` preference; empty means no email is bound, which sends a
	 * backup tap to the email-link guide when the super password is on.
	 */
	private String secureCookie;
	private int leftSuperPasswordTimes, leftSuperPasswordHours;

	/**
	 * Dialog ids: 7 is used with `showSettingDialog`, while 8 and 9 are passed to
	 * `MasterPasswordDialogs.showLoginError`.
	 */
	private final int historyClearedDialogType = 7,
			attemptsWarningDialogType = 8, hoursLockDialogType = 9;

	private Jucore jucore;
	/**
	 * Request code for the subscribe screen, matched in `onActivityResult`.
	 */
	private final int cloudPlanRequestCode = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without app initialization no layout is set and no views are bound.
		if (!super.isAppInitialized()) {
			return;
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting);
		jucore = Jucore.getInstance();
		initViews();
		initAdvertiseViews();
	}

	/**
	 * Shows the recommend row only for channels outside a fixed set, compared after lowercasing;
	 * an empty channel hides it too. The advertise row stays hidden when `AdActivity.emptyChannel`
	 * is empty or equals `channelHiCloud`. Otherwise the icon row gets a background matching the
	 * channel constant, and a tap opens that channel's download address in a viewer.
	 */
	private void initAdvertiseViews() {
		recommendLayout = (RelativeLayout) findViewById(R.id.setting_recommand_relativelayout);
		recommendLayout.setOnClickListener(this);
		String channel = FileUtil.getChannel(this);
		channel = channel.toLowerCase();
		if (channel.equals("opera") || channel.equals("sanxing")
				|| channel.equals("googleplay") || "".equals(channel)) {
			recommendLayout.setVisibility(View.GONE);
		} else {
			recommendLayout.setVisibility(View.VISIBLE);
		}
		advertiseLayout = (RelativeLayout) this
				.findViewById(R.id.setting_advertise_relativelayout);
		if ("".equals(AdActivity.emptyChannel)
				|| AdActivity.channelHiCloud.equals(AdActivity.emptyChannel)) {
			advertiseLayout.setVisibility(View.GONE);
		} else {

			icon360Layout = (RelativeLayout) findViewById(R.id.setting_360_icon_relativelayout);
			icon360Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Two channel constants share one download address, a third has its own, and
					// any other channel ignores the tap.
					if (AdActivity.emptyChannel.equals(AdActivity.channel91)
							|| AdActivity.emptyChannel
									.equals(AdActivity.channel91Android)) {
						Uri uri = Uri
								.parse("http://dl.sj.91.com/business/91soft/91assistant_Andphone181.apk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} else if (AdActivity.emptyChannel
							.equals(AdActivity.channel360)) {
						Uri uri = Uri
								.parse("http://down.360safe.com/360mobilemgr/360box_web.apk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				}
			});
			if (AdActivity.emptyChannel.equals(AdActivity.channel91)) {
				icon360Layout.setBackgroundResource(R.drawable.setting_91_icon);
				icon360Layout.setVisibility(View.VISIBLE);
			} else if (AdActivity.emptyChannel.equals(AdActivity.channel360)) {
				icon360Layout.setBackgroundResource(R.drawable.setting_360_icon);
			} else if (AdActivity.emptyChannel
					.equals(AdActivity.channel91Android)) {
				icon360Layout
						.setBackgroundResource(R.drawable.setting_91_android_icon);
				icon360Layout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!super.isAppInitialized()) {
		}
	}

	/**
	 * Binds views and sets this activity as click handler for each row; `onClick` switches on the
	 * view id, so a row without a listener here never reaches it.
	 */
	private void initViews() {
		advancedTextView = (TextView) findViewById(R.id.setting_advanced_textview);

		logoutButton = (Button) findViewById(R.id.setting_logout_button);
		logoutButton.setOnClickListener(this);

		avatarImageView = (ImageView) findViewById(R.id.setting_personal_imageview);

		helpImageView = (ImageView) findViewById(R.id.more_help_iv);
		helpImageView.setOnClickListener(this);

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

		privateNumberLayout = (RelativeLayout) findViewById(R.id.setting_advanced_relativelayout);
		privateNumberLayout.setOnClickListener(this);

		backupLayout = (RelativeLayout) findViewById(R.id.setting_backup_relativelayout);
		backupLayout.setOnClickListener(this);

		// Rebinds the field to the private-number row, so later uses of `privateNumberLayout`
		// refer to this row.
		privateNumberLayout = (RelativeLayout) findViewById(R.id.setting_rl_private_number);
		privateNumberLayout.setOnClickListener(this);
		privateTextView = (TextView) findViewById(R.id.tv_private);

		notificationBadgeImageView = (ImageView) findViewById(R.id.setting_notification_wurao_iv);

		unbindImageView = (ImageView) findViewById(R.id.setting_personal_unbind_iv);

		noPrivateNumberDetailTextView = (TextView) findViewById(R.id.no_private_number_detail_tv);

		cloudNewTextView = (TextView) findViewById(R.id.setting_cloud_new_textview);
	}

	private AppDataManager userSession;

	/**
	 * Reloads session state on each resume and sets row visibility from it. Unbind marker: with
	 * `leftTimes` 1, or 0 while bound, it shows only when the super password is on and no email is
	 * bound; any other `leftTimes`, or 0 while unbound, always shows it. Example: `leftTimes` 0,
	 * unbound, gives visible. The wait dialog is created here, so show and dismiss do nothing
	 * before the first resume.
	 */
	private void refreshState() {
		userSession = AppDataManager.getInstance(this);
		userPhotoHolder = userSession.getOrCreateUserSettings();
		leftTimes = AppDataManager.peekInstance().getAccountState(userSession.getCurrentAccount(), this);
		secureCookie = PreferenceKeys.getString2(PreferenceKeys.bindedEmailKey,
				this);
		isCloudBound = PreferenceKeys.getBooleanDefaultFalse(
				PreferenceKeys.hasSuperPasswordKey, this);
		if ((leftTimes == 0 && isCloudBound) || leftTimes == 1) {
			if (SuperPassword.isSuperPasswordEnabled()
					&& StringUtil.isEmpty(secureCookie)) {
				unbindImageView.setVisibility(View.VISIBLE);
			} else {
				unbindImageView.setVisibility(View.GONE);
			}
		} else {
			unbindImageView.setVisibility(View.VISIBLE);
		}

		updateAdvancedText();
		if (leftTimes == 0) {
			backupLayout.setVisibility(View.VISIBLE);
		} else {
			backupLayout.setVisibility(View.GONE);
		}
		waitDialog = new LoadingDialog(this);

		// The "new" label stays until the backup row has been tapped, which sets
		// `clickInCloudStorageViewFlag`.
		if (!PreferenceKeys.getBooleanDefaultFalse(
				PreferenceKeys.clickInCloudStorageViewFlag, this)) {
			cloudNewTextView.setVisibility(View.VISIBLE);
		} else {
			cloudNewTextView.setVisibility(View.GONE);
		}
		
	}

	private void updateAdvancedText() {
		if (PremiumFeatures.isPremiumPurchased()) {
			advancedTextView.setText(R.string.gift_premium_advance);
		} else {
			advancedTextView.setText(R.string.advan_ver_title);
		}
	}

	@Override
	public void onClick(View v) {
		// A second tap within the guard's window is dropped, so a double tap cannot start two
		// screens.
		if (DoubleClickGuard.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.setting_logout_button:
			MessageDispatcher.resume();

			startLogout();
			break;
		case R.id.setting_advanced_relativelayout:
			// Tags the purchase source before opening the premium screen; vault builds use their
			// own premium screen.
			BuyTracker.setPrefix("pfBuy_from_more");
			Intent intent = new Intent(this, AdvancedVersionActivity.class);
			if (AppPackageUtil.isVaultApp(this)) {
				intent = new Intent(this, VaultAdvancedVersionActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.setting_security_relativelayout:
			Intent intent2 = new Intent();
			intent2.setClass(this, SecuritySettingsActivity.class);
			startActivity(intent2);
			break;
		case R.id.setting_appearance_relativelayout:
			Intent intentAp = new Intent();
			intentAp.setClass(this, AppearanceActivity.class);
			startActivity(intentAp);
			break;
		case R.id.more_help_rl:
		case R.id.more_help_iv:
			Intent intenth = new Intent();
			intenth.setClass(this, HelpActivity.class);
			startActivity(intenth);
			break;
		case R.id.setting_notification_relativelayout:
			Intent intent3 = new Intent();
			intent3.setClass(this, NotificationsActivity.class);
			startActivity(intent3);
			break;
		case R.id.setting_invite_relativelayout:
			Intent intent4 = new Intent();
			intent4.setClass(this, SMSInviteFriendActivity.class);
			startActivity(intent4);
			break;
		case R.id.setting_feedback_relativelayout:
			Intent intent5 = new Intent();
			intent5.setClass(this, IssueTypeActivity.class);
			startActivity(intent5);
			break;
		case R.id.setting_about_relativelayout:
			Intent intent6 = new Intent();
			intent6.setClass(this, HelpAndAboutActivity.class);
			startActivity(intent6);
			break;
		case R.id.setting_recommand_relativelayout:
			Intent intent7 = new Intent(this, RecommendAppActivity.class);
			startActivity(intent7);
			break;
		case R.id.setting_rate_relativelayout:
			String channel = FileUtil.getChannel(this);
			String gotoMarketAddress = new ChannelAddressReader()
					.getRateAddress(this, channel);
			// An empty address from the reader means no store for this channel, and the tap does
			// nothing.
			if (!"".equals(gotoMarketAddress)) {
				String packageName = this.getPackageName();
				// Swaps the base package name in the address for the running package, so the store
				// page opened matches this install.
				gotoMarketAddress = gotoMarketAddress.replace("ws.cysano.im",
						packageName);
				Uri uri = Uri.parse(gotoMarketAddress);
				Intent intent8 = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent8);
			}
			break;
		case R.id.setting_testalbum_relativelayout:
			Intent intent9 = new Intent(this, TempMainUI.class);
			startActivity(intent9);
			break;
		case R.id.setting_personal_relativelayout:
			Intent intent10 = new Intent(this, MyAccountActivity.class);
			startActivity(intent10);
			break;
		// Guide gating comes first. With the super password on and no email, the email-link guide
		// opens. With it off and unbound, the cloud guide opens. If bound but the cloud guide is
		// unfinished, the cloud guide opens as well. Every other case falls through to the backup
		// logic below.
		case R.id.setting_backup_relativelayout:
			if (SuperPassword.isSuperPasswordEnabled()) {
				if (StringUtil.isEmpty(secureCookie)) {
					startActivity(new Intent(this, GuidePageLinkEmailActivity.class));
					return;
				} 
			} else if (!isCloudBound) {
				Intent intentCloud = new Intent(this, GuidePageCloudStorageActivity.class);
				intentCloud.putExtra("everyShow", true);
				startActivity(intentCloud);
				dismissWaitDialog();
				return;
			} else if (isCloudBound) {
				if (!GuideManager.isCloudGuideDone()) {
					Intent intentCloud = new Intent(this, GuidePageCloudStorageActivity.class);
					intentCloud.putExtra("everyShow", true);
					startActivity(intentCloud);
					dismissWaitDialog();
					return;
				} 
			} 
			
			// Marks the row as visited so `refreshState` hides the "new" label next time.
			PreferenceKeys.putBoolean2(
					PreferenceKeys.clickInCloudStorageViewFlag, true, this);
			
			
			String cloudSpaceUrl = PreferenceKeys.getString2(
					StorageConstants.cloudSpaceUrlKey, this);
			// Loads the stored encryption value into the shared `StorageConstants` slot, which
			// backup screens read later.
			StorageConstants.cloudEncryptValue = PreferenceKeys.getString2(
					StorageConstants.cloudEncryptKeyKey, this);
			// Both a space URL and an encryption value stored means keys are ready. A stored
			// product id then leads to the expired screen when the left time is 0 or less, or to
			// the choose screen otherwise. No product id opens the subscribe screen for a result.
			if (!StringUtil.isEmpty(cloudSpaceUrl) 
					&& !StringUtil.isEmpty(StorageConstants.cloudEncryptValue)) {
				StorageConstants.emptyTextB = secureCookie;
				StorageConstants.emptyTextA = cloudSpaceUrl;
				String productId = getCloudProductId();
				if (!StringUtil.isEmpty(productId)) {
					long times = CloudPackageSettings.getTimeValue(this,
							PreferenceKeys.cloudPackageLeftTimeKey);
					if (times <= 0) {
						startActivity(new Intent(this, CloudBackupExpiredActivity.class));
					} else {
						Intent intentChoose = new Intent(this,
								CloudOperationChooseActivity.class);
						intentChoose.putExtra("productId", productId);
						startActivity(intentChoose);
					}
				} else {
					AnalyticsReporter.sendEvent(this, "Cloud Storage",
							"enter_buy_cloud_storage_view", null, 0L);
					startActivityForResult(new Intent(this,
							CloudPlanSubscribeActivity.class), cloudPlanRequestCode);
				}
				return;
			} else {
				// Keys are not ready: with no stored secure string, error dialog 16 is shown.
				// Otherwise the wait dialog shows and `CloudKeyVerifier` runs; its replies come
				// back through `handler` and `actionReceiver`. A false return shows the same error
				// dialog.
				String emptyTextB = SecureStorageHelper.loadSecureString(this);
				if (emptyTextB == null) {
					MasterPasswordDialogs.showLoginError(16, this, null);
				} else {
					showWaitDialog();
					CloudKeyVerifier verifier = new CloudKeyVerifier(this,
							handler, secureCookie);
					boolean result = verifier.verifyKeys(emptyTextB);
					if (!result) {
						Logger.log("MoreActivity", "random key null . dialog again .Let user set again");
						MasterPasswordDialogs.showLoginError(16, this, null);
					}
				}
			}
			break;
		case R.id.setting_rl_private_number:
			// While the gift-number manager is busy, the row only shows a toast.
			if(!GiftPhoneNumberManager.getInstance().isIdle())
			{
				Logger.log("MoreActivity", "can not enter PrivateNumber");
				Toast.makeText(this, getString(R.string.Key_7000), Toast.LENGTH_SHORT).show();
				return;
			}
			
			AnalyticsTracker.setPrefix("ppnBuy_from_more");
			// Users who own a number, or who have seen the new-number guide once, go to the
			// manager screen. That happens only with an active number or when refill is not
			// blocked; otherwise the tap does nothing. Other users get the guide.
			if (GuideManager.hasPrivateNumber() || PreferenceKeys.getBooleanDefaultFalse(
					GuideKeys.newPrivateNumberOnce, this)) {
				AnalyticsReporter.sendEvent(this,"Private Number","点击私密号码行事件(更多)",null,0L);
				boolean independHasActiveNum = PrivateNumberTableOperation
						.hasActivePhoneNumber(String.valueOf(AppDataManager
								.peekInstance().getCurrentUserId()));
				if (independHasActiveNum || !PrivateNumberUtils.shouldBlockRefill(this)) { 
					GuideKeys.blankValue = GuideKeys.moreProfileGiftBuyNumberEnter;
					Intent intentPrivate = new Intent(this,
							PrivatePhoneNumberManagerActivity.class);
					startActivity(intentPrivate);
				} 
			} else {
				startActivity(new Intent(this, GuidePageNewPrivateNumberActivity.class));
			}
			break;
		case R.id.setting_clearhistories_relativelayout:
			// Clearing is refused during backup or restore, since it deletes the same records.
			if (!BackupUtils.isNotReadyForBackup(this)) {
				showSettingDialog(1);
			}else{
				Logger.log("MoreActivity", "inBackupRestoreProcess");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The first logout shows an explanatory dialog whose OK button logs out. The flag is cleared
	 * in memory and `logout_first` is stored as "false", so later logouts skip the dialog.
	 */
	public void startLogout() {
		/* 判断是否是第一次登陆 */
		ConfigFlags configFlags = userSession.getLogoutSettings();

		if (configFlags.enabled) {
			configFlags.enabled = false;
			PreferenceKeys.putString2("logout_first", "false", this);
			showSettingDialog(6);
		} else {
			performLogout();
		}
	}

	/**
	 * Id 1 asks to confirm clearing history, id 7 reports that clearing is done, and id 6 is the
	 * first-logout notice; other ids show nothing.
	 */
	protected void showSettingDialog(int id) {
		switch (id) {
		case 1:// 清空历史记录
			MessageDialog MessageDialog1 = new MessageDialog(MoreActivity.this);
			MessageDialog1.setTitle(R.string.loginfailedlist_activity_dialog_clean_title);
			MessageDialog1.setMessage(R.string.loginfailedlist_activity_dialog_clean_message);

			MessageDialog1.setPositiveButton(
					R.string.loginfailedlist_activity_dialog_clean_ok,
					new android.view.View.OnClickListener() {
						// Failed and successful login lists and unanswered-call counters are
						// cleared on the UI thread. The slower record and file deletion runs on a
						// new thread, which posts message 12 so the done dialog appears on the
						// main thread.
						@Override
						public void onClick(View v) {
							// 清空失败登录
							FailedLoginTable.clearFailedLogins(MoreActivity.this);
							// 清空登录成功列表
							SuccessLoginTable
									.deleteSuccessLoginsByAuthority(
											AppDataManager.peekInstance()
													.getCurrentUserId(),
											MoreActivity.this);

							// 设置所有unConCall为0
							ArrayList<Friend> friends = userSession
									.getFriends();
							for (Friend friend : friends) {
								if (friend.unConCall > 0) {
									friend.unConCall = 0;
								}
							}
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									// 清除所有历史记录，包括albums,icloud
									clearAllHistories();
									handler.sendEmptyMessage(12);
								}
							});
							thread.start();
						}
					});
			MessageDialog1
					.setNegativeButton(
							R.string.loginfailedlist_activity_dialog_clean_cancel,
							null);
			MessageDialog1.show();
			break;
		case historyClearedDialogType:
			MessageDialog MessageDialog = new MessageDialog(this);
			MessageDialog.setTitle(R.string.info);
			MessageDialog.setMessage(this.getResources().getString(
					R.string.Key_6102_history_cleared));
			MessageDialog.setSinglePositiveButton(R.string.ok,null);
			MessageDialog.show();

			break;
		case 6: { // logout
			MessageDialog messageDialog = new MessageDialog(this);
			messageDialog.setTitle(R.string.settings_logout);
			messageDialog.setMessage(R.string.settings_logout_first);
			messageDialog.setSinglePositiveButton(R.string.ok,
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							performLogout();
						}
					});
			messageDialog.show();
		}
			break;
		}
	}

	/**
	 * 清空群组的聊天记录。 <br>
	 */
	private void clearGroupHistory(ChatGroup chatGroup) {
		// Group types 9 and 10 and null groups are skipped. For the rest, own messages (`isSelf`
		// 1) go into one list and others are grouped by sender id. Example: sender A with ids 5
		// and 7 plus own id 9 gives map {A:[5,7]} and list [9]. Both are sent as delete requests,
		// and `groupId` must parse as a long.
		if (chatGroup != null && 9 != chatGroup.groupType && 10 != chatGroup.groupType) {
			List<ChatGroupMessage> msgList = ChatGroupMessageTableOperation
					.getMessagesByChatGroupId(this, chatGroup.id);

			List<Long> localMsgIdList = new ArrayList<Long>();
			HashMap<String, ArrayList<Long>> deleteMsgIdsMap = new HashMap<String, ArrayList<Long>>();

			for (ChatGroupMessage msg : msgList) {
				if (1 == msg.isSelf) {
					localMsgIdList.add(msg.jucoreMsgId);
				} else {
					if (deleteMsgIdsMap.containsKey(msg.kexinId)) {
						deleteMsgIdsMap.get(msg.kexinId).add(msg.jucoreMsgId);
					} else {
						ArrayList<Long> msgIds = new ArrayList<Long>();
						msgIds.add(msg.jucoreMsgId);
						deleteMsgIdsMap.put(msg.kexinId, msgIds);
					}
				}
			}

			MsgSendUtil.sendBatchDelete(deleteMsgIdsMap);
			MsgSendUtil.sendSenderDelete(Long.parseLong(chatGroup.groupId),
					localMsgIdList, chatGroup.groupType);
		}
	}

	/**
	 * Created on the main thread with no looper argument, so messages from the worker thread and
	 * the client callback are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 登出
				performLogout();
				break;
			// Sent after `clearAllHistories`: broadcasts a call-history refresh limited to this
			// package, then shows the done dialog.
			case 12:
				Intent intent12 = new Intent(
						"ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
				intent12.setPackage(getPackageName());
				AppDataManager.peekInstance().getContext().sendBroadcast(intent12);
				showSettingDialog(historyClearedDialogType);
				break;
			// Sent once the cloud key is stored: opens the choose screen when a product id exists,
			// else the subscribe screen for a result.
			case 601:
				dismissWaitDialog();
				String productId = getCloudProductId();
				if (!StringUtil.isEmpty(productId)) {
					Intent intentChoose = new Intent(MoreActivity.this,
							CloudOperationChooseActivity.class);
					intentChoose.putExtra("productId", productId);
					startActivity(intentChoose);
				} else {
					Intent intentPlan = new Intent(MoreActivity.this,
							CloudPlanSubscribeActivity.class);
					startActivityForResult(intentPlan, cloudPlanRequestCode);
				}
				break;
			case 602:
				ToastUtil.show(MoreActivity.this, "获取CloudEncrypt AES key失败，稍后再试！");
				break;
			case 16: {
				MessageDialog dialog = new MessageDialog(MoreActivity.this);
				dialog.setTitle(R.string.timeout_title);
				dialog.setMessage(R.string.timeout_content);
				dialog.setSinglePositiveButton(R.string.ok, null);
				dialog.show();
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Order matters: notifications are cancelled and document states reset while `userSession`
	 * still has the user id. Then the client disconnects, session flags reset, data clears and the
	 * stored `currentUserId` becomes 0. After that every stacked activity finishes and either the
	 * RSS intent, when one exists, or sign-in starts.
	 */
	private void performLogout() {
		Logger.log("appStatus", "logout");
		// 清除Status bar消息栏
		if (GenericService.notificationManager != null) {
			GenericService.notificationManager.cancelAll();
		}

		// reset private document states
		PrivateDocUtils.resetDocumentStates(userSession.getCurrentUserId());

		NoOpHelper noOpHelper = new NoOpHelper();
		noOpHelper.noOp();

		jucore = Jucore.getInstance();

		Crashlytics.log("MoreActivity Disconnect");
		jucore.getClientInstance().Disconnect();

		userSession.connectState = 0;
		userSession.sessionValid = false;
		userSession.cloudReady = false;
		userSession.chatReady = false;
		userSession.notificationsReady = false;
		userSession.clearAllData(false);
		PreferenceKeys.putInt2("currentUserId", 0, MoreActivity.this);

		// 清除所有拥有的页面堆栈
		ActivityStack.getInstance().finishAll();

		Intent gotoSignin = null;
		Intent intent1 = new Intent(MoreActivity.this, SignInActivity.class);

		Intent rssIntent = RssLauncher.getRssIntent(MoreActivity.this);
		if (rssIntent != null) {
			gotoSignin = rssIntent;
		} else {
			gotoSignin = intent1;
		}

		this.startActivity(gotoSignin);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// `refreshState` runs first because it sets `userPhotoHolder` and the wait dialog that
		// later steps use.
		refreshState();
		registerActionReceiver();
		KeyboardUtil.hideKeyboard(this.getParent());
		refreshAvatar();

		if (RemindCommentUtil.shouldShowCommentDialog()) {
			RemindCommentUtil.showCommentDialog(this);
		}
		// A new callback bound to `handler` is registered on each resume and removed in `onPause`.
		MyClientInstCallback cb = new MyClientInstCallback(this);
		cb.registHandler(handler);
		jucore.registInstCallback(cb);

		privateTextView.setText(R.string.private_item_number);
		// 无私密号码时的提示
		int privateNumberCount = PrivateNumberTableOperation
				.getPrivateNumberCount(String.valueOf(AppDataManager
						.peekInstance().getCurrentUserId()));
		// The hint under the private-number row shows only when the current user has zero numbers.
		if (privateNumberCount == 0) {
			noPrivateNumberDetailTextView.setVisibility(View.VISIBLE);
		} else {
			noPrivateNumberDetailTextView.setVisibility(View.GONE);
		}
		NotificationSettings notificationSettings = new NotificationSettings();

		// The badge shows only when notifications for type 6 are not needed.
		if (notificationSettings.needNotification("", 6)) {
			notificationBadgeImageView.setVisibility(View.GONE);
		} else {
			notificationBadgeImageView.setVisibility(View.VISIBLE);
		}
	}

	private void registerActionReceiver() {
		IntentFilter filter = new IntentFilter(
				"ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
		filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
		// From API 33 the receiver is registered as not exported. Older versions require senders
		// to hold the app's permission, which keeps the broadcasts inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, filter, BroadcastActions.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	/**
	 * Falls back to the default drawable when there is no photo id or the photo fails to load.
	 */
	private void refreshAvatar() {
		if (!StringUtil.isEmpty(userPhotoHolder.photoId)) {
			Bitmap bitmap = userPhotoHolder.loadPhoto();
			if (bitmap != null) {
				Bitmap rounded = BitmapUtil.toRoundedBitmap(bitmap, 2000);
				avatarImageView.setImageBitmap(rounded);
			} else {
				avatarImageView.setImageResource(R.drawable.contact_friend_bg);
			}
		} else {
			avatarImageView.setImageResource(R.drawable.contact_friend_bg);
		}
	}

	/** 清空所有的记录 **/
	public void clearAllHistories() {
		// 清空通话记录
		CallLogDb.deleteByAuthorityId(this, AppDataManager.peekInstance()
				.getCurrentUserId());

		// 清空聊天记录,删除聊天记录的时候也一并删除聊天群组记录
		List<ChatGroup> chatGroups = ChatGroupDao.getChatGroupsOfCurrentUser();
		// Each group's delete requests are built from its stored messages before the groups are
		// removed locally.
		for (ChatGroup chatGroup : chatGroups) {
			clearGroupHistory(chatGroup);
		}
		ChatGroupDao.removeChatGroupsByAuthority(this, AppDataManager
				.peekInstance().getCurrentUserId());

		// 删除相册记录及其文件
		ArrayList<AlbumData> album_type1List = AlbumDataDao.queryType2Albums(this);
		int size = album_type1List.size();
		for (int i = 0; i < size; i++) {
			AlbumData albumData = album_type1List.get(i);
			String filepath = albumData.title;
			if (!StringUtil.isEmpty(filepath)) {
				// Each album file has a paired file whose path swaps "fcompress" for "scompress".
				// Example: `/x/fcompress/a.jpg` pairs with `/x/scompress/a.jpg`. Both files are
				// deleted, then the row.
				String spath = filepath.replace("fcompress", "scompress");
				File file1 = new File(filepath);
				File file2 = new File(spath);
				FileUtil.deleteFile(file1);
				FileUtil.deleteFile(file2);
			}
			AlbumDataDao.deleteAlbumById(String
					.valueOf(albumData.albumId), this);
		}
		album_type1List.clear();

		// 删除另一类相册记录及其文件
		ArrayList<AlbumData> album_type5List = AlbumDataDao.queryType5Albums(this);
		int videosize = album_type5List.size();
		for (int i = 0; i < videosize; i++) {
			AlbumData albumData = album_type5List.get(i);
			String filepath = albumData.title;
			if (!StringUtil.isEmpty(filepath)) {
				String spath = filepath.replace("fcompress", "scompress");
				File file1 = new File(filepath);
				File file2 = new File(spath);
				FileUtil.deleteFile(file1);
				FileUtil.deleteFile(file2);
			}
			AlbumDataDao.deleteAlbumById(String
					.valueOf(albumData.albumId), this);
		}
		PrivateHistoryTable.deleteHistoryByUser(String
				.valueOf(AppDataManager.peekInstance().getCurrentUserId()));

		// A badge broadcast and cancelling all notifications come last, so other screens refresh
		// after the records are gone.
		SecretaryDao.deleteAllSecretary(this);

		// 刷新其他界面
		BroadcastActions.sendBroadcast(
				BroadcastActions.actionUpdateBottomCount, this);

		// 取消所有消息通知
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		jucore.unRegistInstCallback();
		// `unregisterReceiver` throws when the receiver is not registered, so the exception is
		// swallowed here.
		try {
			unregisterReceiver(actionReceiver);
		} catch (Exception e) {

		}
	}

	private LoadingDialog waitDialog;

	private void dismissWaitDialog() {
		// Show and dismiss check `isFinishing` so the dialog is never touched while the activity
		// is closing.
		if ((waitDialog != null) && waitDialog.isShowing() && !isFinishing()) {
			waitDialog.dismiss();
		}
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			// Each action reports `errCode`, read with default -1, so a missing extra is treated
			// as failure and ignored.
			if ("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE".equals(data.getAction())) {// set
																				// secure
																				// cookie
				int errCode = data.getIntExtra("errCode", -1);
				switch (errCode) {
				case 0:// success

					secureCookie = PreferenceKeys.getString2(
							PreferenceKeys.bindedEmailKey, MoreActivity.this);
					// After a successful cookie set, the freshly stored cookie is reloaded and
					// keys are uploaded on a separate thread.
					KeysUploadThread uploadThread = new KeysUploadThread(
							MoreActivity.this,
							AppDataManager.peekInstance().kexinData,
							secureCookie);
					uploadThread.start();
					break;
				default:
					break;
				}
			} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(data
					.getAction())) {
				int errCode = data.getIntExtra("errCode", -1);
				switch (errCode) {
				case 0:
					// The AES key is stored as URL-safe Base64 without line breaks, both in the
					// shared slot and in preferences. The cache directory name is Base64 of the
					// key's 16-byte MD5, which is 24 characters with padding. All shared values
					// are set before message 601 goes out.
					SecureStorageHelper.saveSecureString(MoreActivity.this,
							AppDataManager.peekInstance().secureCookie);

					Message msg = handler.obtainMessage();
					msg.what = 601;
					msg.obj = AppDataManager.peekInstance().aesKey;

					String aesSetting = Base64.encodeToString(
							AppDataManager.peekInstance().aesKey,
							Base64.NO_WRAP | Base64.URL_SAFE);
					StorageConstants.cloudEncryptValue = aesSetting;
					PreferenceKeys.putString2(
							StorageConstants.cloudEncryptKeyKey, aesSetting,
							MoreActivity.this);
					Logger.log("CloudKeyAccessManager", "获取cloud aes key");

					Md5Hasher md5Hasher = new Md5Hasher();
					StorageConstants.userCacheDir = Base64.encodeToString(
							md5Hasher
									.md5Bytes(AppDataManager.peekInstance().aesKey),
							Base64.NO_WRAP | Base64.URL_SAFE);
					StorageConstants.emptyTextB = secureCookie;
					StorageConstants.emptyTextA = PreferenceKeys.getString2(
							StorageConstants.cloudSpaceUrlKey,
							MoreActivity.this);
					handler.sendMessage(msg);

					break;

				default:
					break;
				}
			} else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(data
					.getAction())) {
				int errCode = data.getIntExtra("errCode", -1);
				// The wait dialog is shown before `errCode` is checked, so a failure code leaves
				// it open.
				showWaitDialog();
				switch (errCode) {
				case 0:// success
					String emptyTextB = data
							.getStringExtra("extra_user_secure_cookie");
					SecureStorageHelper.saveSecureString(context, emptyTextB);

					String spaceUrl = data
							.getStringExtra("extra_user_space_url");
					if (spaceUrl != null) {
						PreferenceKeys.putString2(
								StorageConstants.cloudSpaceUrlKey, spaceUrl,
								context);
					}
					CloudKeyVerifier verifier = new CloudKeyVerifier(MoreActivity.this, handler,
							secureCookie);
					verifier.verifyKeys(emptyTextB);
					break;
				default:
					break;
				}
			} else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(data
					.getAction())) {
				int errCode = data.getIntExtra("errCode", -1);

				Bundle bundle = new Bundle();
				int dialogTypeWrongAttempts = 0;
				
				switch (errCode) {
				case 0: {
					// success
					showWaitDialog();
					String emptyTextB = data.getStringExtra("extra_cookie");
					
					SecureStorageHelper.saveSecureString(context, emptyTextB);
					//覆写，刷新下AppDataManager里面的secureCookie
					AppDataManager.peekInstance().secureCookie = emptyTextB;
					//覆写，刷新下cookieParts
					String[] cookieParts = emptyTextB.split("\\.");
					AppDataManager.peekInstance().cookieParts = cookieParts;

					String spaceUrl = data
							.getStringExtra("extra_user_space_url");
					if (spaceUrl != null) {
						PreferenceKeys.putString2(
								StorageConstants.cloudSpaceUrlKey, spaceUrl,
								context);
					}
					CloudKeyVerifier verifier = new CloudKeyVerifier(MoreActivity.this, handler,
							secureCookie);
					verifier.verifyKeys(emptyTextB);
					break;
				}
				case 80853:// 剩余多少次数迈
					leftSuperPasswordTimes = data.getIntExtra("extra_left_time",
							-1);
					bundle.putInt("superpasswordTryLoginleftTimes", leftSuperPasswordTimes);

					// Left attempts: 3 or more shows dialog 7, 1 to 2 shows dialog 8, and 0 or a
					// missing value (-1) shows nothing.
					if (leftSuperPasswordTimes >= 3) {
						MasterPasswordDialogs.showLoginError(
								7, MoreActivity.this, bundle);
					} else if (leftSuperPasswordTimes >= 1) {
						MasterPasswordDialogs.showLoginError(
								attemptsWarningDialogType, MoreActivity.this, bundle);
					}
					break;

				case 80866:// 被锁多少小时
					// The extra is divided by 3600 and rounded up. Example: 5400 gives 1.5, then
					// 2. A missing extra (-1) gives 0.
					leftSuperPasswordHours = (int) Math.ceil(data
							.getIntExtra("extra_left_hour", -1) / 3600.0);
					bundle.putInt("leftSuperpasswordLoginHours", leftSuperPasswordHours);
					dialogTypeWrongAttempts = hoursLockDialogType;

					MasterPasswordDialogs.showLoginError(dialogTypeWrongAttempts, MoreActivity.this,
							bundle);

					break;
				default:
					break;
				}
			}
		}
	};

	private void showWaitDialog() {
		if ((waitDialog != null) && !waitDialog.isShowing() && !isFinishing()) {
			waitDialog.show();
		}
	}

	/**
	 * Returns the stored vault type; callers treat an empty value as no purchased plan.
	 */
	private String getCloudProductId() {
		String productId = CloudPackageSettings.getVaultType(this);
		return productId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case cloudPlanRequestCode:
			// After a successful subscription the product id is read again; only if it is now
			// present is the purchase logged and the choose screen opened.
			if (resultCode == RESULT_OK) {
				String packageId = getCloudProductId();	
				if (!StringUtil.isEmpty(packageId)) {
					// 发送购买成功的Event
					AnalyticsReporter.sendEvent(this, "Cloud Storage", "buy_ok_cloud_storage_" + packageId, null, 0L);
					Intent intent = new Intent(this,
							CloudOperationChooseActivity.class);
					intent.putExtra("productId", packageId);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}
	
	
}
