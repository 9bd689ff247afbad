/*
 * Handles every callback that the native client instance raises through IClientInstCallback and
 * turns each server response or indication into local state changes, database writes, follow-up
 * requests, Handler messages and package-scoped broadcasts. Control comes in from the client
 * instance. Results leave through the static uiHandler, through BroadcastActions and Intents
 * limited to this package, and through new commands on Jucore's client instance, whose answers
 * come back into other methods here. Shared state lives in AppDataManager (connectState, login
 * flags, cookie maps, pending messages, payment ids) and in this class's static fields. Some flows
 * are chains: a successful connect sends Login, a successful login runs the post-login setup, and
 * each premium purchase query sends the next one. Each response is matched to its request only by
 * the cookie and command tag the sender chose.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import ws.cysano.im.model.paths.StorageConstants;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DTGroup;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DevicePresenceChangedInd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtPresense;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryAlixpayReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RenewTokenResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFollowerListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendDisplayNameResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendsPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestGroupInfoResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.backup.BackupContentDao;
import ws.cysano.im.backup.CloudPackageSettings;
import ws.cysano.im.backup.MsgCloudTableOperation;
import ws.cysano.im.database3.AutoAddFriendDao;
import ws.cysano.im.database3.CircleDao;
import ws.cysano.im.database3.CircleMemberDao;
import ws.cysano.im.database3.FriendDao;
import ws.cysano.im.database3.FriendDetailDao;
import ws.cysano.im.database3.GroupRecommendDao;
import ws.cysano.im.database3.PhotoTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.PurchaseTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.analytics.InstallReferReporter;
import ws.cysano.im.analytics.BuyTracker;
import ws.cysano.im.analytics.PurchaseSuccessReporter;
import ws.cysano.im.legacy.LegacyTracking;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.chat.HeadImageRecord;
import ws.cysano.im.model.backup.CloudAutoBackupUtil;
import ws.cysano.im.model.block.BackupContent;
import ws.cysano.im.model.block.BlockEntry;
import ws.cysano.im.model.block.BlockList;
import ws.cysano.im.model.block.convert.FileTransferRecord;
import ws.cysano.im.model.gesture.ClientConfigBuilder;
import ws.cysano.im.model.billing2.PaymentMethodDialog;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.download.MessageDispatcher;
import ws.cysano.im.model.friends.Circle;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.friends.FriendList2;
import ws.cysano.im.model.friends.FriendListCache;
import ws.cysano.im.model.friends.FriendProfile;
import ws.cysano.im.model.notify.ChatActionSender;
import ws.cysano.im.model.notify.GroupManager;
import ws.cysano.im.model.notify.GroupProfile;
import ws.cysano.im.model.notify.PendingMessage;
import ws.cysano.im.model.notify.PushNotifier;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.premium.ProductInfo;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.purchase.billing.ProductCatalog;
import ws.cysano.im.model.purchase.billing.PurchaseVerifier;
import ws.cysano.im.model.purchase.config.SignatureConfig;
import ws.cysano.im.model.purchase.keys.PurchaseKeyHolder;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.security.SuperPassword;
import ws.cysano.im.model.account.SuperPasswordQueryTimer;
import ws.cysano.im.model.virtual_number.gift.FreeChanceManager;
import ws.cysano.im.privatenumber.bean.PhoneBean;
import ws.cysano.im.service.BroadcastActions;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.service.NetWorkManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.gift.GiftGroupHelper;
import ws.cysano.im.ui.chat.nativechat.ChatKeySender;
import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.ui.chat.message.GroupSystemMessageSender;
import ws.cysano.im.ui.contacts.pinyin.PinyinHelper;
import ws.cysano.im.ui.login_registe.LoginDataSync;
import ws.cysano.im.ui.my_account.CheckSuccessActivity;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.util.AppLaunchUtil;
import ws.cysano.im.util.AvatarFiles;
import ws.cysano.im.util.DoubleClickGuard;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.HandlerManager;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneNumbers;
import ws.cysano.im.util.PhoneUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * One shared object is kept by getInstance, while uiHandler is static, so every instance reports
 * to the same Handler. Because answers are routed only by the cookie and tag echoed back, the tag
 * a caller picks when it sends a request decides which branch handles the reply. For example, a
 * profile download sent with tag 998 is treated as a circle member, and one sent with tag 0 falls
 * into the friend-list branch.
 */
public class ClientInstCallback implements IClientInstCallback {

	private final static String TAG = "ClientInstCallback";
	/**
	 * Static, so the most recent Handler passed to registHandler or to the Handler constructor
	 * receives the messages of every instance. Most response handlers call sendMessage on it
	 * directly, so it must be registered before those responses arrive. Only the
	 * purchase-notification, progress and part-completed paths check it for null first.
	 */
	public static Handler uiHandler = null;
	/**
	 * Holds the application context when built from a Context, the AppDataManager context when
	 * built with no arguments, and stays null when built from a Handler. Nearly every handler
	 * reads it for settings, DAO calls and broadcasts.
	 */
	protected Context context = null;
	/**
	 * Set once by whichever getInstance overload runs first. The other overload then returns the
	 * same object, so the Context passed in later calls is ignored.
	 */
	private static ClientInstCallback instance_ = null;


	/**
	 * Only query-system-contacts responses whose command tag equals this value are forwarded. With
	 * the default 0, only responses sent with tag 0 match until a caller stores its own tag here.
	 */
	public static int mAutoUploadCMDTag = 0;


	public static long testUserId = 0;
	public static String testUserName;
	public static int testVersionCode=0;

	/**
	 * Synchronized so that two threads cannot each create an instance. The context argument is
	 * used only when the instance does not exist yet.
	 */
	public synchronized static ClientInstCallback getInstance(Context context) {
		if (instance_ == null)
			instance_ = new ClientInstCallback(context);
		return instance_;
	}

	/**
	 * Takes its context from AppDataManager, so AppDataManager must already hold a context when
	 * this overload creates the instance.
	 */
	public synchronized static ClientInstCallback getInstance() {
		if (instance_ == null)
			instance_ = new ClientInstCallback();
		return instance_;
	}

	public ClientInstCallback(Context context) {
		// Keeps the application context rather than the caller's, so the long-lived singleton does
		// not hold on to a shorter-lived Context.
		this.context = context.getApplicationContext();
	}

	public  ClientInstCallback(){
		// Depends on AppDataManager having been given its context before this runs.
		this.context =  AppDataManager.getInstance().getContext();
	}

	public ClientInstCallback(Handler handler) {
		// Only sets the static handler and leaves context null on this instance.
		uiHandler = handler;
	}

	/**
	 * Replaces the Handler for all instances, because uiHandler is static. Messages sent before
	 * this call went to the previous Handler.
	 */
	public void registHandler(Handler handler) {
		uiHandler = handler;
	}

	@Override
	public boolean OnPingRespond(PingRespond respond) {
		return false;
	}

	@Override
	public boolean OnRegisterResponse(long lCookie, int CmndTag,
			RegisterResponse pData) {
		return true;
	}

	@Override
	public boolean OnActivationResponse(long lCookie, int CmndTag,
			ActivationResponse pData) {
		return false;
	}

	@Override
	public boolean OnDeActiveResponse(long lCookie, int CmndTag,
			DeActiveResponse pData) {
		return false;
	}

	@Override
	public boolean OnRegisterPhoneNumberResponse(long lCookie, int CmndTag,
			int errCode, CommonCmdResponse pData) {

		return true;
	}

