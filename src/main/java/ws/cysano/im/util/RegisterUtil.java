/*
 * Runs device registration as a chain of asynchronous steps driven by broadcasts. startRegister,
 * called while idle, keeps the activity, client instance and account in static fields, then either
 * pings and connects or registers directly. Each server reply arrives in onReceive, which sends
 * the next command: a connect success leads to RegisterDevice, the returned code to
 * ActivationDevice, and a successful activation to saving the ids and logging in. Any failure
 * resets the state and broadcasts notifyActivityRegisterFailed to the stored activity. The static
 * fields are shared by every instance, so startRegister must run before any reply is handled.
 */
package ws.cysano.im.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Date;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.chat.Country;
import ws.cysano.im.model.crypto2.CryptoKeyManager;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.model.push.PushManager;
import ws.cysano.im.service.BroadcastActions;

public class RegisterUtil extends BroadcastReceiver {
	/**
	 * 2 means idle and 1 means a registration is running. onReceive ignores every broadcast unless
	 * the state is 1, and startRegister only starts from 2, so a second call during a run has no
	 * effect.
	 */
	public static int registerState = 2;

	private static Activity activity;
	private static Jucore jucore = null;
	private static IClientInstance clientInstance = null;
	private static AppDataManager account;
	private static Country phoneInfo;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle;

