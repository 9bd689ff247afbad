/*
 * Implements ISystemContext on Android by answering device, network, carrier, locale, time and
 * file queries, mostly through the Context that AppDataManager.peekInstance() supplies at call
 * time. Each method stands alone. The only state is the static NetworkMonitor, which all instances
 * share, and the "macaddress" setting that getMacAddress writes once and returns from then on. The
 * interface, Wi-Fi and IP lookups catch exceptions, log them and return an empty string or null
 * instead.
 */
package ws.cysano.im.JucoreAdp.SystemContext;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.CarrierInfo;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.my_account.helper.KeyFileWriter;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.NetworkMonitor;
import ws.cysano.im.util.StringUtil;

public class SystemContext implements ISystemContext {
	private static final String tag = "SystemContext";
	/**
	 * One monitor shared by every instance; getNetworkType reads its current code on each call.
	 */
	private static NetworkMonitor networkMonitor = new NetworkMonitor();

	// Device identifier built from the Android ID and cached in the settings once created
	@Override
	public String getMacAddress() {
		// Looked up on every call, even though a non-empty stored setting further down replaces
		// whatever is built here.
		String returnID = Settings.Secure.getString(AppDataManager.peekInstance().getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (!StringUtil.isEmpty(returnID)) {
			returnID = returnID + "";
			Logger.info(tag, "android id: " + returnID);
		} else {
			// The fallback is a new random UUID on each call, so without an Android ID only the
			// value saved below keeps the identifier stable between calls.
			returnID = "" + UUID.randomUUID().toString();
			Logger.error(tag, "can't get android id");
		}

		// The package-name check comes first; the CysaNo_ prefix applies only to other packages
		// with isCysaNoBuild set.
		if ("ws.cysano.cmn".equals(AppDataManager.appPackageName)) {
			returnID = "Cmn_" + returnID;
		} else if (AppDataManager.isCysaNoBuild) {
			returnID = "CysaNo_" + returnID;
		}

		// A stored value wins over everything computed above, so the first identifier saved is
		// returned from then on. For example, Android ID "abc" in package ws.cysano.cmn is saved
		// as "Cmn_abc", and later calls return "Cmn_abc" even if the Android ID changes.
		String macAddressFromSetting = SettingDao.getSetting("macaddress", AppDataManager.peekInstance()
				.getContext());
		if (!StringUtil.isEmpty(macAddressFromSetting)) {
			returnID = macAddressFromSetting;
			Logger.info(tag, String.format("mac address is %s", macAddressFromSetting));
		} else {
			String superPassword = AppDataManager.peekInstance().superPasswordEnabled ? "true" : "false";
			// The 16 random characters are added only when the flag is set and readFile on
			// commonSecure.txt under the card root returns exactly "true"; they then become part
			// of the saved identifier.
			if ("true".equals(superPassword)) {
				if ("true".equals(new KeyFileWriter().readFile(StoragePaths.SDCARD_ROOT + File.separator
						+ "commonSecure.txt"))) {
					Logger.error(tag, "has super password");
					returnID += StringUtil.randomString(16);
				}
			}

			Logger.info(tag, String.format("mac address is %s", returnID));
			SettingDao.saveSetting("macaddress", returnID, AppDataManager.peekInstance().getContext());
		}

		return returnID;
	}

	/**
	 * Formats the hardware address of the first interface whose name matches interfaceName,
	 * ignoring case, or of the very first interface when the name is null. Each byte becomes two
	 * upper-case hex digits and a colon, and the trailing colon is dropped, so six bytes give a
	 * 17-character string such as "02:00:00:00:00:00". Returns "" when no interface matches, when
	 * the chosen interface has no hardware address, or on any exception.
	 */
	public String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (interfaceName != null) {
					if (!nif.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}
				StringBuilder res1 = new StringBuilder();
				for (int i = 0; i < macBytes.length; i++) {
					// %02X prints a negative byte as its unsigned value, so -1 gives "FF".
					res1.append(String.format("%02X:", macBytes[i]));
				}

				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception ex) {
			Logger.info(tag, String.format("exception %s", ex.toString()));
			ex.printStackTrace();
		}
		return "";
	}