	@Override
	public boolean OnActivatePhoneNumberResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return true;
	}

	/**
	 * Reads pData.errCode rather than the errCode parameter. Only code 0 counts as success.
	 */
	@Override
	public boolean OnRegisterPrimaryPhoneNumberResponse(long lCookie,
			int CmndTag, int errCode, CommonCmdResponse pData) {

		Message msg = new Message();
		// On success the UI gets what 1, with the request cookie and the code in the bundle. Any
		// other code, including a timeout, becomes what 16 with no bundle.
		if (pData.errCode == 0
				&& (pData.errCode != TimeoutManager.TIME_OUT_ERROR_CODE)) {
			Bundle bundle = new Bundle();
			bundle.putLong("cmdCookie", lCookie);
			bundle.putInt("errorCode", pData.errCode);
			msg.setData(bundle);
			msg.what = 1;

		} else {
			msg.what = 16;
		}


		uiHandler.sendMessage(msg);

		return true;
	}

	@Override
	public boolean OnActivatePrimaryPhoneNumberResponse(long lCookie,
			int CmndTag, CommonCmdResponse pData) {
		Message msg = new Message();
		// Only a timeout is reported as 16. Every other result, failure codes included, goes out
		// as what 2 with the raw code, so the UI decides what a failure means.
		if (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", pData.errCode);

			msg.setData(bundle);

			msg.what = 2;
		}

		uiHandler.sendMessage(msg);

		return true;
	}

	@Override
	public boolean OnLoginResponse(long lCookie, int CmndTag,
			LoginResponse pData) {

		boolean ret = false;

		Logger.info("OnLoginResponse", "-------------response.errCode = " + pData.errCode);

		if (pData.errCode == 0)
		{

			// These requests are sent on every successful login, before the version check, so they
			// run even when that check forces a disconnect.
			new InstallReferReporter(false).start();
			checkMySelfPremiumPurchase();
			checkSuperPasswordSetUp();

			AppLaunchUtil.markGaActive(context);

			ret = true;
			AppVersion av = pData.latestProductStoreVer;

			DoubleClickGuard.resetLastButton();
			// The answer to this property-list request arrives in OnGetConfigPropertyListResponse,
			// which saves the trial and number-limit settings.
			Jucore.getInstance().getClientInstance()
					.GetConfigPropertyList(0,0, "VersionCode.Config");

			// Location lookup is skipped when the server sends no client IP.
			if (!StringUtil.isEmpty(pData.clientIp)) {
				CommonRestCall.ip2loc(pData.clientIp);
			}

			FreeChanceManager.startGiftCheck();

			// Set by cases 1 and 2 so that the serverCommand check below cannot run
			// onLoginResponseValueIsZero a second time after case 2 has already run it.
			boolean upgradeFailed = false;
			// Worked cases: 0 runs the setup once. 1 disconnects, sends what 555819297 with arg1 1
			// and skips the setup, so isLoggedIn stays false. 2 may show the hint with arg1 2 and
			// then runs the setup. Any other value does nothing here, so the setup then runs only
			// if serverCommand equals 0x0100.
			switch (FileUtil.compareProductStoreVersion(context,av)) {
				case 0:
					onLoginResponseValueIsZero(pData);
					break;
				case 1: {
					// Turns on the Crashlytics flag before logging, so the forced disconnect is
					// recorded.
					KexinApp.isCrashlyticsEnabled = true;
					Crashlytics.log("ClientInstCallback OnLoginResponse 1 Disconnect");
					Jucore.getInstance().getClientInstance().Disconnect();
					Message msg = new Message();
					msg.what = 555819297;
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
					upgradeFailed = true;
					break;
				}
				case 2: {
					if (FileUtil.shouldShowUpgradeHint(context)) {
						Message msg1 = new Message();
						msg1.what = 555819297;
						msg1.arg1 = 2;
						uiHandler.sendMessage(msg1);
					}
					onLoginResponseValueIsZero(pData);
					upgradeFailed = true;
					break;
				}
				default:
					break;
			}

			// Reached with upgradeFailed false only for cases 0 and default. Case 0 has already
			// run the setup, so when serverCommand is 0x0100 the setup runs again after the
			// optional hint.
			if (!upgradeFailed && pData.serverCommand == 0x0100) {
				if (FileUtil.shouldShowUpgradeHint(context)) {
					Message msg1 = new Message();
					msg1.what = 555819297;
					msg1.arg1 = 2;
					uiHandler.sendMessage(msg1);
				}
				onLoginResponseValueIsZero(pData);
			}
			// Runs for every successful login, including the forced-disconnect case 1.
			PinyinHelper.loadPinyinIndex(context);

		} else {
			// Every failure is reported to analytics with its code as the label before the
			// code-specific handling.
			AnalyticsReporter.sendEvent(context, "Login", "Login_Fail", String.valueOf(pData.errCode), 0L);

			// Uses the same forced-disconnect message as version case 1 and returns false at once,
			// without the reconnect that other failures get.
			if (pData.errCode == 60501) {
				KexinApp.isCrashlyticsEnabled = true;
				Crashlytics.log("ClientInstCallback OnLoginResponse 2 Disconnect");
				Jucore.getInstance().getClientInstance().Disconnect();
				Message msg = new Message();
				msg.what = 555819297;
				msg.arg1 = 1;
				uiHandler.sendMessage(msg);
				return ret;
			}

			// For these two codes the account is treated as deactivated: a broadcast goes out, the
			// stored mobile number is cleared, the deactivated flag is set and the profile is
			// saved. No reconnect is tried.
			if (pData.errCode == 60011 || pData.errCode == 60014) {
				BroadcastActions.sendBroadcast(BroadcastActions.actionBeDeactivated, context);
				AppDataManager m = AppDataManager.getInstance();
				if (m != null) {
					UserProfile profile = m.getMyProfile();
					if (profile != null) {
						profile.mobile = null;
						profile.setHasDeactivate(true, context);
						profile.existsInDatabase(context);
					}
				}
				Logger.info("OnLoginResponse", "-------------enum_general_errorcode_login_fail ------------------");
				return false;
			} else {
				Logger.info("OnLoginResponse", "Login failed reconnect");
				IClientInstance clientInst = Jucore.getInstance()
						.getClientInstance();
				AppDataManager.getInstance().connectState = 0;
				// Checked before Disconnect, so an app that is exiting keeps its current
				// connection state and is not reconnected.
				if (AppDataManager.getInstance().isExiting) {
					Logger.info("OnLoginResponse", "abort reconnect");
					return false;
				}

				Crashlytics.log("ClientInstCallback OnLoginResponse 3 Disconnect");
				clientInst.Disconnect();
				AppDataManager.getInstance().connectState = 3;
				// Ping blocks the calling thread; 10000 is the value passed to it.
				PingRespond pRes = clientInst.Ping(10000);
				if (pRes.errorCode == 0) {
					AppDataManager.getInstance().connectState = 1;
					clientInst.Connect(pRes.bestServerPing, pRes.nPort);
				}
			}
		}

		return ret;
	}

	/**
	 * Post-login setup. It marks the session logged in, records the server time, requests the
	 * balance and number list, syncs pending data, resolves email binding and the public key, and
	 * finally clears the network-change and login-state flags. Some requests here are answered by
	 * other methods in this class: QueryBindedEmail by OnQueryBindedEmailResponse,
	 * QueryRegistedPhoneNumber by OnQueryRegistedPhoneNumberResponse, and registerPushToken by
	 * OnRegistPushTokenResponse.
	 */
	private void onLoginResponseValueIsZero(LoginResponse pData) {

		// Set before the broadcasts that follow, so receivers of the connect-state broadcasts
		// already see isLoggedIn true.
		AppDataManager.getInstance().isLoggedIn = true;
		AppDataManager.getInstance().serverTime = pData.currentServerTime;
		BroadcastActions.sendBroadcast(BroadcastActions.actionConnectState,
				context);
		BroadcastActions.sendBroadcast(
				BroadcastActions.actionConnectStateReachable, context);

		AppEventTracker.trackAppsFlyerEvent("login");

		PreferenceKeys.putBoolean2("firstTimeRun", false,
				context);

		// Both helpers catch and log any exception, so a failure in the virtual-number instance
		// cannot stop the rest of the setup.
		getMyBalance();
		getMyPhoneNumberList(0L, 0);
		// Set unconditionally on every login, with no check of any coupon response.
		PaymentMethodDialog.couponFetched = true;

		Intent i = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
		// setPackage limits delivery to receivers in this app.
		i.setPackage(context.getPackageName());
		AppDataManager.getInstance().getContext().sendBroadcast(i);

		CloudAutoBackupUtil.checkAutoBackup(context);

		// Pending messages are synced only when the list exists and is non-empty.
		if (AppDataManager.getInstance().pendingMessages != null
				&& AppDataManager.getInstance().pendingMessages.size() > 0)
			LoginDataSync.syncPending(context);

		// An exit that started before login finished pauses the message dispatcher, but the rest
		// of the setup still runs.
		if (AppDataManager.getInstance().isExiting) {
			MessageDispatcher.pause();
		}

		LoginDataSync.onLogin(pData,context);

		// Bound email is queried when either the stored query flag or the in-memory accountInfo
		// flag asks for it.
		if (SettingDao
				.getBooleanSetting(PreferenceKeys.queryBindedEmailKey, context)
				|| AppDataManager.getInstance().accountInfo.queryEmail) {
			Jucore.getInstance().getClientInstance()
					.QueryBindedEmail(0, 0);

			String storedPasswordAtMd5 = SettingDao.getSetting(
					PreferenceKeys.passwordAtMd5Key, context);
			// The login response's password value is stored only when nothing is stored yet, so
			// the first stored value is kept on later logins.
			if (StringUtil.isEmpty(storedPasswordAtMd5)
					&& !StringUtil.isEmpty(pData.password)) {
				SettingDao.saveSetting(PreferenceKeys.passwordAtMd5Key,
						pData.password, context);
			}
		}

		// These three settings pick a path. With super-password setup pending, a link email
		// stored, no bound email stored and the feature enabled, checkEmailUser asks the server
		// about the linked email, and its tag-9301 answer decides the next step. Otherwise bound
		// email is queried directly when none is stored.
		String tempEmail = SettingDao.getSetting(PreferenceKeys.bindedEmailKey,
				context);
		boolean isSettingSuperPassword = SettingDao.getBooleanSetting(
				PreferenceKeys.settingSuperPasswordFlag,
				context);
		String linkEmail = SettingDao.getSetting(PreferenceKeys.linkEmailFlag,
				context);
		if (isSettingSuperPassword && !StringUtil.isEmpty(linkEmail)
				&& StringUtil.isEmpty(tempEmail)
				&& SuperPassword.isEnabled()) {
			checkEmailUser(linkEmail);
		} else {
			// This query can also be sent in addition to the one issued by the query-flag branch
			// above, so the server may see two QueryBindedEmail requests on one login.
			if (StringUtil.isEmpty(tempEmail)
					&& SuperPassword.isEnabled()) {
				Jucore.getInstance().getClientInstance()
						.QueryBindedEmail(0, 0);
			}
		}

		// A one-shot flag. It is cleared only after a non-empty public key has been published, so
		// when no key exists yet the publish is tried again on the next login.
		if (SettingDao.getBooleanSetting(
				PreferenceKeys.loginBindEmailAccountKey, context)) {
			String publicKey = new CryptoKeyManager().getMyPublicKey();
			if (!StringUtil.isEmpty(publicKey)) {
				Jucore.getInstance().getClientInstance()
						.UpdateMyPublicKey(0, 0, publicKey);
				SettingDao.saveSetting(
						PreferenceKeys.loginBindEmailAccountKey,
						false, context);

				String bindedEmail = SettingDao.getSetting(
						PreferenceKeys.bindedEmailKey, context);
				String photoStr = SettingDao.getSetting(
						PreferenceKeys.photoStrKey, context);
				String emailContent = SettingDao.getSetting(
						PreferenceKeys.emailContentKey, context);
				// The login email is sent only when content was stored. Content and photo are
				// cleared after sending, so each stored email goes out once.
				if (!StringUtil.isEmpty(emailContent)) {
					if (!StringUtil.isEmpty(photoStr)) {
						Logger.error("ClientInstCallback","send email in onLoginResponseValueIsZero with photo");
						Jucore.getInstance()
								.getClientInstance()
								.SendEmail(
										0,
										0,
										bindedEmail,
										context.getString(R.string.my_account_first_login_email_title),
										emailContent, "login", "jpg", photoStr);
						// Clears the stored photo so that a later send without new content cannot
						// attach it again.
						SettingDao.saveSetting(PreferenceKeys.photoStrKey, "", context);
					} else {
						Logger.error("ClientInstCallback","send email in onLoginResponseValueIsZero without photo");
						Jucore.getInstance()
								.getClientInstance()
								.SendEmail(
										0,
										0,
										bindedEmail,
										context.getString(R.string.my_account_first_login_email_title),
										emailContent, null, null,
										null);
					}

					SettingDao.saveSetting(PreferenceKeys.emailContentKey,
							"", context);
				}

			}
		}

		// Asks the server for the registered number only when none is known. The reply fills the
		// profile's mobile number.
		if (StringUtil
				.isEmpty(AppDataManager.getInstance().accountInfo.phoneNumber)) {
			Jucore.getInstance().getClientInstance()
					.QueryRegistedPhoneNumber(0, 0);
		}

		PushManager.registerPushToken();

		// pendingRelogin is cleared when any of these conditions holds, so a set pendingRelogin
		// always clears itself.
		if (pData.serverCommand == 1024
				|| AppDataManager.getInstance().pendingRelogin
				|| !PushManager
				.isPushRegistered(context)) {
			AppDataManager.getInstance().pendingRelogin = false;
		}


		NetWorkManager.networkChanging = false;

		FileUtil.resetLoginState();

		// The login-completed broadcast goes out only when the network state has asked for it.
		if(AppDataManager.getInstance().getNetworkState().loginCompletedNotify)
		{
			BroadcastActions.sendBroadcast(BroadcastActions.actionLoginCompleted, context);
		}

	}

	/**
	 * Sends a check-activated-user request for the linked email, with tag 9301, which
	 * OnCheckActivatedUserResponse recognises. The local country's phoneCode is parsed with
	 * Integer.parseInt, so a non-numeric code throws here, and nothing in this method catches it.
	 */
	private void checkEmailUser(String email) {
		Country localCountry = PhoneUtil.getLocalCountry(context);
		String deviceId = Jucore.getInstance().getClientInstance()
				.GetDeviceID("", 0);
		Jucore.getInstance().getClientInstance()
				.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), 9301,
						1, Integer.parseInt(localCountry.phoneCode), deviceId, "com.kexing.im", email);
	}

	/**
	 * Wraps the balance request so that any exception is logged and swallowed, which lets callers
	 * in login and purchase flows carry on.
	 */
	private void getMyBalance() {
		try {
			Jucore.getInstance().getVirtualNumberInst().GetMyBalance(0L, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("ClientInstCallback", e.getMessage());
		}
	}

	/**
	 * The cookie and tag are passed through unchanged. The purchase path uses this to encode a
	 * phone number's digits in them.
	 */
	private void getMyPhoneNumberList(long lCookie, int CmndTag) {
		try {
			Jucore.getInstance().getVirtualNumberInst().GetPrivateNumberList(lCookie, CmndTag);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("ClientInstCallback", e.getMessage());
		}
	}

	@Override
	public boolean OnRegistPushTokenResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		// The registered flag is set only on success. A failed registration leaves it unset, which
		// the post-login setup checks on the next login.
		if (pData.errCode == 0)
			PushManager.setPushRegistered(context, true);
		return true;
	}

	@Override
	public boolean OnBindSocialAccountResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return false;
	}

	@Override
	public boolean OnQuerySystemContactsResponse(long lCookie, int CmndTag,
			QuerySystemContactsResponse pData) {

		// Responses with other tags are ignored but still return true.
		if (mAutoUploadCMDTag == CmndTag) {

			Message msg = new Message();

			// Any non-zero code, timeout included, marks the upload unfinished. The data is still
			// forwarded below with code "1", whatever the outcome.
			if (pData.errCode != 0
					|| (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE)) {
				PreferenceKeys.putBoolean2("isUploadFinish", false, context);
			}

			Bundle bundle = new Bundle();
			bundle.putString("code", "1");
			bundle.putSerializable("querySystemContactsResponse", pData);

			msg.what = 0x11;
			msg.setData(bundle);
			// Delivered through HandlerManager slot 130, not through uiHandler.
			HandlerManager.send(130, msg);
		}


		return true;
	}

	@Override
	public boolean OnQuerySocialContactsResponse(long lCookie, int CmndTag,
			QuerySocialContactsResponse pData) {
		return true;
	}

	@Override
	public boolean OnDownloadFriendListResponse(long lCookie, int CmndTag,
			DownloadFriendListResponse pData) {
		// Only a successful download is handed to LoginDataSync. Failures and null responses are
		// dropped silently.
		if (pData != null && pData.errCode == 0) {
			LoginDataSync.onFriendListDownloaded(pData,context);
		}
		return true;
	}

	@Override
	public boolean OnDeleteFriendsResponse(long lCookie, int CmndTag,
			DeleteFriendsResponse pData) {
		// A response with cookie 0 and tag 0 is ignored and returns false, so only requests sent
		// with a non-zero cookie or tag are processed.
		if (lCookie == 0L && CmndTag == 0)
			return false;

		if (pData != null && pData.errCode == 0) {
			if (pData.numOfDeleted > 0) {

				if (pData.confirmDeletedIds != null) {
					IMessageInstance msgInst = Jucore.getInstance()
							.getMessageInstance();

					AppDataManager appDataManager = AppDataManager.getInstance();
					FriendList temp = appDataManager.getFriendList();
					FriendList temp2 = appDataManager.getHiddenFriendList();

					// For each confirmed id found in the database, the friend is deleted from the
					// database, their notification is cancelled, a type-15 message is sent to them
					// unless the tag is 996, and they are removed from the visible list or,
					// failing that, the hidden list.
					for (long numb : pData.confirmDeletedIds) {
						Friend map = FriendDao.getFriendByUserId(numb,
								context);
						if (map != null) {
							Logger.error("ClientInstCallback", "delete friend success userID:"+numb + "nickname:" + map.nickName);
							map.deleteDb(context);


							if (GenericService.notificationManager != null)
								GenericService.notificationManager
										.cancel((int) map.kID);

							if (CmndTag != 996) {
								DtMessage msg = new DtMessage();
								msg.enumMsgType = 15;
								msg.msgId = Jucore.getInstance()
										.getMessageInstance()
										.AllocMessageID();
								msgInst.SendMsgToUser(numb, msg, 768);
							}
							if (temp.findByUserId(numb) != null)
								temp.removeById(map.kID);
							else if (temp2.findByUserId(numb) != null)
								temp2.removeById(map.kID);

							// If the deleted user is waiting to be restored, the stored Friend is
							// added back to FriendList2. The two early returns for the own user id
							// and for an already present kID leave the loop at once, so later ids
							// and the final broadcasts are skipped for that response.
							if(appDataManager.pendingRestoreFriends.containsKey(map.userId))
							{
								FriendList2 temp3 = appDataManager.getFriendList2();
								long userId = appDataManager.getMyProfile().userId;
								Friend friend = appDataManager.pendingRestoreFriends.get(map.userId);

								if(map.userId == userId)
								{
									return false;
								}

								if(temp3.getFriendByKid(map.kID) != null)
								{
									return false;
								}

								temp3.addFriend(friend,context);
								BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateFriendsUnreadMsg, context);
								BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);

								// The whole pending-restore map is cleared after the first
								// restore, so at most one friend is restored per response.
								appDataManager.pendingRestoreFriends.clear();

							}


						}
					}

					// deletedFriends is cleared only when the response confirms at least one
					// deletion with a non-null id list.
					appDataManager.deletedFriends.clear();
					Logger.info("OnDeleteFriendsResponse", "OnDeleteFriendsResponse");
					BroadcastActions.sendBroadcast(
							BroadcastActions.actionUpdateFriendsData, context);
					BroadcastActions.sendBroadcast(BroadcastActions.actionUpdateBottomCount, context);
				}
			}

		}
		return true;
	}



	@Override
	public boolean OnAddToFriendListResponse(long lCookie, int CmndTag,
											 AddToFriendListResponse pData) {
		IClientInstance basicInst = Jucore.getInstance()
				.getClientInstance();

		FileLogger.log("OnAddToFriendListResponse");
		if (pData != null && pData.errCode == 0) {
			int friendListVerCode = pData.friendListVersionCode;
			int count = pData.numOfAddedIds;
			long[] confirmIDs = pData.confirmAddedIds;

			if (count > 0 && !GroupManager.hasInvalidIds(confirmIDs)) {

				AppDataManager appDataManager = AppDataManager.getInstance();
				FriendList friendListTemp = appDataManager.getTempFriendList();
				FriendList realFriendList = appDataManager.getFriendList();
				// An unknown cookie gives 0, which is passed to getAuthorityId.
				long jekuId = appDataManager.getAddFriendCookies().get(lCookie) != null
						? appDataManager.getAddFriendCookies().get(lCookie).longValue() : 0L;

				int otherAccountId = AutoAddFriendDao
						.getAuthorityId(jekuId, context);

				int currAccountId = appDataManager.getCurrentAuthorityId();

				// -1 from getAuthorityId means no separate account, so the friends go to the
				// current one.
				if (otherAccountId != -1 && otherAccountId != currAccountId) {


					FileLogger.log("OnAddToFriendListResponse to other account");

					Friend temp;
					for (long Uid : confirmIDs) {
						temp = friendListTemp.findByUserId(Long
								.valueOf(Uid));
						if (temp != null && friendListVerCode > 0) {
							temp.authorityId = otherAccountId;
							FriendDao.updateFriend(temp, context);
							friendListTemp.removeById(temp.kID);
						}


					}
				} else {

					FileLogger.log("OnAddToFriendListResponse to current account");
					Friend temp;
					for (long Uid : confirmIDs) {
						temp = friendListTemp.findByUserId(Long
								.valueOf(Uid));
						if (temp != null && friendListVerCode > 0) {
							realFriendList.saveFriend(temp, context);
							friendListTemp.removeById(temp.kID);

							// The stored friend-list version is updated once per moved friend,
							// always to the same response version.
							LoginDataSync
									.updateFriendListVersion(0, friendListVerCode,
											false, context);
						}
					}

					AnalyticsReporter.trackOnce(context, "hasFriend_ga", "Friends", "add_a_friend_successfully", null);
					AnalyticsReporter.trackFirstRun(context, "Validate");
					AnalyticsReporter
							.sendEvent(
									context,
									"Friends",
									"对方同意好友申请", null, 0L);

					LegacyTracking.startTracking(context);

					BroadcastActions.sendBroadcast(
							BroadcastActions.actionUpdateFriendsData,
							context);

					// The presence answer comes back in OnQueryFriendsPresenceResponse, which
					// stores public keys and requests newer heads and profiles.
					basicInst
							.QueryFriendsPresence(0, 0, confirmIDs, count);

				}
			}
		}

		return false;
	}

	@Override
	public boolean OnSearchUserResponse(long lCookie, int CmndTag,
			SearchUserResponse pData) {

		return true;
	}

	@Override
	public boolean OnPostMyPositonResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {

		return true;
	}

	@Override
	public boolean OnFindNearbyFriendsResponse(long lCookie, int CmndTag,
			FindNearbyResponse pData) {

		return true;
	}

	@Override
	public boolean OnFindNearbyUsersResponse(long lCookie, int CmndTag,
			FindNearbyResponse pData) {

		return true;
	}

	@Override
	public boolean OnUpdateMyProfileResponse(long lCookie, int CmndTag,
			UpdateProfileResponse pData) {

		return false;
	}

	@Override
	public boolean OnUpdateMyHeadImageResponse(long lCookie, int CmndTag,
			UpdateProfileResponse pData) {

		return true;
	}

	@Override
	public boolean OnDownloadProfileResponse(long lCookie, int CmndTag,
			DownloadProfileResponse pData) {
		UserProfileInfo profileInfo = pData.retProfile;

		if (CmndTag == 997) {
			if (profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0) {

				Bundle b = new Bundle();
				b.putString("addressCountry", profileInfo.address_country);
				b.putString("addressState", profileInfo.address_state);
				b.putString("addressCity", profileInfo.address_city);
				b.putInt("gender", profileInfo.enum_gender_type);

				BroadcastActions.sendBroadcastWithExtras(
						BroadcastActions.actionDownloadAddFriendProfile,
						context, b);
			}

		} else if (CmndTag == 998) {
			if (profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0) {

				GroupProfile circleMemberProfile = CircleMemberDao
						.findByData1(profileInfo.userID, context);

				if (circleMemberProfile != null) {

					FriendProfile dProfile = FriendDetailDao
							.getFriendDetail(circleMemberProfile.kexinId, context);
					if (dProfile != null) {
						dProfile.updateFromServer(profileInfo, context);
						FriendDetailDao.updateFriendDetail(dProfile, context);
					} else {
						FriendProfile md = new FriendProfile(
								circleMemberProfile);
						md.updateFromServer(profileInfo, context);
						FriendDetailDao.insertFriendDetail(md, context);
					}

					BroadcastActions.sendBroadcast(
							BroadcastActions.actionUpdateFriendProfile,
							context);
				}
			}
		} else if (CmndTag == 995) {

			if (profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0) {
				long userID = pData.UserId;

				// Null strings become empty strings before the recommended-user row is updated.
				String address_country = profileInfo.address_country == null ? ""
						: profileInfo.address_country;
				String fullName = profileInfo.fullName == null ? ""
						: profileInfo.fullName;
				String city = profileInfo.address_city == null ? ""
						: profileInfo.address_city;
				String address_state = profileInfo.address_state == null ? ""
						: profileInfo.address_state;

				GroupRecommendDao.updateRecommendedProfile(userID,
						profileInfo.enum_gender_type, fullName,
						city, address_state, address_country, context);

				BroadcastActions.sendBroadcast(
						BroadcastActions.actionCircleRecommendDownload,
						context);
			}
		} else if (CmndTag == 993) {

			// Tag 993 copies the fields without the validity check the other tags use, then saves
			// and caches the profile.
			UserProfile profile = AppDataManager.getInstance().loadMyProfile(true);
			profile.aboutme = profileInfo.aboutme;
			profile.city = profileInfo.address_city;
			profile.state = profileInfo.address_state;
			profile.email = profileInfo.email;
			profile.nickName = profileInfo.fullName;
			profile.gender = String.valueOf(profileInfo.enum_gender_type);
			profile.profileVersionCode = profileInfo.profileVersionCode;

			profile.existsInDatabase(context);
			AppDataManager.getInstance().setMyProfile(profile);

		}
		else if(CmndTag == 990)
		{
			if(profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0)
			{
				// Only cookies registered in pendingProfileMessages are handled. Others return
				// true and change nothing.
				if (!AppDataManager.getInstance().pendingProfileMessages.containsKey(lCookie))
					return true;


				try {

					PendingMessage temMsg = AppDataManager.getInstance().pendingProfileMessages.get(lCookie);

					// The return inside try still runs the finally block, so an entry whose user
					// id does not match is removed as well.
					if(temMsg == null || temMsg.userId != profileInfo.userID || temMsg.circle == null || temMsg.message == null)
						return true;

					Circle map = temMsg.circle;
					IncomingMessage inMsg = temMsg.message;
					GroupProfile groupProfile = CircleMemberDao
							.findByData1(temMsg.userId, context);

					// Sends the system message with the public user id from the downloaded
					// profile, which is the value this path waited for.
					GroupSystemMessageSender.sendGroupSystemMessage(temMsg.userId, map.circleId, map.authorityId, "", inMsg, context,
							profileInfo.publicUserId, 0L, 1102);

					PushNotifier.getInstance(context)
							.showNotification("updateMember", map.authorityId, groupProfile.userId +"", groupProfile.kexinId + "", groupProfile.name, 3,
							groupProfile.userId + "", map.circleId + "", inMsg);

					Bundle bundle = new Bundle();
					bundle.putLong("circleId", map.circleId);

					BroadcastActions
							.sendBroadcastWithExtras("action_circle_system_msg", context, bundle);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					AppDataManager.getInstance().pendingProfileMessages.remove(lCookie);
				}

			}

		}

		else {
			if (profileInfo != null && profileInfo.userID > 0
					&& profileInfo.profileVersionCode >= 0) {

				Friend map = AppDataManager.getInstance().getFriendList().findByUserId(profileInfo.userID);
				if (map != null) {
					FriendProfile mdTemp = new FriendProfile(map);
					mdTemp.updateFromServer(profileInfo, context);

					// Worked cases: stored 5, downloaded 7 gives updateDb and a broadcast. Stored
					// 0, downloaded 3 gives writeDb. Stored 7, downloaded 5 does nothing. A
					// downloaded version of 0 always passes the test and is written or updated.
					int mapVer = map.profileVersionCode;
					int mdVer = mdTemp.profileVersionCode;
					if (mdVer > mapVer || mdVer == 0)
					{
						if (mapVer == 0)
							mdTemp.writeDb(context);
						else if (mapVer != mdVer)
							mdTemp.updateDb(context);

						Bundle bundle = new Bundle();
						bundle.putSerializable("profile", mdTemp);
						bundle.putInt("operate", 10001);
						BroadcastActions.sendBroadcastWithExtras(
								BroadcastActions.actionUpdateFriendsData, context, bundle);
					}
				}

			}
		}
		return true;
	}

	/**
	 * Returns true only when the cookie is mapped to exactly this tag, and removes the entry in
	 * that case, so a second call with the same cookie returns false.
	 */
	private boolean shouldNotify(long lCookie, int tag,
			Map<Long, Integer> mapCookie) {
		if (mapCookie != null && mapCookie.get(lCookie) != null
				&& mapCookie.get(lCookie).intValue() == tag) {
			mapCookie.remove(lCookie);
			return true;
		}
		return false;
	}

	@Override
	public boolean OnDownloadHeadImageResponse(long lCookie, int CmndTag,
			DownloadHeadImageResponse pData) {

		byte[] head = null;
		if (pData != null && pData.errCode == 0) {
			long userID = pData.UserId;

			if (userID > 0) {
				// Base64 is decoded only for a positive user id and a non-empty string. Otherwise
				// head stays null.
				if(!StringUtil.isEmpty(pData.base64_ImgStr))
					head = Base64.decode(pData.base64_ImgStr, Base64.NO_WRAP);
			}
			// Tag 994 is a separate if, not part of the chain below, so a 994 response also
			// reaches the friend branch at the end.
			if (CmndTag == 994) {

				// The cookie carries the recommendation id, narrowed to int, so cookies outside
				// the int range wrap.
				int mRecommendId = (int) lCookie;
				long photoId = GroupRecommendDao.getRecommendedPublicId(userID,
						mRecommendId, context);

				// Saved as type 4 only when no photo of that type exists yet for the public id, so
				// repeated downloads do not add duplicates.
				if (photoId > 0 && PhotoTableOperation.getPhotoIdByTargetIdAndType(photoId, 4, context) <= 0) {

					PhotoTableOperation.savePhoto(new HeadImageRecord(4, photoId, head, mRecommendId), context);

					Bundle bundle = new Bundle();
					bundle.putInt("operate", 10002);

					BroadcastActions.sendBroadcastWithExtras(
							BroadcastActions.actionDownloadCircleMemberHead,
							context, bundle);
				}
			}

			if (CmndTag == 997) {

				Bundle bundles = new Bundle();
				bundles.putInt("operate", 10002);
				bundles.putByteArray("head", head);

				BroadcastActions.sendBroadcastWithExtras(
						BroadcastActions.actionDownloadAddFriendHead, context,
						bundles);

			} else if (CmndTag == 998) {

				GroupProfile mMemberProfile = CircleMemberDao.findByData1(userID,context);
				if (mMemberProfile != null) {
					if (head != null) {
						mMemberProfile.savePhoto(head, mMemberProfile.kexinId,context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate", 10002);
						bundle.putByteArray("head", head);

						BroadcastActions
								.sendBroadcastWithExtras(
										BroadcastActions.actionDownloadCircleMemberHead,
										context, bundle);
					} else {
						if (mMemberProfile.photoId > 0) {
							mMemberProfile.deletePhoto(
									mMemberProfile.photoId, context);

							Bundle bundle = new Bundle();
							bundle.putInt("operate", 10002);

							BroadcastActions
									.sendBroadcastWithExtras(
											BroadcastActions.actionDownloadCircleMemberHead,
											context, bundle);
						}

					}
				}

			} else if (CmndTag == 992) {
				Logger.debug("downloadHeadImg", "my img");
				// Each download creates a new photo path, and the image is saved only when head is
				// non-null. The actionUpdateMsg broadcast goes out either way.
				String oldPhotoStr = AvatarFiles
						.createPhotoPath();

				UserProfile self = AppDataManager.getInstance()
						.loadMyProfile(true);
				if (head != null)
					self.savePhoto(head, oldPhotoStr, context);

				BroadcastActions.sendBroadcast(
						BroadcastActions.actionUpdateMsg, context);

			} else if (CmndTag == 991) {

				Circle circle = AppDataManager.getInstance()
						.getCircleCache().findById(userID);
				if (circle == null) {
					return false;
				}
				Logger.debug("downloadHeadImg", "Circle id " + userID);

				// The circle's old photo file is deleted before head is checked, so a response
				// without an image leaves the circle with its file removed.
				PrivateNumberUtils.deleteFile(circle.photoPath);

				String photoStr = AvatarFiles
						.createPhotoPath();
				if (head != null) {

					circle.setPhoto(head, photoStr, context);

					BroadcastActions.sendBroadcast(
							BroadcastActions.actionDownloadCircleHeadImg,
							context);
				}
			} else {

				Friend map = AppDataManager.getInstance().getFriendList()
						.findByUserId(userID);

				if (map != null) {

					Logger.debug("downloadHeadImg", "friend.userId="
							+ map.userId);

					if (head != null) {
						map.setPhoto(head, context);

						Bundle bundle = new Bundle();
						bundle.putInt("operate", 10002);
						bundle.putByteArray("head", head);

						BroadcastActions.sendBroadcastWithExtras(
								BroadcastActions.actionUpdateFriendsData,
								context, bundle);

					} else {
						// Without an image, a friend's photo is deleted only if one exists (phoId
						// above 0), so the broadcast fires only when something changed.
						if (map.phoId > 0) {

							map.deletePhoto(context);

							Bundle bundle = new Bundle();
							bundle.putInt("operate", 10002);

							BroadcastActions.sendBroadcastWithExtras(
									BroadcastActions.actionUpdateFriendsData,
									context, bundle);
						}

					}
				}
			}

		}

		return true;
	}

	@Override
	public boolean OnQueryFriendListPresenceResponse(long lCookie, int CmndTag,
			QueryFriendPresenceResponse pData) {

		return true;
	}

	@Override
	public boolean OnQueryFriendsPresenceResponse(long lCookie, int CmndTag,
			QueryFriendPresenceResponse pData)
	{
		if (pData == null || pData.errCode != 0)
			return true;

		Vector<FriendPresence> frends = pData.frends;
		if (frends == null) {
			return true;
		}

		IClientInstance basicInst = Jucore.getInstance()
				.getClientInstance();

		FriendList temp = AppDataManager.getInstance().getFriendList();
		CryptoKeyManager manager = new CryptoKeyManager();

		for (FriendPresence factor : frends) {
			if (temp != null) {
				Friend map = temp.findByUserId(factor.userId);
				if (map != null) {
					// Deleting first means the saved key is always the one from this response,
					// even if it is null or unchanged.
					if (manager.hasPublicKey(map.userId)) {
						manager.deletePublicKey(map.userId,context);
					}
					manager.savePublicKey(map.userId,factor.publicKey,context);

					// profileVersionCode packs the head version into the high 16 bits and the
					// profile version into the low 16 bits. Example: new 0x00030005 against stored
					// 0x00020005 gives head 3 over 2, so the head is downloaded, while profile 5
					// equals 5, so the profile is not.
					int newHeadVer = factor.profileVersionCode >> 16;
					int newProfileVer = factor.profileVersionCode & 0x0000FFFF;

					int headVer = map.profileVersionCode >> 16;
					int profileVer = map.profileVersionCode & 0x0000FFFF;

					if (newHeadVer > headVer) {
						// Sent with cookie 0 and tag 0, so the answers take the default friend
						// branches of the head and profile download handlers.
						basicInst.DownloadHeadImg(0, 0, factor.userId);
					}
					if (newProfileVer > profileVer) {
						basicInst.DownloadProfile(0, 0, factor.userId);
					}
				}
			}

			FriendProfile temp2 = FriendDetailDao.getFriendDetail(
					factor.publicUserID, context);
			if (temp2 != null) {
				temp2.data1 = factor.presenceMessage;
				FriendDetailDao.updateFriendDetail(temp2, context);
			}


		}

		BroadcastActions.sendBroadcast(
				BroadcastActions.actionUpdateFriendsData, context);

		Message msg = new Message();
		msg.obj = frends;
		msg.what = 0x15;
		uiHandler.sendMessage(msg);

		return true;
	}

	@Override
	public boolean OnAddGroupResponse(long lCookie, int CmndTag,
			AddGroupResponse pData) {

		return false;
	}

	@Override
	public boolean OnDeleteGroupResponse(long lCookie, int CmndTag,
			DeleteGroupResponse pData) {
		return true;
	}

	@Override
	public boolean OnDownloadGroupResponse(long lCookie, int CmndTag,
			DownloadGroupResponse pData) {

		Message msg = new Message();
		Bundle bundle;
		if (pData.errCode != 0
				|| pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {

			if (pData != null && pData.groupUser != null
					&& pData.groupUser.groupID > 0) {
				GroupManager
						.removeGroupRecord(pData.groupUser.groupID);
			}

			return false;
		} else {

			DTGroup groupUser = pData.groupUser;

			long groupId = groupUser.groupID;
			long groupGongKeID = groupUser.publicGroupId;
			String groupName = groupUser.groupName;
			long groupOwner = groupUser.groupOwner;
			Vector<GroupContact> memberList = groupUser.childUsers;

			long currentID = AppDataManager.getInstance().getMyProfile().userId;

			boolean isInGroup = false;
			// Membership is judged only by the own user id appearing among childUsers.
			for (GroupContact mS : memberList) {
				if (currentID == mS.userID) {
					isInGroup = true;
				}
			}

			if (!isInGroup) {
				GroupManager.removeGroup(groupId);
				return false;
			}

			// -1 means no authority was recorded for this cookie and tag, or the recorded value
			// was not positive. The group is then left out of the cache.
			int accountId = getAuthorityID(lCookie, CmndTag);
			Logger.debug("DownloadGroup", "commandTag=" + CmndTag
					+ "    groupID=" + groupId + "getAuthorityID="
					+ accountId);
			if (accountId == -1) {
				return false;
			}

			FriendListCache friendAndCircleCache = AppDataManager.getInstance()
					.getCircleCache();
			Logger.info(
					"DownloadGroup",
					"downLoadGroupResponse----->groupName=" + groupName
							+ "    groupID=" + groupId + " groupOwner="
							+ groupOwner + "getAuthorityID=" + accountId);
			friendAndCircleCache.updateOrAddFriend(groupName, groupId,
					groupGongKeID, groupOwner, accountId, memberList);

			GroupManager.saveGroupAuthority(groupId, accountId);
			GroupManager.saveGroupInfo(groupId, groupGongKeID,
					groupName, context);

			BroadcastActions.sendBroadcast(
					BroadcastActions.actionCircleRecommendDone, context);
			BroadcastActions.sendBroadcast(
					BroadcastActions.actionUpdateCircleNewData, context);

			msg.what = 0x17;
			bundle = new Bundle();
			msg.setData(bundle);
			uiHandler.sendMessage(msg);

		}
		return true;
	}

	/**
	 * True for names ending in "_tempCircle", and for all-digit names whose value exceeds
	 * 1325350860000. Example: "1400000000000" gives true, "42" gives false. An all-digit name too
	 * long for a long makes Long.valueOf throw.
	 */
	private boolean isCircleMixed(String name) {

		if (name.endsWith("_tempCircle")) {
			return true;
		} else if (StringUtil.isDigitsOnly(name)) {
			Logger.info("downloadFriendListResponse", "circle----name ---->"
					+ name);
			long num = Long.valueOf(name);
			if (num > 1325350860000l)
			{
				Logger.info("downloadFriendListResponse",
						"circle---- num > 1325350860000l----->" + name);
				return true;
			} else
			{
				return false;
			}
		}

		return false;

	}

	/**
	 * The key is the cookie and tag joined as text; cookie 12 with tag 3 gives "123". A missing
	 * entry or a stored value of 0 or less yields -1.
	 */
	private int getAuthorityID(long lCookie, int tag) {
		int ret = -1;

		Map map = AppDataManager.getInstance().getAuthorityMap();
		if (map != null) {
			Integer stored = (Integer) map.get(lCookie + "" + tag);
			ret = stored == null ? -1 : stored;
			if (ret <= 0) {
				ret = -1;
			}
		}
		return ret;
	}

	@Override
	public boolean OnGetGroupOwnerResponse(long lCookie, int CmndTag,
			GetGroupOwnerResponse pData) {
		return true;
	}

	@Override
	public boolean OnUpdateGroupNameResponse(long lCookie, int CmndTag,
			UpdateGroupResponse pData) {
		return true;
	}

	@Override
	public boolean OnUpdateGroupUsersResponse(long lCookie, int CmndTag,
			UpdateGroupResponse pData) {
		long groudID = pData.groupID;
		Message msg = new Message();

		boolean isRecommendJoin = isCricleRecommendNotify(lCookie, CmndTag);

		if (CmndTag == 999)
		{
			// Tag 999 expects the circle to exist locally, because circle.circleId is read below
			// without a null check.
			Circle circle = CircleDao
					.getCircle(groudID, context);

			AppDataManager.getInstance().getCircleCache();

			ArrayList<GroupProfile> userToAdd = AppDataManager
					.getInstance().getUsersToAdd();

			Logger.debug("userToAdd", "userToAdd.size=" + userToAdd.size());
			List<Long> userIDs = new ArrayList<Long>();

			// Entries for this circle are removed as they are handled, and i-- keeps the index on
			// the element that moved into the removed slot. Users already stored as members are
			// not added again. Zero ids are removed but never collected.
			for (int i = 0; i < userToAdd.size(); i++) {
				long userIDToadd = userToAdd.get(i).userId;

				if (userToAdd.get(i).circleId == groudID) {
					if (CircleMemberDao.findByCIdAndData1(groudID, userIDToadd, context) == null
							&& userIDToadd != 0) {
						CircleMemberDao.addMember(circle.circleId,
								userToAdd.get(i).kexinId,
								userIDToadd, "",  context);
					}

					if (userIDToadd != 0) {
						userIDs.add(userIDToadd);
					}

					userToAdd.remove(i);
					i--;
				}
			}
			long[] tempNewuserIdsToUpdate = new long[userIDs.size()];
			for (int j = 0; j < userIDs.size(); j++) {
				tempNewuserIdsToUpdate[j] = userIDs.get(j);
			}
			// userIDIs holds every member id now stored for the circle, including the ones just
			// added, while tempNewuserIdsToUpdate holds only the new ones.
			long[] userIDIs = CircleMemberDao
					.getData1Array(circle.circleId, context);

			Logger.debug("autoCircleInviteUpdateGroupUsers", "circleId = "
					+ groudID + "userIDsAdd.size" + tempNewuserIdsToUpdate.length);

			GroupManager.updateMembers(groudID, userIDIs, null,
					tempNewuserIdsToUpdate);

			for (long UserID : userIDIs) {
				ChatActionSender.syncMember(UserID);
			}

			ChatKeySender keySender = new ChatKeySender();
			long myKexinID = AppDataManager.getInstance().getMyProfile().userId;
			int currentAuthId = AppDataManager.getInstance().getCurrentAuthorityId();
			// If a chat key already exists for the group it is resent, otherwise a new one is
			// sent. Either way only the newly added users get it.
			if (keySender.hasChatKey(groudID, myKexinID,
					3)) {
				keySender.resendChatKey(groudID, myKexinID,
						3, context, currentAuthId,
						tempNewuserIdsToUpdate);
			} else {
				keySender.sendChatKeyToUsers(groudID, myKexinID,
						3, context, currentAuthId,
						tempNewuserIdsToUpdate);
			}

		} else if (isRecommendJoin) {
			// The stored value is "groupId,userId" text. Both parts must parse as long, or
			// parseLong throws.
			String groupIDAndUid = AppDataManager.getInstance().getRecommendJoinMap()
					.get(lCookie + "" + CmndTag);
			if (groupIDAndUid != null) {
				String[] tempNumber = groupIDAndUid.split(",");

				GroupManager.joinRecommended(
						Long.parseLong(tempNumber[0]),
						Long.parseLong(tempNumber[1]), context);
			}
		} else {
			// needNotify is always called here, so its cookie entry is consumed. Success is
			// decided by errCode 0.
			boolean isNotify = needNotify(lCookie, CmndTag);
			if (pData.errCode == 0
					&& (pData.errCode != TimeoutManager.TIME_OUT_ERROR_CODE || !isNotify)) {
				msg.what = 9;
				Bundle bundle = new Bundle();
				bundle.putLong("circleId", groudID);
				msg.setData(bundle);
			} else {
				msg.what = 16;
			}
			uiHandler.sendMessage(msg);

		}
		return true;
	}

	/**
	 * Inverted compared with the other cookie checks: a cookie mapped to this tag is removed and
	 * false is returned, and every other cookie returns true.
	 */
	private boolean needNotify(long lCookie, int tag) {
		Map<Long, Integer> mapCookie = AppDataManager.getInstance()
				.getNotifyCookieMap();
		if (mapCookie != null && mapCookie.get(lCookie) != null
				&& mapCookie.get(lCookie).intValue() == tag) {
			mapCookie.remove(lCookie);
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when the recommend map holds this cookie with this tag, and removes that
	 * entry, so a repeated response is not treated as a join again.
	 */
	private boolean isCricleRecommendNotify(long lCookie, int tag) {
		Map<Long, Integer> mapCookie = AppDataManager.getInstance().getRecommendCookieMap();
		if (mapCookie != null && mapCookie.get(lCookie) != null
				&& mapCookie.get(lCookie).intValue() == tag) {
			mapCookie.remove(lCookie);
			return true;
		}

		return false;

	}

	@Override
	public boolean OnGroupChangeIndication(GroupChangeIndication obj) {
		return true;
	}

	@Override
	public boolean OnClientConnected(ClientConnectedIndication connectInd) {
		AppDataManager appDataManager = AppDataManager.getInstance();
		Logger.info("OnClientConnected", "-------------connectInd.result =" + connectInd.result);

		if (connectInd.result == 5)
		{

			KexinApp.isCrashlyticsEnabled = true;

			Crashlytics.log("ClientInstCallback 1 Disconnect");
			Jucore.getInstance().getClientInstance().Disconnect();
			Message msg = new Message();
			msg.what = 555819297;
			msg.arg1 = 1;
			appDataManager.connectState = 0;
			uiHandler.sendMessage(msg);
			return true;
		}

		IClientInstance basicInst = Jucore.getInstance()
				.getClientInstance();

		// The local address halves are stored for every result except 5, including failures.
		appDataManager.getNetworkState().localAddrHigh = connectInd.H32_localAddrID;
		appDataManager.getNetworkState().localAddrLow = connectInd.L32_localAddrID;

		// Timeout and 9 are also excluded from the reconnect block below, so these codes only
		// reset the state and notify the UI.
		if (connectInd.result == TimeoutManager.TIME_OUT_ERROR_CODE
				|| connectInd.result == 9) {
			appDataManager.connectState = 0;
			Message msg = new Message();
			msg.what = 19;
			uiHandler.sendMessage(msg);
		} else if (connectInd.result != 0
				&& !StringUtil.isEmpty(connectInd.redirectServerIP)
				&& connectInd.nPort > 0) {
			// Returns right after Connect, so the ping-based reconnect below never runs for a
			// redirect.
			Crashlytics.log("ClientInstCallback 2 Disconnect");
			basicInst.Disconnect();
			appDataManager.connectState = 1;
			basicInst.Connect(connectInd.redirectServerIP,
					connectInd.nPort);

			Logger.info("ClientInstCallback",
					"OnClientConnected - need redirect to: "
							+ connectInd.redirectServerIP + ":"
							+ connectInd.nPort);
			return true;
		} else {

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("connect", connectInd);
			msg.setData(bundle);
			// Code 0 and failures without a redirect both reach this message, so the UI sees the
			// connect indication before any reconnect starts.
			msg.what = 100000;
			uiHandler.sendMessage(msg);
		}

		if (connectInd.result != 0
				&& connectInd.result != TimeoutManager.TIME_OUT_ERROR_CODE
				&& connectInd.result != 9)
		{

			Crashlytics.log("ClientInstCallback 3 Disconnect");
			basicInst.Disconnect();
			appDataManager.connectState = 0;

			// As in the login failure path, an exiting app stops after Disconnect with
			// connectState 0.
			if (appDataManager.isExiting) {
				Logger.info("OnClientConnected response",
						"abort reconnect");
				return false;
			}

			appDataManager.connectState = 3;
			PingRespond pRes = basicInst
					.Ping(10000);

			if (pRes.errorCode == 0) {
				appDataManager.connectState = 1;
				basicInst.Connect(pRes.bestServerPing, pRes.nPort);
			}
		} else {

			if (connectInd.result == 0) {
				// connectState 2 marks a completed connection, after 0 for disconnected, 3 for
				// pinging and 1 for connecting.
				appDataManager.connectState = 2;
				appDataManager.connected = true;
				appDataManager.settingsReady = true;
				appDataManager.hasActivePlan = true;
				appDataManager.serverId = connectInd.serverID;

				boolean isResetingSuperPassword = SettingDao
						.getBooleanSetting(PreferenceKeys.reSettingSuperPasswordFlag,
								context);

				Logger.debug("ClientInstCallback",
						"isNeed login Server:"
								+ appDataManager.needLoginServer);

				// Each of these flags blocks the automatic login. When login is skipped, the
				// connection stays up without a login response.
				if (!appDataManager.pendingRelogin
						&& !appDataManager.isActivating
						&& !isResetingSuperPassword
						&& appDataManager.needLoginServer) {
					Logger.debug("ClientInstCallback",
							"start login server");


					LoginCmd loginCmd = new LoginCmd();
					loginCmd.enum_PRESENCE = 2 ;
					ClientConfigBuilder builder = new ClientConfigBuilder();
					// If building the JSON fails, an empty presence message is sent and the login
					// still goes ahead.
					String config = "";
					try {
						config = builder.toJson();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					loginCmd.presenceMessage = config;
					AnalyticsReporter.sendEvent(context, "Login", "Login", null, 0L);
					basicInst.Login(0, 0, loginCmd);


				}
			}
		}

		return true;
	}


	@Override
	public boolean OnClientDisconnected(int lError) {
		AppDataManager dataManager = AppDataManager.getInstance();
		dataManager.isLoggedIn = false;
		dataManager.connectState = 0;
		dataManager.connected = false;
		dataManager.settingsReady = false;
		dataManager.hasActivePlan = false;
		BroadcastActions
				.sendBroadcastWithCode(BroadcastActions.actionConnectState, context, lError);

		Crashlytics.log("ClientInstCallback OnClientDisconnected Disconnect");
		Jucore.getInstance().getClientInstance().Disconnect();
		return true;
	}

	@Override
	public boolean OnDevicePresenceChanged(DevicePresenceChangedInd obj) {

		return true;
	}

	@Override
	public boolean OnUserPresenceChanged(UserPresenceChangedIndication obj) {
		obj.Friend = 10006L;
		obj.status = 2;
		Message msg = new Message();
		msg.obj = obj;
		msg.what = 1000;
		return true;
	}

	@Override
	public boolean OnFriendActivation(FriendActivationIndication obj) {
		return true;
	}

	@Override
	public boolean OnFriendBindSocial(FriendBindSocialIndication obj) {
		return true;
	}

	@Override
	public boolean OnDeviceActivation(DeviceActivationIndication obj) {
		return true;
	}

	@Override
	public boolean OnDeviceBindSocial(DeviceBindSocialIndication obj) {
		return true;
	}

	@Override
	public void OnHeartbeatRequest(int tag) {

	}


	@Override
	public boolean OnDeActiveOthersResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return false;
	}

	@Override
	public boolean OnDelGroupResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return false;
	}

	@Override
	public boolean OnFindUserResponse(long lCookie, int CmndTag,
			FindUserResponse pData) {
		return false;
	}

	@Override
	public boolean OnGetFollowerListResponse(long lCookie, int CmndTag,
			RequestFollowerListResponse pData) {
		return false;
	}

	@Override
	public boolean OnGetFriendDisplayNameResponse(long lCookie, int CmndTag,
			RequestFriendDisplayNameResponse pData) {
		return false;
	}

	@Override
	public boolean OnGetFriendListResponse(long lCookie, int CmndTag,
			RequestFriendListResponse pData) {
		return false;
	}

	@Override
	public boolean OnGetFriendsPresenceResponse(long lCookie, int CmndTag,
			RequestFriendsPresenceResponse pData) {
		return false;
	}

	@Override
	public boolean OnGetGroupInfoResponse(long lCookie, int CmndTag,
			RequestGroupInfoResponse pData) {
		return false;
	}

	@Override
	public boolean OnModifyGroupResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return false;
	}

	@Override
	public boolean OnPresenceChanged(DtPresense pData, int CmndTag) {
		return false;
	}

	@Override
	public boolean OnRenewtokenResponse(long lCookie, int CmndTag,
			RenewTokenResponse pData) {
		return false;
	}

	@Override
	public boolean OnSetChildUsersOfGroupResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return false;
	}

	@Override
	public boolean OnSetPresenceResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return false;
	}

	@Override
	public boolean OnUpdateFollowersResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {

		return false;
	}

	@Override
	public boolean OnUpdateSocialContactsResponse(long lCookie, int CmndTag,
			UpdateSocialContactsResponse pData) {

		return false;
	}

	@Override
	public boolean OnUpdateSysContactsResponse(long lCookie, int CmndTag,
			UpdateSystemContactsResponse pData) {

		return false;
	}

	@Override
	public boolean OnDeleteMyHeadImageResponse(long lCookie, int CmndTag,
			UpdateProfileResponse pData) {
		Message msg = new Message();
		if (pData.errCode == 0
				&& (pData.errCode != TimeoutManager.TIME_OUT_ERROR_CODE)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("deleteSuccess", true);
			msg.setData(bundle);
			msg.what = 21;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("OnUpdateFail", true);
			msg.setData(bundle);
			msg.what = 22;
		}
		uiHandler.sendMessage(msg);
		return false;
	}

	@Override
	public boolean OnQuitGroupResponse(long lCookie, int CmndTag, long groupId,
			CommonCmdResponse pData) {
		Message msg = new Message();
		// Only a timeout is reported as 16. Any other result, failure codes included, goes out as
		// 24.
		if (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			msg.what = 24;
		}
		uiHandler.sendMessage(msg);
		return false;
	}

	@Override
	public boolean OnUnregisterPrimaryPhoneNumberResponse(long lCookie,
			int CmndTag, CommonCmdResponse pData) {

		Message msg = new Message();
		Bundle bundle = new Bundle();
		// Any non-zero code, timeout included, is reported as a failed unregister under the same
		// what 26.
		if (pData.errCode != 0) {
			bundle.putBoolean("unregister", false);
		} else {
			bundle.putBoolean("unregister", true);
		}
		msg.setData(bundle);
		msg.what = 26;
		uiHandler.sendMessage(msg);

		return false;
	}

	@Override
	public boolean OnSendEmailResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {

		return true;
	}

	@Override
	public boolean OnBlockMeResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		return false;
	}

	@Override
	public boolean OnQueryAlixpayReceiptResponse(long lCookie, int commandTag,
			QueryAlixpayReceiptResponse pData) {

		Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		intent.setPackage(this.context.getPackageName());
		intent.putExtra("cmdCookie", (int)lCookie);
		intent.putExtra("command_tag", commandTag);
		if(pData == null) {
			Logger.info("ClientInstCallback", "response is null.");
		}else {
			Logger.info("ClientInstCallback", "response is not null. OnQueryAlixpayReceiptResponse--orderStatus=" + pData.orderStatus +
					", orderNumberCouponId=" + pData.orderNumberCouponId +
					", orderNO:" + pData.orderNO + ", orderNumberErrCode:" + pData.orderNumberErrCode + ", callPlanId: "
							+pData.callPlanId + ", errorCode:" +pData.errCode +", orderNumberActionType:" + pData.orderNumberActionType +
							", giftReceivedId:" + pData.giftReceivedId + ", productId:" +pData.productId
					);
		}
		if (pData != null) {
			intent.putExtra("orderNO", pData.orderNO);

			if (pData.errCode == 0) {

				ProductCatalog productCatalog = new ProductCatalog();

				switch (pData.orderNumberActionType) {
				// Action type 2: statuses -2, 3 and 4 report false, and 1 resolves the stored
				// order by orderNO. Receiver notices and the gift group are sent only when that
				// order has both a payment id and a receiver. In every status-1 case the trade is
				// marked deleted and the order error code is reported.
				case 2:
					switch(pData.orderStatus){
						case -2:
						case 3:
							intent.putExtra("query_ali_gift_result", false);
							break;
						case 1: {
							ProductInfo phone = PurchaseTableOperation.queryOrder(AppDataManager.getInstance().getContext(), "" + pData.orderNO);
							int orderNumErrCode = pData.orderNumberErrCode;
							// The receiver id must be a decimal string, because Long.parseLong
							// reads it for the notices and the gift group.
							if(phone != null && !StringUtil.isEmpty(phone.paymentId) && !StringUtil.isEmpty(phone.receiverUserId)) {
								Logger.info("ClientInstCallback", "response is not null. OnQueryAlixpayReceiptResponse: receiverUserId :" + phone.receiverUserId + ", orderNumErrorCode:" + orderNumErrCode);
								AppEventTracker.checkInputs("CNY", productCatalog.getPlanIconKey(pData.productId), productCatalog.getPlanPrice(this.context, pData.productId));
								if (orderNumErrCode == 0) {
									SecretaryNotifier.sendGiftResult(productCatalog.getPlanTitle(context, pData.productId),
											Long.parseLong(phone.receiverUserId), true, this.context);
									intent.putExtra("get_chatgroup",
											GiftGroupHelper.createGiftGroup(Long.parseLong(phone.receiverUserId), productCatalog.getPlanGroup(pData.productId), this.context));
								} else if (orderNumErrCode == 34) {
									if (productCatalog.isCallingPlan(pData.productId)) {
										getMyPhoneNumberList(0, 0);
										getMyBalance();
									}
									if (productCatalog.isPremiumExtension(pData.productId) && !PremiumFeatures.isPremiumPurchased()) {
										productCatalog.openAdvancedVersion(this.context, pData.productId);
										checkMySelfPremiumPurchase();
									}
									SecretaryNotifier.sendGiftResult(productCatalog.getPlanTitle(context, pData.productId),
											Long.parseLong(phone.receiverUserId), false, this.context);

								}

							}
							PrivateNumberTableOperation.markTradeNoDeleted(pData.orderNO);
							intent.putExtra("query_ali_gift_result", true);
							intent.putExtra("orderNumberErrCode", orderNumErrCode);
							break;
						}
						case 4:
							intent.putExtra("query_ali_gift_result", false);
							break;
						default:
							break;
					}
					break;
				default: {
					int orderStatus;
					// Server statuses -2, 3 and 4 map to 1, status 1 maps to 0, and anything else
					// to -1. The order error code can then override this. Example: status 1 with
					// error code 0 stays 0. Status 1 with error code 34 and coupon "c1" becomes 2,
					// and the coupon is added.
					switch (pData.orderStatus) {
						case -2:
						case 3:
						case 4:
							orderStatus = 1;
							break;
						case 1:
							orderStatus = 0;
							break;
						default:
							orderStatus = -1;
							break;
					}
					// An error code of -2 forces 1, whatever the server status was.
					if (pData.orderNumberErrCode == -2){
						orderStatus = 1;
					} else if (pData.orderNumberErrCode != 0) {
						if (!StringUtil.isEmpty(pData.orderNumberCouponId)) {
							orderStatus = 2;
							if (commandTag == 3) {
								SecretaryNotifier.sendCouponNotice(context, productCatalog.getPlanName(context, pData.productId));
							}
							AppDataManager.getInstance().addCoupon(pData.orderNumberCouponId);

							PrivateNumberTableOperation.markTradeNoDeleted(pData.orderNO);
						} else {
							orderStatus = 1;
						}
					}
					// Only a final status of 0 resets the number-time record and marks the trade
					// deleted. Status 2 marked it deleted above.
					if (orderStatus == 0){
						PrivateNumberTableOperation.resetGetNumberTimeByTradeNo(String.valueOf(AppDataManager.getInstance().getCurrentAuthorityId()), pData.orderNO);
						PrivateNumberTableOperation.markTradeNoDeleted(pData.orderNO);
					}
					if(orderStatus == 0)
					{
						AppEventTracker.checkInputs("CNY", productCatalog.getPlanIconKey(pData.productId), productCatalog.getPlanPrice(this.context, pData.productId));
					}
					intent.putExtra("orderStatus", orderStatus);
					// For -1 the broadcast carries only orderStatus, with no result, plan or
					// coupon extras.
					if(orderStatus != -1) {
						intent.putExtra("result", true);
						intent.putExtra("callPlanId", pData.callPlanId);
						intent.putExtra("coupon", pData.orderNumberCouponId);
					}
					break;
				}
				}
			}
		}

		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		if (pData == null) {
			return false;
		}
		writeLog("OnQueryAlixpayReceiptResponse", pData.errCode, pData.errReason);

		return pData.errCode != 0 ? false : true;
	}

	/**
	 * Success is logged at info level and anything else at error level with its code and reason.
	 */
	private void writeLog(String orederType, int errorCode, String errorReason) {
		if (errorCode == 0) {
			Logger.info("ClientInstCallback", orederType + " success");
		} else {
			Logger.error("ClientInstCallback", orederType + " faiulure. errCode:" + errorCode + " = errReason: " + errorReason);
		}
	}

	@Override
	public boolean OnNotifyAlixpayPurchaseResult(long lCookie, int commandTag,
			int result, long tradeNo, int errCode, String errReason) {
		Logger.info("OnNotifyAlixpayPurchaseResult", "commandTag: " + commandTag + ", result:" + result + ", tradeNo:" + tradeNo + ", errCode:" + errCode + ", " + errReason);
		ProductCatalog productCatalog = new ProductCatalog();
		if (commandTag == 3
				|| commandTag == 5
				|| commandTag == 1
				|| commandTag == 15
				|| commandTag == 16) {

			// -2 and -1 report orderStatus 5. 5 and 6 report orderStatus 3 with result true, after
			// any gift failure notice and marking the trade deleted. Other codes send a broadcast
			// with only the cookie and tag.
			switch (errCode) {
			case -2:
			case -1: {
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(this.context.getPackageName());
				intent.putExtra("cmdCookie", (int)lCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("orderStatus", 5);
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
				break;
			}
			case 0:
				try {
					IClientInstance basicInst = Jucore.getInstance()
							.getClientInstance();
					basicInst.QueryAlixpayReceipt(0, commandTag, tradeNo);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("ClientInstCallback", e.getMessage());
				}
				break;

			case 5:
			case 6: {
				ProductInfo phone = PurchaseTableOperation.queryOrder(AppDataManager.getInstance().getContext(), "" + tradeNo);

				if(phone != null && !StringUtil.isEmpty(phone.paymentId) && !StringUtil.isEmpty(phone.receiverUserId)) {
					SecretaryNotifier.sendGiftResult(productCatalog.getPlanTitle(this.context, phone.productId), Long.parseLong(phone.receiverUserId), false, this.context);
				}
				PrivateNumberTableOperation.markTradeNoDeleted(tradeNo);

				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(this.context.getPackageName());
				intent.putExtra("cmdCookie", (int)lCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("result", true);
				intent.putExtra("orderNO", tradeNo);
				intent.putExtra("orderStatus", 3);
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
				break;
			}
			default: {
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(this.context.getPackageName());
				intent.putExtra("cmdCookie", (int)lCookie);
				intent.putExtra("command_tag", commandTag);
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
				break;
			}
			}

			writeLog("OnNotifyAlixpayPurchaseResult", errCode, errReason);
			// The purchase check state is set to 0 only on success, keyed by trade number and the
			// product code derived from the cookie.
			if (errCode == 0) {
				PurchaseTableOperation.updateCheckStateByPayIdAndProduct(""+ tradeNo,
						productCatalog.getProductCodeById(lCookie), 0, this.context);
			}

			return true;
		}

		if (errCode == 0) {
			if (errCode == 0) {
				PurchaseTableOperation.updateCheckStateByPayIdAndProduct(""+ tradeNo,
						productCatalog.getProductCodeById(lCookie), 0, this.context);
			}

			ProductInfo phoneInfo = PurchaseTableOperation.queryOrder(AppDataManager.getInstance().getContext(), "" + tradeNo);
			// Without a stored order that has a payment id, the success is only recorded, with no
			// unlock and no UI message.
			if(phoneInfo == null || StringUtil.isEmpty(phoneInfo.paymentId)) {
				return true;
			}

			// A purchase for another user is finished through the receipt query, so the unlock
			// branches below do not run for it.
			if (!StringUtil.isEmpty(phoneInfo.receiverUserId)) {
				try {
					Jucore.getInstance().getClientInstance().QueryAlixpayReceipt(0L, commandTag, tradeNo);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("ClientInstCallback", e.getMessage());
				}
				return true;
			}

			// Cookies 1, 9 and 12 unlock the full premium version, 10 and 11 unlock one feature
			// set each, and 15 to 18 refresh the balance and set the vault type. Any other cookie
			// only reaches the tracker call below.
			if(lCookie == 1 || lCookie == 9 || lCookie == 12)
			{
				if(uiHandler != null)
				{
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = productCatalog.getProductCodeById(lCookie);
					msg.arg1 = 102;
					uiHandler.sendMessage(msg);
				}

				SecretaryNotifier.sendPremiumNotice(this.context);
				productCatalog.openAdvancedVersion(this.context, productCatalog.getProductCodeById(lCookie));
				FileUtil.refreshPremiumState(this.context);
			}
			else if(lCookie == 10)
			{

				if(uiHandler != null)
				{
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = productCatalog.getProductCodeById(lCookie);
					msg.arg1 = 102;
					uiHandler.sendMessage(msg);
				}

				PremiumFeatures.setFeaturePurchased(true, this.context, "PremiumPart1FeatursPurchase");
				FileUtil.refreshPremiumState(this.context);
			}
			else if(lCookie == 11)
			{
				if(uiHandler != null)
				{
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = productCatalog.getProductCodeById(lCookie);
					msg.arg1 = 102;
					uiHandler.sendMessage(msg);
				}

				PremiumFeatures.setFeaturePurchased(true, this.context, "PremiumPart2FeatursPurchase");
				FileUtil.refreshPremiumState(this.context);
			} else if (lCookie == 15
					|| lCookie == 16
					|| lCookie == 17
					|| lCookie == 18) {
				if (uiHandler != null) {
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = (new ProductCatalog()).getProductCodeById(lCookie);
					msg.arg1 = 102;
					uiHandler.sendMessage(msg);
				}

				getMyBalance();
				CloudPackageSettings.setVaultType(this.context, productCatalog.getProductCodeById(lCookie));
			}

			AppEventTracker.checkInputs("CNY", productCatalog.getPlanIconKey(productCatalog.getProductCodeById(lCookie)), productCatalog.getPlanPrice(this.context, productCatalog.getProductCodeById(lCookie)));
		}
		else
		{
			// On failure, a UI message with arg1 103 is sent only for the cookies the success path
			// handles (1, 9, 10, 11, 12 and 15 to 18), and only when a Handler is registered.
			if(lCookie != 15
					&& lCookie != 16
					&& lCookie != 17
					&& lCookie != 18)
			{
				if((lCookie == 1 || lCookie == 9 || lCookie == 12
						|| lCookie == 10 || lCookie == 11) && uiHandler != null)
				{
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = (new ProductCatalog()).getProductCodeById(lCookie);
					msg.arg1 = 103;
					uiHandler.sendMessage(msg);
				}
			}
			else if(uiHandler != null)
			{
				Message msg = new Message();
				msg.what = 21000;
				msg.obj = (new ProductCatalog()).getProductCodeById(lCookie);
				msg.arg1 = 103;
				uiHandler.sendMessage(msg);
			}
		}

		return true;
	}

	@Override
	public boolean OnNotifyPaypalPurchaseResult(long lCookie, int commandTag,
			NotifyPaypalPurchaseReslutResponse response) {
		if(response == null) {
			Logger.info("OnNotifyPaypalPurchaseResult", "response is null.");
			return false;
		}

		String localPaymentId = AppDataManager.getInstance().paypalPaymentId;
		String localProductId = AppDataManager.getInstance().paypalProductId;
		Logger.info("OnNotifyPaypalPurchaseResult", ", paymentId:" + response.paymentId + ", transId:" + response.transactionId
				+ ", orderNumberErrCode:" + response.orderNumberErrCode + ", couponId="
				+ response.orderNumberCouponId + ", response.callPlanId:" + response.callPlanId
				+ ", response.productId:" + response.productId + ", errCode:" + response.errCode + ", "
				+ response.errReason + ", commandTag:" + commandTag + ", localPaymentId:" + localPaymentId + ", localProductId:" + localProductId
				+ ", orderNumberActionType:" + response.orderNumberActionType + ", giftReceivedId:"
				+ response.giftReceivedId + ", productId:" + response.productId);

		int orderStatus = -1;
		ProductCatalog productCatalog = new ProductCatalog();
		// Codes 1 and 3 are rewritten to 7 before the switch, so they take the pending branch and
		// are included in the final check-state update.
		if (response.errCode == 1 || response.errCode == 3) {
			response.errCode = 7;
		}

		switch (response.errCode) {
		case -2:
		case -1: {
			ProductInfo info = null;
			// The response's payment id is preferred. The local id is used only when both local
			// values are present. With neither, info stays null and no broadcast is sent.
			if (!StringUtil.isEmpty(response.paymentId)) {
				info = PurchaseTableOperation.queryOrder(context, response.paymentId);
			} else if (!StringUtil.isEmpty(localPaymentId) && !StringUtil.isEmpty(localProductId)) {
				info = PurchaseTableOperation.queryOrder(context, localPaymentId);
			}
			if (info != null) {
				if (StringUtil.isEmpty(info.receiverUserId) && response.orderNumberActionType != 2) {
					if (lCookie != 12 && lCookie != 1 && lCookie != 9 && lCookie != 10 && lCookie != 11) {
						if (lCookie == 15 || lCookie == 16 || lCookie == 17 || lCookie == 18) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId),
									productCatalog.getPlanPrice(context, response.productId));
							AnalyticsReporter.sendEvent(context, "Purchase Error",
									"purchase_cloud_timeout_payway_paypal", response.productId,
									productCatalog.getPlanPriceCents(context, response.productId));
						}
					} else if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog().getProductCodeById(lCookie);
						msg.arg1 = 103;
						uiHandler.sendMessage(msg);
					}
					// Commands other than 3 and 5 stop after the UI message. Only tags 3 and 5 get
					// the GET_ORDER_RESULT broadcast with orderStatus 5 and renewal or purchase
					// analytics.
					if (commandTag != 3 && commandTag != 5) {
						break;
					}
					Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
					intent.setPackage(context.getPackageName());
					intent.putExtra("result", true);
					intent.putExtra("cmdCookie", (int) lCookie);
					intent.putExtra("command_tag", commandTag);
					intent.putExtra("orderStatus", 5);
					if (!StringUtil.isEmpty(response.paymentId) && !StringUtil.isEmpty(response.productId)) {
						intent.putExtra("productId", response.productId);
						intent.putExtra("paymentId", response.paymentId);
					} else if (!StringUtil.isEmpty(localPaymentId) && !StringUtil.isEmpty(localProductId)) {
						intent.putExtra("productId", localProductId);
						intent.putExtra("paymentId", localPaymentId);
					}
					intent.putExtra("callPlanId", response.callPlanId);
					AppDataManager.getInstance().getContext().sendBroadcast(intent);
					if (commandTag == 5) {
						AnalyticsReporter.sendEvent(context, "Purchase Error",
								"purchase_buy_renew_timeout_payway_paypal", response.productId,
								productCatalog.getPlanPriceCents(context, response.productId));
					} else {
						AnalyticsReporter.sendEvent(context, "Purchase Error",
								"purchase_buy_timeout_payway_paypal", response.productId,
								productCatalog.getPlanPriceCents(context, response.productId));
					}
					writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
					orderStatus = -1;
					break;
				}
				// An order for another user, or one with action type 2, gets only a gift-result
				// false broadcast.
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) lCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("query_ali_gift_result", false);
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
				orderStatus = -1;
			}
			break;
		}
		case 0:
			orderStatus = 0;
			// Action type 2: the gift chat group is created only when the order error code is 0,
			// and otherwise an empty ChatGroup is sent. Code 34 refreshes the balance and premium
			// state before the failure notice. The trade number is deleted in all cases.
			if (response.orderNumberActionType == 2) {
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) lCookie);
				intent.putExtra("command_tag", commandTag);
				int orderNumErrCode = response.orderNumberErrCode;
				ProductInfo info = PurchaseTableOperation.queryOrder(context, response.paymentId);
				ChatGroup group = new ChatGroup();
				if (info != null && !StringUtil.isEmpty(info.receiverUserId)) {
					Logger.info("OnNotifyPaypalPurchaseResult",
							"purchase for :" + info.receiverUserId + ", orderNumErrorCode:" + orderNumErrCode);
					AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(context, response.productId));
					if (orderNumErrCode == 0) {
						group = GiftGroupHelper.createGiftGroup(Long.parseLong(info.receiverUserId), productCatalog.getPlanGroup(response.productId),
								context);
						SecretaryNotifier.sendGiftResult(productCatalog.getPlanTitle(context, response.productId),
								Long.parseLong(info.receiverUserId), true, context);
					} else if (orderNumErrCode == 34) {
						if (productCatalog.isCallingPlan(response.productId)) {
							getMyBalance();
						}
						if (productCatalog.isPremiumExtension(response.productId) && !PremiumFeatures.isPremiumPurchased()) {
							productCatalog.openAdvancedVersion(context, response.productId);
							checkMySelfPremiumPurchase();
						}
						SecretaryNotifier.sendGiftResult(productCatalog.getPlanTitle(context, response.productId),
								Long.parseLong(info.receiverUserId), false, context);
					}
				}
				intent.putExtra("get_chatgroup", group);
				intent.putExtra("query_ali_gift_result", true);
				intent.putExtra("orderNumberErrCode", orderNumErrCode);
				PrivateNumberTableOperation.deleteTradeNo(response.productId, response.paymentId);
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
				orderStatus = 0;
				break;
			}
			// Action type 1: the cookie selects the unlock. Cookies 1, 9 and 12 open the advanced
			// version, 10 and 11 set one feature set, and 15 to 18 set the vault type and refresh
			// the balance. Tags other than 3 and 5 stop after the unlock.
			if (response.orderNumberActionType == 1) {
				if (lCookie == 1 || lCookie == 9 || lCookie == 12) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = productCatalog.getProductCodeById(lCookie);
						msg.arg1 = 102;
						uiHandler.sendMessage(msg);
					}
					AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(context, response.productId));
					BuyTracker.trackBuyEvent("Advanced Version",
							"purchase_advanced_version_success_payway_paypal", productCatalog.getPlanIconKey(response.productId), 0L);
					AnalyticsReporter.sendEvent(context, "Purchase",
							"purchase_advanced_version_buy_success_payway_paypal", response.productId,
							productCatalog.getPlanPriceCents(context, response.productId));
					SecretaryNotifier.sendPremiumNotice(context);
					productCatalog.openAdvancedVersion(context, response.productId);
					FileUtil.refreshPremiumState(context);
				}
				if (lCookie == 10) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog().getProductCodeById(lCookie);
						msg.arg1 = 102;
						uiHandler.sendMessage(msg);
					}
					AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(context, response.productId));
					PremiumFeatures.setFeaturePurchased(true, context,
							"PremiumPart1FeatursPurchase");
					FileUtil.refreshPremiumState(context);
				} else if (lCookie == 11) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog().getProductCodeById(lCookie);
						msg.arg1 = 102;
						uiHandler.sendMessage(msg);
					}
					AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(context, response.productId));
					PremiumFeatures.setFeaturePurchased(true, context,
							"PremiumPart2FeatursPurchase");
					FileUtil.refreshPremiumState(context);
				} else if (lCookie == 15 || lCookie == 16 || lCookie == 17 || lCookie == 18) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new ProductCatalog().getProductCodeById(lCookie);
						msg.arg1 = 102;
						uiHandler.sendMessage(msg);
					}
					AnalyticsReporter.sendEvent(context, "Purchase", "purchase_cloud_buy_success_payway_paypal",
							response.productId, productCatalog.getPlanPriceCents(context, response.productId));
					AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(context, response.productId));
					getMyBalance();
					CloudPackageSettings.setVaultType(context, response.productId);
				}
				if (commandTag != 3 && commandTag != 5) {
					break;
				}
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("result", true);
				intent.putExtra("cmdCookie", (int) lCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("productId", response.productId);
				intent.putExtra("paymentId", response.paymentId);
				intent.putExtra("coupon", response.orderNumberCouponId);
				intent.putExtra("callPlanId", response.callPlanId);
				intent.putExtra("orderNO", response.transactionId);
				int status;
				// Order status: error code 0 gives 0. A non-zero code with a coupon gives 2 and
				// stores the coupon, with a notice for tag 3. A non-zero code without a coupon
				// looks for the phone number bought with this trade and, if one is found, leaves
				// through the number-list path below.
				if (response.orderNumberErrCode != 0) {
					if (!StringUtil.isEmpty(response.orderNumberCouponId)) {
						AppDataManager.getInstance().addCoupon(response.orderNumberCouponId);
						if (commandTag == 3) {
							SecretaryNotifier.sendCouponNotice(context, productCatalog.getPlanName(context, response.productId));
							status = 2;
						} else {
							status = 2;
						}
					} else {
						String accountId = String.valueOf(AppDataManager.getInstance().getCurrentAuthorityId());
						PhoneBean bean = PrivateNumberTableOperation.getFirstPhoneBean(accountId,
								PrivateNumberTableOperation.queryPhoneNumberByTradeNo(accountId, -1L, response.productId, response.paymentId, 2));
						Logger.info("ClientInstCallback", "queryPhoneNumber===22, phone==null:" + (bean == null));
						if (bean != null) {
							PrivateNumberTableOperation.updatePhoneStatus(accountId, -1L, 0, response.callPlanId,
									response.orderNumberCouponId, response.productId, response.paymentId, 2);
							// The number list is requested with the first eight digits as the
							// cookie and the rest plus the tag as the command tag. Example: number
							// 1000000099 with tag 3 gives cookie 10000000 and tag 993. The number
							// needs at least eight characters, and both parts must parse as
							// numbers. The break skips the GET_ORDER_RESULT broadcast for this
							// order.
							String start = bean.phoneNumber.substring(0, 8);
							String end = bean.phoneNumber.substring(start.length());
							Logger.info("ClientInstCallback", "start=" + start + ", end=" + end);
							String numberTag = end + commandTag;
							Logger.info("ClientInstCallback", "commandTag=" + commandTag);
							getMyPhoneNumberList(Long.parseLong(start), Integer.parseInt(numberTag));
							orderStatus = 0;
							break;
						}
						status = 0;
					}
				} else {
					status = 0;
				}
				if (status == 0) {
					PrivateNumberTableOperation.updateGetNumberTimeByTradeNo(String.valueOf(AppDataManager.getInstance().getCurrentAuthorityId()), response.productId, response.paymentId);
				}
				if (status == 0) {
					AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(context, response.productId));
					if (commandTag == 5) {
						AnalyticsReporter.sendEvent(context, "Purchase", "purchase_buy_renew_success_payway_paypal",
								response.productId, productCatalog.getPlanPriceCents(context, response.productId));
					} else {
						AnalyticsReporter.sendEvent(context, "Purchase", "purchase_buy_success_payway_paypal",
								response.productId, productCatalog.getPlanPriceCents(context, response.productId));
					}
					PurchaseSuccessReporter.trackPurchaseSuccess("paypal", response.productId, lCookie);
				}
				intent.putExtra("orderStatus", status);
				// The number row gets the final status for this trade before the broadcast. The
				// trade number is deleted only afterwards.
				boolean isUpdate = PrivateNumberTableOperation.updatePhoneStatus(String.valueOf(AppDataManager.getInstance().getCurrentAuthorityId()), -1L, status, response.callPlanId,
						response.orderNumberCouponId, response.productId, response.paymentId, 2);
				Logger.info("OnNotifyPaypalPurchaseResult", AppDataManager.getInstance().getCurrentAuthorityId() + ", --isUpdate:" + isUpdate);
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
				PrivateNumberTableOperation.deleteTradeNo(response.productId, response.paymentId);
				Intent detailsIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
				detailsIntent.setPackage(context.getPackageName());
				detailsIntent.putExtra("result", true);
				detailsIntent.putExtra("command_tag", commandTag);
				AppDataManager.getInstance().getContext().sendBroadcast(detailsIntent);
				getMyBalance();
				writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
				orderStatus = 0;
			}
			break;
		case 4: {
			orderStatus = 4;
			ProductInfo info;
			if (!StringUtil.isEmpty(response.paymentId)) {
				info = PurchaseTableOperation.queryOrder(context, response.paymentId);
			} else if (!StringUtil.isEmpty(localPaymentId) && !StringUtil.isEmpty(localProductId)) {
				info = PurchaseTableOperation.queryOrder(context, localPaymentId);
			} else {
				info = null;
			}
			if (info != null) {
				// A purchase for oneself with action type 1 revokes the matching feature flag and
				// sends arg1 104. Other action types for oneself do nothing. For tags 3 and 5, the
				// order is reported as orderStatus 3 and its number row is set to 3.
				if (StringUtil.isEmpty(info.receiverUserId) && response.orderNumberActionType != 2) {
					Logger.info("OnNotifyPaypalPurchaseResult", "purchase for self");
					if (response.orderNumberActionType == 1) {
						if (lCookie == 1) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 104;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"premiunFeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 9) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 104;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"NewPremiunFeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 12) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 104;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"NewPremiunExtFeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 10) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 104;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"PremiumPart1FeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 11) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 104;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"PremiumPart2FeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 15 || lCookie == 16 || lCookie == 17 || lCookie == 18) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 104;
								uiHandler.sendMessage(msg);
							}
							AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId),
									productCatalog.getPlanPrice(context, response.productId));
							AnalyticsReporter.sendEvent(context, "Purchase Error",
									"purchase_cloud_invalid_receipt_payway_paypal", response.productId,
									productCatalog.getPlanPriceCents(context, response.productId));
						}
						if (commandTag != 3 && commandTag != 5) {
							break;
						}
						Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
						intent.setPackage(context.getPackageName());
						intent.putExtra("cmdCookie", (int) lCookie);
						intent.putExtra("command_tag", commandTag);
						intent.putExtra("orderStatus", 3);
						intent.putExtra("callPlanId", response.callPlanId);
						// The ids stored with the order are preferred over the local ones, both
						// for the broadcast and for the number-row update.
						if (!StringUtil.isEmpty(info.paymentId) && !StringUtil.isEmpty(info.productId)) {
							intent.putExtra("productId", info.productId);
							intent.putExtra("paymentId", info.paymentId);
							PrivateNumberTableOperation.updatePhoneStatus(String.valueOf(AppDataManager.getInstance().getCurrentAuthorityId()), -1L, 3, response.callPlanId,
									response.orderNumberCouponId, info.productId, info.paymentId, 2);
							PrivateNumberTableOperation.deleteTradeNo(info.productId, info.paymentId);
						} else if (!StringUtil.isEmpty(localPaymentId) && !StringUtil.isEmpty(localProductId)) {
							intent.putExtra("productId", localProductId);
							intent.putExtra("paymentId", localPaymentId);
							PrivateNumberTableOperation.updatePhoneStatus(String.valueOf(AppDataManager.getInstance().getCurrentAuthorityId()), -1L, 3, response.callPlanId,
									response.orderNumberCouponId, localProductId, localPaymentId, 2);
							PrivateNumberTableOperation.deleteTradeNo(localProductId, localPaymentId);
						}
						AppDataManager.getInstance().getContext().sendBroadcast(intent);
						if (commandTag == 5) {
							AnalyticsReporter.sendEvent(context, "Purchase Error",
									"purchase_buy_renew_invalid_receipt_payway_paypal", response.productId,
									productCatalog.getPlanPriceCents(context, response.productId));
						} else {
							AnalyticsReporter.sendEvent(context, "Purchase Error",
									"purchase_buy_invalid_receipt_payway_paypal", response.productId,
									productCatalog.getPlanPriceCents(context, response.productId));
						}
						Intent detailsIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
						detailsIntent.setPackage(context.getPackageName());
						detailsIntent.putExtra("result", true);
						AppDataManager.getInstance().getContext().sendBroadcast(detailsIntent);
						writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
						orderStatus = 4;
					}
					break;
				}
				// An order for another user only deletes its trade number and sends the receiver a
				// failure notice. It uses the order's own ids first, and the local ids only when
				// those are missing.
				Logger.info("OnNotifyPaypalPurchaseResult", "purchase for :" + info.receiverUserId);
				if (!StringUtil.isEmpty(info.paymentId) && !StringUtil.isEmpty(info.productId)) {
					PrivateNumberTableOperation.deleteTradeNo(info.productId, info.paymentId);
					SecretaryNotifier.sendGiftResult(productCatalog.getPlanTitle(context, info.productId), Long.parseLong(info.receiverUserId), false,
							context);
					orderStatus = 4;
					break;
				}
				if (!StringUtil.isEmpty(localPaymentId) && !StringUtil.isEmpty(localProductId)) {
					PrivateNumberTableOperation.deleteTradeNo(localProductId, localPaymentId);
					SecretaryNotifier.sendGiftResult(productCatalog.getPlanTitle(context, localProductId), Long.parseLong(info.receiverUserId), false,
							context);
					orderStatus = 4;
				}
			}
			break;
		}
		case 7: {
			orderStatus = 7;
			ProductInfo info = null;
			if (!StringUtil.isEmpty(response.paymentId)) {
				info = PurchaseTableOperation.queryOrder(context, response.paymentId);
			} else if (!StringUtil.isEmpty(localPaymentId) && !StringUtil.isEmpty(localProductId)) {
				info = PurchaseTableOperation.queryOrder(context, localPaymentId);
			}
			if (info != null) {
				// Same structure as case 4. For oneself with action type 1 the feature flags are
				// cleared and arg1 103 is sent, and for tags 3 and 5 the order is reported as
				// orderStatus 1 with pending analytics. Otherwise a gift-result false broadcast
				// goes out.
				if (StringUtil.isEmpty(info.receiverUserId) && response.orderNumberActionType != 2) {
					if (response.orderNumberActionType == 1) {
						if (lCookie == 1) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"premiunFeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 9) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"NewPremiunFeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 12) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"NewPremiunExtFeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 10) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"PremiumPart1FeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 11) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeaturePurchased(false, context,
									"PremiumPart2FeatursPurchase");
							FileUtil.refreshPremiumState(context);
						} else if (lCookie == 15 || lCookie == 16 || lCookie == 17 || lCookie == 18) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new ProductCatalog().getProductCodeById(lCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId),
									productCatalog.getPlanPrice(context, response.productId));
							AnalyticsReporter.sendEvent(context, "Purchase Error",
									"purchase_cloud_pending_payway_paypal", response.productId,
									productCatalog.getPlanPriceCents(context, response.productId));
						}
						if (commandTag != 3 && commandTag != 5) {
							break;
						}
						Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
						intent.setPackage(context.getPackageName());
						intent.putExtra("result", true);
						intent.putExtra("cmdCookie", (int) lCookie);
						intent.putExtra("command_tag", commandTag);
						intent.putExtra("orderStatus", 1);
						intent.putExtra("callPlanId", response.callPlanId);
						if (!StringUtil.isEmpty(response.paymentId) && !StringUtil.isEmpty(response.productId)) {
							intent.putExtra("productId", response.productId);
							intent.putExtra("paymentId", response.paymentId);
						} else if (!StringUtil.isEmpty(localPaymentId) && !StringUtil.isEmpty(localProductId)) {
							intent.putExtra("productId", localProductId);
							intent.putExtra("paymentId", localPaymentId);
						}
						AppDataManager.getInstance().getContext().sendBroadcast(intent);
						if (commandTag == 5) {
							AnalyticsReporter.sendEvent(context, "Purchase Error",
									"purchase_buy_renew_pending_payway_paypal", response.productId,
									productCatalog.getPlanPriceCents(context, response.productId));
						} else {
							AnalyticsReporter.sendEvent(context, "Purchase Error",
									"purchase_buy_pending_payway_paypal", response.productId,
									productCatalog.getPlanPriceCents(context, response.productId));
						}
						writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
						orderStatus = 7;
					}
					break;
				}
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) lCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("query_ali_gift_result", false);
				AppDataManager.getInstance().getContext().sendBroadcast(intent);
				orderStatus = 7;
			}
			break;
		}
		default:
			break;
		}

		// The check state is written with the orderStatus the case left behind. Example: errCode 3
		// becomes 7 above, runs case 7, and stores 7 under the response's payment id, or the local
		// one when the response has none.
		if (response.errCode == 0 || response.errCode == 4 || response.errCode == 7) {
			if (!StringUtil.isEmpty(response.paymentId)) {
				PurchaseTableOperation.updateCheckStateByPayIdAndProduct(response.paymentId, productCatalog.getProductCodeById(lCookie), orderStatus, context);
			} else if (!StringUtil.isEmpty(localPaymentId)) {
				PurchaseTableOperation.updateCheckStateByPayIdAndProduct(localPaymentId, productCatalog.getProductCodeById(lCookie), orderStatus, context);
			}
		}
		// Reached by every non-null response, so the next purchase starts without stale payment
		// ids.
		AppDataManager.getInstance().paypalPaymentId = "";
		AppDataManager.getInstance().paypalProductId = "";
		AppDataManager.getInstance().paypalInProcess = false;
		return true;
	}

	/**
	 * Queries the premium features with tag 3 for the user id from the freshly loaded profile.
	 */
	public void checkMySelfPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryFriendProductPurchased(0, 3, 6754958L,
						AppDataManager.getInstance().loadMyProfile(true).userId,
						ws.cysano.im.model.premium.PremiumFeatures.premiumFeatures);
	}

	/**
	 * Sends the super-password setup check with tag 6, using the device id, user id and login
	 * token from the client instance.
	 */
	public void checkSuperPasswordSetUp() {
		IClientInstance basicInst = Jucore.getInstance().getClientInstance();
		String devuuid = basicInst.CopyDeviceID();
		long userId = basicInst.GetUserID();
		basicInst.CheckSuperPasswordSetup(0, 6,
				basicInst.GetLoginToken(),
				devuuid, userId);
	}

	/**
	 * Starts the purchase-check chain. Each answer in OnQueryProductPurchasedResponse stores one
	 * flag and sends the next query, in the order 1, 9, 12, 10, 11, 7, 8. Starting from a later
	 * Check method runs only the rest of the chain.
	 */
	public void CheckPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0, 1, 6754958L,
						"CM_AND_IAP_PREMIUM_FEATURES");
	}

	public void CheckNewPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0, 9, 6754958L,
						"CM_AND_IAP_NEW_PREMIUM_FEATURES");
	}


	public void CheckNewPremiumExtPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0, 12, 6754958L,
						"CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
	}

	public void CheckPremiumPart1Purchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0, 10, 6754958L,
						"CM_AND_IAP_PREMIUM_FEATURES_PART1");
	}

	public void CheckPremiumPart2Purchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0, 11, 6754958L,
						"CM_AND_IAP_PREMIUM_FEATURES_PART2");
	}

	public void CheckIosCysaNoPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0, 7, 6754958L, "CM_IAP_ADV_DOODLE_007");
	}

	public void CheckIosDecoyPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0, 8, 6754958L, "DA1_IAP_ADV_DOODLE_007");
	}

	@Override
	public boolean OnQueryProductPurchasedResponse(long lCookie, int CmndTag,
			String signature, long trackCode, String productId, int result,
			int errCode, String errReason) {
		Logger.info(
				"OnQueryProductPurchasedResponse",
				productId + ", TrackCode:" + trackCode + ", status:" + result
						+ ", errCode:" + errCode + ", " + errReason);

        // trackCode is passed as its decimal text, and the user id comes from the profile already
        // cached in AppDataManager.
        boolean verifyResult = PurchaseVerifier.verifyPurchase(AppDataManager.getInstance().getMyProfile().userId,
				productId, trackCode + "", signature);


        if(CmndTag == 1){
            if(result == 1 && verifyResult) {
				PremiumFeatures.setFeaturePurchased(true,context,"premiunFeatursPurchase");
			}
			else {
                PremiumFeatures.setFeaturePurchased(false,context,"premiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse", "check premium purchase got failed!");
            }
			CheckNewPremiumPurchase();

        } else if(CmndTag == 9) {
			if(result == 1 && verifyResult) {
				PremiumFeatures.setFeaturePurchased(true,context,"NewPremiunFeatursPurchase");
			}
			else {
                PremiumFeatures.setFeaturePurchased(false, context, "NewPremiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse", "check new premium purchase got failed!");
            }
			CheckNewPremiumExtPurchase();
        } else if (CmndTag == 12) {
            if(result == 1 && verifyResult) {
				PremiumFeatures.setFeaturePurchased(true,context,"NewPremiunExtFeatursPurchase");
			}
			else {
                PremiumFeatures.setFeaturePurchased(false,context,"NewPremiunExtFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse", "check new premium purchase got failed!");
            }
			CheckPremiumPart1Purchase();
        }else if(CmndTag == 10) {
			if(result == 1 && verifyResult) {
				PremiumFeatures.setFeaturePurchased(true, context, "PremiumPart1FeatursPurchase");
			} else {
                PremiumFeatures.setFeaturePurchased(false, context, "PremiumPart1FeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse", "check premium part1 purchase got failed!");
            }
			CheckPremiumPart2Purchase();
        } else if(CmndTag == 11) {
			if(result == 1 && verifyResult) {
				PremiumFeatures.setFeaturePurchased(true, context, "PremiumPart2FeatursPurchase");
			} else {
                PremiumFeatures.setFeaturePurchased(false, context, "PremiumPart2FeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse", "check premium part2 purchase got failed!");
            }
			CheckIosCysaNoPremiumPurchase();
        } else if(CmndTag == 7) {
			if(result == 1 && verifyResult) {
				PremiumFeatures.setFeaturePurchased(true, context, "IOSCysaNoPremiunFeatursPurchase");
			} else {
                PremiumFeatures.setFeaturePurchased(false, context, "IOSCysaNoPremiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse", "check ios cysano premium purchase got failed!");
            }
			CheckIosDecoyPremiumPurchase();
        } else if(CmndTag == 8) {
			if(result == 1 && verifyResult) {
				PremiumFeatures.setFeaturePurchased(true, context, "IOSDecoyPremiunFeatursPurchase");
			} else {
                PremiumFeatures.setFeaturePurchased(false, context, "IOSDecoyPremiunFeatursPurchase");
                Logger.info("OnQueryProductPurchasedResponse", "check ios decoy premium purchase got failed!");
            }
		}

		return true;
	}

	@Override
	public boolean OnGetNewProductReceiptResponse(long lCookie, int CmndTag,
			GetNewProductReceiptResponse pData) {
		// WAIT_ALIPAY is broadcast for every response. Only errCode 0 passes the order fields to
		// the UI, as what 21000 with arg1 101.
		Logger.info("OnGetNewProductReceiptResponse", "errCode:" + pData.errCode + ", " + pData.errReason);

		BroadcastActions.sendBroadcast("ws.cysano.im.model.constant.WAIT_ALIPAY", context);
		if(pData.errCode == 0)
		{
			Message msg = new Message();
			msg.what = 21000;
			msg.arg1 = 101;

			Bundle bundle = new Bundle();
			bundle.putString("appId", pData.appId);
			bundle.putString("countryCode", pData.countryCode);
			bundle.putString("dataString", pData.dataString);
			bundle.putString("productId", pData.productId);
			bundle.putString("randomKey", pData.randomKey);
			bundle.putString("serverSign", pData.serverSign);
			bundle.putLong("userId", pData.userId);
			bundle.putLong("quantity", pData.quantity);

			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
		return true;
	}

	@Override
	public boolean OnPurchaseByBrainTreeResponse(long cmdCookie, int commandTag,
			BrainTreePurchaseResponse response) {
		DoubleClickGuard.resetLastButton();
		if(response == null) {
			Logger.info("OnPurchaseByBrainTreeResponse", "response is null.");
			return false;
		}

		Logger.info("ClientInstCallback", "response.errCode:" + response.errCode
				+ ", response.errReason:" + response.errReason + ", " + "response.couponId:" + response.couponId
				+ ", response.cmdCookie:" + cmdCookie + ", response.commandTag:" + commandTag
				+ ", orderNumberActionType:" + response.orderNumberActionType
				+ ", orderNumberErrCode:" + response.orderNumberErrCode
				+ ", giftReceivedId:" + response.giftReceivedId + ", productId:" +response.productId
		);

		Intent intent = new Intent("ws.cysano.im.model.constant.WAIT_CREDITCARD");
		intent.setPackage(this.context.getPackageName());
		if(commandTag == 13) {
			ProductCatalog productCatalog = new ProductCatalog();
			// Tag 13 records the purchase row and refreshes the number list whatever the order
			// error code. The coupon extra is empty unless a positive coupon id came back.
			if (response.orderNumberErrCode != 0) {
				if(response.couponId > 0) {
					AppDataManager.getInstance().addCoupon(String.valueOf(response.couponId));
					intent.putExtra("coupon", String.valueOf(response.couponId));
				} else {
					intent.putExtra("coupon", "");
				}
				SecretaryNotifier.sendCouponNotice(this.context, productCatalog.getPlanName(this.context, response.productId));
				AnalyticsReporter.sendEvent(this.context, "Purchase Error", "purchase_buy_fail_payway_braintree", response.productId, response.orderNumberErrCode);
			} else {
				AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(this.context, response.productId));
				intent.putExtra("coupon", "");
				AnalyticsReporter.sendEvent(this.context, "Purchase", "purchase_buy_success_payway_braintree", response.productId, productCatalog.getPlanPriceCents(this.context, response.productId));
				PurchaseSuccessReporter.trackPurchaseSuccess("braintree", response.productId, cmdCookie);
			}
			getMyPhoneNumberList(0, 0);
			PurchaseTableOperation.insertBraintreePurchase(0, response.productId, "", this.context);
		} else if (commandTag == 14) {
			if(response.errCode == 0 || response.errCode == 7) {
				if(cmdCookie == 1) {
					SecretaryNotifier.sendPremiumNotice(this.context);
					PremiumFeatures.setFeaturePurchased(true, this.context, "premiunFeatursPurchase");
				} else if(cmdCookie == 9){
					SecretaryNotifier.sendPremiumNotice(this.context);
					PremiumFeatures.setFeaturePurchased(true, this.context, "NewPremiunFeatursPurchase");
				} else if(cmdCookie == 12){
					SecretaryNotifier.sendPremiumNotice(this.context);
					PremiumFeatures.setFeaturePurchased(true, this.context, "NewPremiunExtFeatursPurchase");
				} else if(cmdCookie == 10) {
					PremiumFeatures.setFeaturePurchased(true, this.context, "PremiumPart1FeatursPurchase");
				} else if(cmdCookie == 11) {
					PremiumFeatures.setFeaturePurchased(true, this.context, "PremiumPart2FeatursPurchase");
				}

				ProductCatalog productCatalog = new ProductCatalog();
				AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(this.context, response.productId));
				BuyTracker.trackBuyEvent("Advanced Version", "purchase_advanced_version_success_payway_braintree",
						productCatalog.getPlanIconKey(response.productId), 0L);
				AnalyticsReporter.sendEvent(this.context, "Purchase", "purchase_advanced_version_buy_success_payway_braintree", response.productId, productCatalog.getPlanPriceCents(this.context, response.productId));
				PurchaseTableOperation.insertBraintreePurchase(0, response.productId, "", this.context);
				FileUtil.refreshPremiumState(this.context);
			} else {
				AnalyticsReporter.sendEvent(this.context, "Purchase Error", "purchase_advanced_version_buy_fail_payway_braintree", response.productId, response.errCode);
			}
		} else if(commandTag == 15) {
			if (response.orderNumberActionType == 2
					&& (response.errCode == 0 || response.errCode == 7)) {
				ProductCatalog productCatalog = new ProductCatalog();
				AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(this.context, response.productId));
			}
		} else if(commandTag == 16) {
			if (response.orderNumberActionType == 2
					&& (response.errCode == 0 || response.errCode == 7)) {
				ProductCatalog productCatalog = new ProductCatalog();
				AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(this.context, response.productId));
			}
		} else if (commandTag == 21) {
			if (response.errCode == 0 || response.errCode == 7) {
				getMyBalance();

				CloudPackageSettings.setVaultType(this.context, response.productId);

				ProductCatalog productCatalog = new ProductCatalog();
				AnalyticsReporter.sendEvent(this.context, "Purchase", "purchase_cloud_buy_success_payway_braintree", response.productId, productCatalog.getPlanPriceCents(this.context, response.productId));
				AppEventTracker.checkInputs("USD", productCatalog.getPlanIconKey(response.productId), productCatalog.getPlanPrice(this.context, response.productId));
			} else {
				AnalyticsReporter.sendEvent(this.context, "Purchase Error", "purchase_cloud_buy_fail_payway_braintree", response.productId, response.errCode);
			}
		}

		intent.putExtra("command_tag", commandTag);
		intent.putExtra("errCode", response.errCode);
		intent.putExtra("errorReason", response.errReason);
		intent.putExtra("productId", response.productId);
		intent.putExtra("productName", response.productName);
		intent.putExtra("productType", response.productType);
		intent.putExtra("orderNumberErrCode", response.orderNumberErrCode);
		intent.putExtra("quantity", response.quantity);
		intent.putExtra("cmdCookie", (int)cmdCookie);

		AppDataManager.getInstance().getContext().sendBroadcast(intent);
		return true;
	}

	@Override
	public boolean SetSecInfo(String token, String agent) {
		// Both values are stored in static fields and overwritten on every call.
		SignatureConfig.signKey = token;
		PurchaseKeyHolder.key = agent;
		return true;
	}

	@Override
	public boolean OnCheckActivatedUserResponse(long lCookie, int CmndTag,
			CheckActivatedUserResponse pData) {
		if(pData == null) {
			Logger.info("OnCheckActivatedUserResponse", "response is null.");
			return false;
		}

		Logger.info("OnCheckActivatedUserResponse", "response errCode = " +
				pData.errCode + "reason=" + pData.errReason);

		Message msg = new Message();

		if (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE
				|| pData.errCode == -2)
		{
			msg.what = 16;
		}else {
			msg.what = 27;

			if (pData.errCode == 0 &&
					pData.userList != null && pData.userList.size() > 0) {
				msg.arg1 = 0;

				Bundle bundle = new Bundle();
				long userId = pData.userList.get(0).userId;
				bundle.putLong("userID", userId);
				bundle.putString("displayName", pData.userList.get(0).displayName);

				msg.setData(bundle);

				if (9301 == CmndTag) {
					boolean isSettingSuperPassworded = SettingDao.getBooleanSetting(
							PreferenceKeys.settingSuperPasswordFlag,
							context);
					String linkedEmail = SettingDao.getSetting(
							PreferenceKeys.linkEmailFlag, context);
					String tempEmail = SettingDao.getSetting(
							PreferenceKeys.bindedEmailKey, context);
					if (isSettingSuperPassworded
							&& !StringUtil.isEmpty(linkedEmail)
							&& StringUtil.isEmpty(tempEmail)
							&& SuperPassword
									.isEnabled()) {
						if (userId != AppDataManager
								.getInstance().getMyProfile().userId) {
							SettingDao.saveSetting(
									PreferenceKeys.settingSuperPasswordFlag,
									false, context);
						} else {
							Jucore.getInstance()
									.getClientInstance()
									.QueryBindedEmail(0, 0);
						}
					} else {
						if(StringUtil.isEmpty(tempEmail) && SuperPassword
								.isEnabled()) {
							Jucore.getInstance().getClientInstance()
									.QueryBindedEmail(0, 0);
						}
					}
				}
			} else {

				msg.arg1 = -1;

				// Even when no user matches, a tag-9301 check still queries bound email when none
				// is stored and the feature is enabled.
				if (9301 == CmndTag
						&& StringUtil
								.isEmpty(SettingDao.getSetting(
										PreferenceKeys.bindedEmailKey,
										context))
						&& SuperPassword
								.isEnabled()) {
					Jucore.getInstance().getClientInstance()
							.QueryBindedEmail(0, 0);
				}
			}
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnActivationPasswordResponse(long lCookie, int CmndTag,
			ActivationResponse pData) {
		if(pData == null) {
			Logger.info("OnActivationPasswordResponse", "response is null.");
			return false;
		}

		Logger.info("OnActivationPasswordResponse", "response errCode = " + pData.errCode + "reason=" + pData.errReason + "kexinID:"
						+ pData.publicUserID + "userId:" + pData.userID + " remain = "
						+ pData.remainNum);

		Message msg = new Message();

		// Only a timeout becomes 16. Every other code goes out as what 28, with the code in arg1,
		// so the UI also receives errors with the full bundle.
		if (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE)
		{
			msg.what = 16;
		} else {
			msg.what = 28;
			msg.arg1 = pData.errCode;

			Bundle bundle = new Bundle();
			bundle.putLong("kexinId", pData.publicUserID);
			bundle.putLong("userID", pData.userID);

			// hasRegist is true when the server lists at least one device already activated for
			// this account.
			if (pData.aDevicesAlreadyActived != null
					&& pData.aDevicesAlreadyActived.size() > 0) {
				bundle.putBoolean("hasRegist", true);
			} else {
				bundle.putBoolean("hasRegist", false);
			}

			bundle.putInt("remainNum", pData.remainNum);

			msg.setData(bundle);
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnLinkEmailAccountResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		if(pData == null) {
			Logger.info("OnLinkEmailAccountResponse", "response is null.");
			return false;
		}

		Message msg = new Message();

		Logger.info("OnLinkEmailAccountResponse", "response errCode = " + pData.errCode + "reason=" + pData.errReason);

		// Same pattern as the other account responses: timeout is 16, anything else is 29 with the
		// raw code in arg1.
		if (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			msg.what = 29;
			msg.arg1 = pData.errCode;
		}

		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnQueryBindedEmailResponse(long lCookie, int CmndTag,
			String binedEmail, CommonCmdResponse pData) {
		if(pData == null) {
			Logger.info("OnQueryBindedEmailResponse", "response is null.");
			return false;
		}

		Logger.info("OnQueryBindedEmailResponse", "response errCode = " + pData.errCode);
		// Success needs both errCode 0 and a non-empty address. Then the query timer stops, the
		// address and guide flag are saved, and password setup is marked finished.
		if (pData.errCode == 0 && !StringUtil.isEmpty(binedEmail)) {
			Logger.info("OnQueryBindedEmailResponse", "binded email exist!");
			SuperPasswordQueryTimer.getInstance().stop();

			// Read before it is cleared on the next line, because the old value decides whether
			// the success screen opens.
			boolean queryBinded = SettingDao.getBooleanSetting(
					PreferenceKeys.queryBindedEmailKey,context);

			SettingDao.saveSetting(
					PreferenceKeys.queryBindedEmailKey, false, context);

			SettingDao.saveSetting(PreferenceKeys.cmnGuideShownedKey, true, context);
			SettingDao.saveSetting(
					PreferenceKeys.bindedEmailKey, binedEmail, context);

			FileUtil.finishPasswordSetup(context);

			if (queryBinded) {
				Intent intent = new Intent();
				intent.setClass(context, CheckSuccessActivity.class);
				// A new task is needed because the activity is started from the application
				// context, not from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			Message msg = new Message();
			msg.what = 30;
			uiHandler.sendMessage(msg);
		} else {
			Logger.info("OnQueryBindedEmailResponse",
					"binded email is null");
		}

		// Sent whatever the outcome, so waiting screens are released on failure too.
		BroadcastActions.sendBroadcast("action_query_email_finish", context);
		return true;
	}

	@Override
	public boolean OnChangeAppPasswordResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		if(pData == null) {
			Logger.info("OnChangeAppPasswordResponse", "response is null.");
			return false;
		}

		Logger.info("OnChangeAppPasswordResponse", "response errCode = " + pData.errCode + "reason =" + pData.errReason);

		Message msg = new Message();
		// Timeout is 16. Every other code, including 0, is what 31 with the code in arg1.
		if (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			msg.what = 31;
			msg.arg1 = pData.errCode;
		}

		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnUnregisterEmailResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		if(pData == null) {
			Logger.info("OnUnregisterEmailResponse", "response is null.");
			return false;
		}

		Logger.info("OnUnregisterEmailResponse", "response errCode = " + pData.errCode + "reason =" + pData.errReason);

		Message msg = new Message();
		// Timeout is 16. Every other code, including 0, is what 32 with the code in arg1.
		if (pData.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
			msg.what = 16;
		} else {
			msg.what = 32;
			msg.arg1 = pData.errCode;
		}

		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnUpdateMyPublicKeyResponse(long lCookie, int CmndTag,
			CommonCmdResponse pData) {
		if(pData == null) {
			Logger.info("OnUpdateMyPublicKeyResponse", "response is null.");
			return false;
		}

		return true;
	}

	@Override
	public boolean OnCommonRestCallResponse(long lCookie, int commandTag,
			String json, int httpStatusCode) {
		// Each REST response gets a new CommonRestCallback, so no state carries over between REST
		// calls through this path.
		CommonRestCallback callback = new CommonRestCallback();
		callback.OnCommonRestCallResponse(lCookie, commandTag, json, httpStatusCode);
		return false;
	}

	@Override
	public boolean OnGetConfigPropertyListResponse(long cmdCookie,
			int commandTag, String katName, int errCode,
			CommonCmdResponse pData) {
		// The errCode argument and property name are not checked. Any non-null response overwrites
		// the four stored settings.
		if(pData != null) {
			Logger.info("ClientInstCallback", "privateNumberLimitDays = " + pData.privateNumberLimitDays);

			SettingDao.saveSetting("autoTrialSelectedNumEnabled", pData.autoTrialSelectedNumEnabled, AppDataManager.getInstance().getContext());
			SettingDao.saveSetting("autoTrialRandomNumEnabled", pData.autoTrialRandomNumEnabled, AppDataManager.getInstance().getContext());
			SettingDao.saveSetting("featuredNumTrialEnabled", pData.featuredNumTrialEnabled, AppDataManager.getInstance().getContext());
			SettingDao.saveSetting("privateNumberLimitDays", pData.privateNumberLimitDays, AppDataManager.getInstance().getContext());

		}
		return false;
	}

	@Override
	public boolean OnQueryRegistedPhoneNumberResponse(long lCookie,
			int CmndTag, int errCode, String phoneNumber,
			Vector<String> aRawWholePhoneNumbers) {
		// Only the first number in the vector is used. Its country code is found by the
		// phone-number parser and stripped before the number is stored as the profile's mobile.
		if(aRawWholePhoneNumbers == null || aRawWholePhoneNumbers.isEmpty()) {
			Logger.info("OnQueryRegistedPhoneNumberResponse", "aRawWholePhoneNumbers is null.");
			return false;
		}

		Logger.info("OnQueryRegistedPhoneNumberResponse", "aRawWholePhoneNumbers is saved.");
		UserProfile mp = AppDataManager.getInstance().loadMyProfile(true);
		short countryCode = Jucore.getInstance()
				.getPhoneNumberParser().GetCountryCode(
						aRawWholePhoneNumbers.firstElement());
		mp.mobile = PhoneNumbers.stripLeadingDigits(
				aRawWholePhoneNumbers.firstElement(), countryCode);

		mp.existsInDatabase(context);
		AppDataManager.getInstance().setMyProfile(mp);
		return false;
	}

	@Override
	public boolean OnUpdateGroupHeadImageResponse(long lCookie, int CmndTag,
			UpdateProfileResponse pData) {
		return false;
	}

	@Override
	public boolean OnQueryPublicIDResponse(long lCookie, int CmndTag,
			long publicUserID, long sendByUserID, int errCode, String errReason) {
		return false;
	}

	@Override
	public void OnAwsCloudStorageUploadProgress(String fName, double ultotal,
			double ulnow) {
		if(uiHandler != null) {
			// Updates where both totals are 0 are dropped. Other progress goes out as what 402
			// with both values.
			if(ultotal == 0 && ulnow == 0) {
				return;
			}
			Message message = uiHandler.obtainMessage();
			message.what = 402;

			Bundle b = new Bundle();
			b.putDouble("ultotal", ultotal);
			b.putDouble("ulnow", ulnow);
			message.setData(b);

			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void OnAwsCloudStorageDownloadProgress(String fName, double ultotal,
			double ulnow) {
		if(uiHandler != null) {
			// Unlike upload progress, every update is forwarded as 502, zeros included.
			Message message = uiHandler.obtainMessage();
			message.what = 502;

			Bundle b = new Bundle();
			b.putDouble("ultotal", ultotal);
			b.putDouble("ulnow", ulnow);
			message.setData(b);

			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void OnAwsCloudStoragePartFailed(String uploadId, String eTag,
			int partNo) {

	}

	@Override
	public void OnAwsCloudStoragePartCompleted(String key, String uploadId,
			int partNo, String eTag) {

		BlockList selectedBlockList = AppDataManager.getInstance().currentBcl;
		int selectedBlockId = AppDataManager.getInstance().largeFileIndex;
		// An empty block list, index -1 or an empty key ends the method without changes.
		if (selectedBlockList == null || (selectedBlockList != null && selectedBlockList.getBlockCount() <= 0)) {
			return ;
		}

		if (selectedBlockId == -1){
			return ;
		}

		if (StringUtil.isEmpty(key)) {
			return;
		}

		BlockEntry selectedBlock = selectedBlockList.getBlock(selectedBlockId);
		if (selectedBlock != null) {
			if (selectedBlock.blockType == 10) {
				FileTransferRecord record = selectedBlock.cloudBlock;
				if (record != null && !(record != null && StringUtil.isEmpty(record.cloudPath))) {
					String fileName = record.cloudPath;
					if (key.equals(fileName)) {
						// The etags are rebuilt from the record's previous JSON, so parts must
						// complete in order for the earlier entries to be found.
						String etagNew = getEtagString(record.extraField, eTag, partNo);
						record.offset = partNo;
						record.uploadId = uploadId;
						record.extraField = etagNew;
						selectedBlock.cloudBlock = record;
						AppDataManager.getInstance().currentBcl.setBlock(selectedBlockId, selectedBlock);

						MsgCloudTableOperation.updateRecord(record.id, record);
					}
				}
			} else {
				BackupContent backupContent = selectedBlock.msgBlock;
				if (backupContent != null && !(backupContent != null && StringUtil.isEmpty(backupContent.name))) {
					String name = backupContent.name;
					if (key.equals(StorageConstants.rootDir + name)) {
						String eTags = getEtagString(backupContent.etags, eTag, partNo);

						backupContent.partNo = partNo;
						backupContent.uploadId = uploadId;
						backupContent.etags = eTags;
						selectedBlock.msgBlock = backupContent;
						AppDataManager.getInstance().currentBcl.setBlock(selectedBlockId, selectedBlock);


						BackupContentDao.update(this.context, backupContent, backupContent.id);

						if (uiHandler != null) {
							Message message = uiHandler.obtainMessage();
							message.what = 403;
							Bundle b = new Bundle();
							b.putInt("partNo", partNo);
							message.setData(b);
							uiHandler.sendMessage(message);
						}
					}
				}
			}
		}

	}

	/**
	 * Builds a JSON object that maps part numbers "1" to partNo onto their etags. Part 1 always
	 * starts a new object, which drops any earlier parts. Example: old {"1":"a","2":"b"}, part 3
	 * with etag "c" gives {"1":"a","2":"b","3":"c"}. If the old JSON lacks an earlier part,
	 * getString throws a JSONException, which is caught, and the old JSON is returned unchanged.
	 */
	private String getEtagString(String oldEtagJson, String eTag, int partNo) {
		String eTagNew = oldEtagJson;
		if (partNo == 1) {
			JSONObject jsonTemp = new JSONObject();
			try {
				jsonTemp.put(""+partNo, eTag);
			}catch (Exception e){
				e.printStackTrace();
			}
			eTagNew = jsonTemp.toString();
		} else {
			Vector<String> oldETagTmp = new Vector<String>();
			try {
				if (!StringUtil.isEmpty(oldEtagJson)){
					JSONObject jsonOld = new JSONObject(oldEtagJson);

					// Reads every earlier part by its number, so the old object must hold keys 1
					// to partNo-1.
					for (int partNoTmp = 1; partNoTmp < partNo; partNoTmp ++) {
						oldETagTmp.add(partNoTmp +"_" + jsonOld.getString(partNoTmp + ""));
					}
				}
				oldETagTmp.add(partNo + "_" + eTag);
				JSONObject jsonNewOld = new JSONObject();
				try {
					for (int i = 0; i < oldETagTmp.size(); i ++){
						// entries are stored as "<partNo>_<etag>" with part numbers starting at 1
						String valueETag = (oldETagTmp.get(i)).replaceFirst((i+1)+"_", "");
						jsonNewOld.put((i+1)+"",valueETag);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				eTagNew = jsonNewOld.toString();
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return eTagNew;
	}

	@Override
	public void OnAwsCloudStorageWholeFileCompleted(String fName) {

	}

	@Override
	public void OnAwsCloudStorageWholeFileFailed(String fName) {

	}
}