		if (1 == registerState) {// in registering

			bundle = intent.getExtras();

			if ("onClientConnectedResponseOk".equals(intent.getAction())) {// connect
				// success
				if (bundle != null) {
					ClientConnectedIndication indication = (ClientConnectedIndication) bundle
							.getSerializable("connect");

					// Only a connect result of 0 moves on to registering, and any nonzero result
					// ends the run.
					if (indication.result == 0) {// sever connect success
						sendRegisterCmd();
					} else {
						onRegisterFailed();
					}
				}

			} else if ("onRegisterResponseOk".equals(intent.getAction())) {
				if (bundle != null) {
					// The code from the register reply is sent straight back as the activation
					// confirm code.
					int confirmCode = bundle.getInt("returnedActiveCode");

					sendActivation(confirmCode);
				}
			} else if ("onActivationResponseOk".equals(intent.getAction())) {
				if (bundle != null) {
					int errorCode = bundle.getInt("errorCode");

					if (errorCode == 0)// active success
					{
						// The state returns to 2 even when saveUserIds skips login because an id
						// is not positive.
						saveUserIds(bundle);
						registerState = 2;
						if (account != null) {
							account.activationPending = false;
						}
					} else {
						onRegisterFailed();
					}
				}
			} else if ("onPingResponse".equals(intent.getAction())) {
				// During registration, a ping reply that carries extras counts as a failure.
				if (bundle != null) {
					onRegisterFailed();
				}
			} else if ("responseFailed".equals(intent.getAction())) {
				onRegisterFailed();

			}
		}
	}

	private static void onRegisterFailed() {
		registerState = 2;
		BroadcastActions
				.sendBroadcast("notifyActivityRegisterFailed",
						activity);
	}

	public static boolean isRegistered() {
		AppDataManager accountInfo = AppDataManager.peekInstance();
		// A user counts as registered once the settings hold a nonzero kexinId. The result is also
		// false when no AppDataManager instance exists yet.
		return accountInfo != null
				&& accountInfo.getOrCreateUserSettings().kexinId != 0;
	}

	public static void startRegister(Activity activity) {
		if (2 == registerState) {
			registerState = 1;
			RegisterUtil.activity = activity;
			// Jucore stuff
			jucore = Jucore.getInstance();
			clientInstance = jucore.getClientInstance();
			// Account dnamic data
			account = AppDataManager.getInstance(activity);
			// Load country phone info
			loadPhoneInfo();

			// Kept for saveUserIds, which fills in the ids after activation.
			loginSession = account.getOrCreateUserSettings();

			dispatchRegistration();
		}
	}

	private static void loadPhoneInfo() {
		phoneInfo = PhoneUtil.getLocalCountry(activity);
	}

	private static void dispatchRegistration() {
		if (FileUtil.isNetworkAvailable(activity)) {
			// connectState 0 means no connection has been tried yet, so the code pings first. A
			// value of 2 registers at once, and any other value, such as 1 or 3 while a connect is
			// pending, fails this run.
			if (isNotYetConnected())
				pingAndConnect();
			else {
				if (account.connectState == 2)
					sendRegisterCmd();
				else
					onRegisterFailed();
			}
		} else
			// Network not ready!
			onRegisterFailed();
	}

	private static void sendRegisterCmd() {
		CryptoKeyManager keyManger = new CryptoKeyManager();
		// Makes sure a 2048-bit RSA key pair exists before its public key goes into the register
		// command.
		keyManger.ensureRsaKeyPair(2048, activity);
		String publicKey = keyManger.getPublicKeyBase64();
		RegisterCmd registerCmd = new RegisterCmd();

		// phoneCode must be numeric, because parseInt otherwise throws NumberFormatException,
		// which nothing here catches.
		registerCmd.countryCode = Integer.parseInt(phoneInfo.phoneCode);
		registerCmd.areaCode = 0;
		registerCmd.deviceOSVer = Build.VERSION.SDK;
		registerCmd.deviceName = Build.DISPLAY; // May be use MANUFACTURE
		AnalyticsReporter.trackOnce(activity, "activation_deviceid_ga",
				"Activation", "input_user_info_&deviceid_activating", null);
		if (FileUtil.isPad(activity))
			registerCmd.deviceModel = "Pad_" + Build.MODEL;
		else
			registerCmd.deviceModel = "Phone_" + Build.MODEL;

		if (SharedStringHolder.value == null) {
		}
		registerCmd.osType = 2; // Android
		registerCmd.wholephoneNum = null;
		registerCmd.reaskActiveCode = 0;
		registerCmd.enum_activecode_through = 0;
		registerCmd.enum_activecode_language = 0;
		registerCmd.publicKey = publicKey;

		// Each command takes the next cookie and tag from the CmdCookieAndTag counters.
		clientInstance.RegisterDevice(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), registerCmd);
	}

	private static void sendActivation(int confirmCode) {
		ActivationCmd activeCmd = new ActivationCmd();
		activeCmd.confirmCode = confirmCode;
		activeCmd.enum_pushProvider = PushManager.pushProvider;
		activeCmd.pushMsgToken = PushManager.getPushToken();

		// A non-empty push token marks push registration as pending in AppDataManager.
		if (!StringUtil.isEmpty(activeCmd.pushMsgToken)) {
			AppDataManager.pushRegisterPending = true;
		}

		clientInstance.ActivationDevice(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), activeCmd);

	}

	private static void pingAndConnect() {
		// connectState is 3 while pinging, becomes 1 after a successful ping while Connect
		// proceeds, and becomes 0 on failure, so the next attempt pings again.
		AppDataManager.peekInstance().connectState = 3;
		// The argument works out to 13*1000 - 1*1000 = 12000.
		PingRespond pingResult = clientInstance.Ping(13*1000 - 1*1000);
		int errCode = pingResult.errorCode;
		if (errCode == 0) // ping success
		{
			AppDataManager.peekInstance().connectState = 1;
			// Connects to the best server and port from the ping, and the outcome arrives later as
			// the onClientConnectedResponseOk broadcast.
			clientInstance.Connect(pingResult.bestServerPing,
					pingResult.nPort);
		} else {
			AppDataManager.peekInstance().connectState = 0;
			onRegisterFailed();
		}
	}

	private static boolean isNotYetConnected() {
		return account.connectState == 0;
	}

	// User Login && session
	private static UserProfile loginSession = null;

	private static void saveUserIds(Bundle bundle) {
		long userId = bundle.getLong("userID");
		long publicUserId = bundle.getLong("publicUserID");
		// Both ids must be positive, or nothing is stored and no login follows.
		if (userId > 0 && publicUserId > 0) {
			loginSession.kexinId = publicUserId;
			loginSession.userId = userId;
			// Also publishes the user id through the static Jucore.myUserId.
			Jucore.myUserId = loginSession.userId;

			// Login is sent only when loadById on the session returns true.
			if (checkLoginSession())
				loginDevice();
		}
	}

	private static void loginDevice() {
		CryptoKeyManager keyManager = new CryptoKeyManager();
		keyManager.initRsaKeys(activity);

		// Save Regist Time
		String registrationTime = DateUtil.formatDate(new Date(System
				.currentTimeMillis()));
		PreferenceKeys.putString2("RegistTime", registrationTime, activity);

		LoginCmd loginCmd = new LoginCmd();
		// Logs in with presence value 2 and an empty presence message, and marks the session
		// visible.
		loginCmd.enum_PRESENCE = 2;
		loginCmd.presenceMessage = "";
		loginSession.isVisible = true;

		FileUtil.setLoginFlag(true);
		FileUtil.clearLoginFlags();

		// Unlike register and activation, login is sent with cookie 0 and tag 0.
		clientInstance.Login(0, 0, loginCmd);

		AnalyticsReporter.sendEvent(activity, "Login", "Login", null, 0);
	}

	private static boolean checkLoginSession() {
		return loginSession.loadById(activity, 0L);
	}

	// Utility functions
	public static void sendBroadcastWithExtras(String actionType,
			Context context, Bundle extras) {
		// The intent names RegisterUtil as its component, so only this receiver gets it, and the
		// action string picks the branch in onReceive.
		Intent intent = new Intent(context, RegisterUtil.class);
		intent.putExtras(extras);
		intent.setAction(actionType);
		context.sendBroadcast(intent);
	}

	public static void sendBroadcast(String actionType, Context context) {
		Intent intent = new Intent(context, RegisterUtil.class);
		intent.setAction(actionType);
		context.sendBroadcast(intent);
	}
}