	@Override
	public String getDocumentHomeFolder() {
		// A directory named "config" in app-private storage; getDir creates it when it is absent.
		String path = AppDataManager.peekInstance().getContext().getDir("config", Context.MODE_PRIVATE)
				.getAbsolutePath();
		Logger.info(tag, String.format("getDocumentHomeFolder %s", path));
		return path;
	}

	@Override
	public boolean isFileExist(String filePath) {
		Logger.info(tag, String.format("isFileExist filePath (%s)", filePath));
		// Null or empty paths give false without touching the file system; an existing directory
		// also counts as existing.
		if (!StringUtil.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				Logger.info(tag, "isFileExist:true, fileLen:" + file.length());
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean createFolder(String path) {
		File file = new File(path);
		// True if the folder was created now or is already a directory. mkdir makes no parent
		// folders, and a plain file at the path gives false.
		return file.mkdir() || file.isDirectory();
	}

	@Override
	public String getWifiBssid() {
		WifiManager wifiManager = (WifiManager) AppDataManager.peekInstance().getContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		String bssid = null;
		try {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null) {
				bssid = info.getBSSID();
			}

		} catch (Exception e) {
			Logger.error(tag, "getWifiBssid failed." + e.getMessage());
		}
		if (bssid != null) {
			// Colons are stripped, so "00:11:22:33:44:55" becomes "001122334455". The result stays
			// null when there is no connection info or the lookup threw.
			bssid = bssid.replace(":", "");
		}
		return bssid;
	}

	@Override
	public int getNetworkType() {
		int network_type = networkMonitor.getNetworkCode();
		Logger.info(tag, String.format("getNetworkType %d", network_type));
		return network_type;
	}

	@Override
	public int getNetworkFlag() {
		return 0;
	}

	@Override
	public CarrierInfo getCarrierInfo() {
		TelephonyManager tm = (TelephonyManager) AppDataManager.peekInstance().getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// MCC is the first 3 digits, MNC the next 2 or 3
		String networkOperator = tm.getNetworkOperator();

		CarrierInfo carrierInfo = new CarrierInfo();

		if (!StringUtil.isEmpty(networkOperator)) {
			Logger.info(tag, "networkOperator: " + networkOperator);
			// Keeps only the first entry when the operator string holds several separated by
			// commas, e.g. "310260,310410" becomes "310260".
			int commaIndex = networkOperator.indexOf(",");
			if (commaIndex != -1) {
				networkOperator = networkOperator.substring(0, commaIndex);
			}

			int mcc = 0;
			try {
				// Strings shorter than 3 chars throw here; the empty catch leaves 0. "310260"
				// gives mcc 310 and mnc 260, and "31026" gives mcc 310 and mnc 26.
				String mccStr = networkOperator.substring(0, 3);
				if (StringUtil.isDigitsOnly(mccStr)) {
					mcc = Integer.parseInt(mccStr);
				} else {
					mcc = 0;
				}
			} catch (Exception e) {
			}

			int mnc = 0;
			try {
				// A non-digit remainder gives 0 instead of failing. When the operator string is
				// empty, neither field is assigned and both keep the values CarrierInfo starts
				// with.
				String mncStr = networkOperator.substring(3);
				if (StringUtil.isDigitsOnly(mncStr)) {
					mnc = Integer.parseInt(mncStr);
				} else {
					mnc = 0;
				}
			} catch (Exception e) {
			}

			carrierInfo.mcc = mcc;
			carrierInfo.mnc = mnc;

			Logger.info(tag, String.format("mcc(%d), mnc(%d)", mcc, mnc));
		} else {
			Logger.error(tag, "Can't get network operator");
		}

		// The name is set independently of the numeric codes, so it can be filled in while mcc and
		// mnc are not.
		String operatorName = tm.getNetworkOperatorName();
		if (!StringUtil.isEmpty(operatorName)) {
			carrierInfo.carrierName = operatorName;
			Logger.info(tag, String.format("carrier name %s", operatorName));
		}

		return carrierInfo;
	}

	@Override
	public String getLocalIpAddress() {
		// First non-loopback IPv4 address in enumeration order, from any interface; null when there is
		// none or on error.
		try {
			Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
			if (enNetI == null) {
				return null;
			}
			while (enNetI.hasMoreElements()) {
				NetworkInterface netI = enNetI.nextElement();
				Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// IPv6 addresses are skipped, so a device with only IPv6 addresses gets null.
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						String ip = inetAddress.getHostAddress();
						Logger.info(tag, String.format("ip address %s", ip));
						return ip;
					}
				}
			}
		} catch (Exception e) {
			Logger.error(tag, "getLocalIpAddress failed." + e.getMessage());
		}

		return null;
	}

	@Override
	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	@Override
	public String getLocalDate() {
		// Short date in the user's chosen date format rather than a fixed pattern.
		return android.text.format.DateFormat.getDateFormat(AppDataManager.peekInstance().getContext())
				.format(new Date());
	}
	
	@Override
	public String getLocalDateTime(){
		// One Date serves both parts, so the date and the time come from the same instant; the
		// time text follows the date text with nothing between them.
		Date now = new Date();
		return android.text.format.DateFormat.getDateFormat(AppDataManager.peekInstance().getContext())
				.format(now) + android.text.format.DateFormat.getTimeFormat(AppDataManager.peekInstance().getContext())
				.format(now);
	}

	@Override
	public String getGMTDateTime() {
		// A new formatter on each call, because SimpleDateFormat instances are not thread-safe.
		// The zone is forced to GMT so the result ignores the device zone, and HH gives 24-hour
		// time.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		return sdf.format(new Date());
	}
	
	// Current wall-clock time in milliseconds
	@Override
	public long getTimeIntervalFromReference(){
		
		// Counted from the Unix epoch, so the value jumps if the device clock is changed.
		final long now = System.currentTimeMillis();
		
		return now;
	}

	@Override
	public String getISOCode() {
		TelephonyManager telephonyManager = (TelephonyManager) AppDataManager.peekInstance().getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = null;

		if (telephonyManager != null) {
			iso = telephonyManager.getNetworkCountryIso();
		}

		// The locale fallback gives a three-letter code such as "USA", while the network gives two
		// letters such as "us", so callers can get either length; upper-casing only aligns the
		// case.
		if (StringUtil.isEmpty(iso)) {
			iso = AppDataManager.peekInstance().getContext().getResources().getConfiguration().locale.getISO3Country();
		}

		Logger.info(tag, String.format("get iso code %s", iso));

		return iso.toUpperCase();
	}

	@Override
	public String GetISOLanguageCode() {
		String lanStr = Locale.getDefault().getLanguage();
		if (StringUtil.isEmpty(lanStr)) {
			lanStr = "en";
		}

		return lanStr;
	}

	@Override
	public String CreateTempFile() {
		// Only builds a path from the current time in milliseconds with a ".t" suffix. No file is
		// created, and two calls in the same millisecond get the same path.
		return StoragePaths.rootDir + String.valueOf(System.currentTimeMillis()) + ".t";
	}

	@Override
	public boolean DeleteTempFile(String path) {
		File file = new File(path);
		// Returns false both when nothing exists at the path and when the delete fails.
		if (file.exists()) {
			return file.delete();
		}

		return false;
	}

	@Override
	public String getAppShortName() {
		String appName = "CysaNo";
		Logger.error(tag, "getAppShortName !");

		if ("privatecall".equals("sentry")) {
			appName = "sentry";
		}

		return appName;
	}
	
}
