/*
 * Keeps a process-wide cache of locked app packages, loaded from LockAppTable, and wraps the app
 * lock settings stored through SettingDao. getInstance builds the single instance, and its
 * constructor runs reload to fill packageNames (all locked packages), packagesByGroup (the same
 * packages keyed by authority id) and lockAppDataMap (records keyed by package). updateLockApp and
 * resetLocks write to the table first and then patch those structures, so the cache follows the
 * table only for changes made through them. The static helpers read and write the root status,
 * trial start time, secretary flags and dialog flags, and isTrialExpired combines the stored start
 * time with the premium purchase state.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.database3.LockAppTable;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.others.advancedversion.billing.PremiumFeatures;
import ws.cysano.im.util.StringUtil;

/**
 * Holds an in memory cache of locked apps and reads/writes the app lock settings.
 */
public class AppLockManager {
	/**
	 * Created on the first getInstance call and kept in this static field, together with the
	 * Context given then.
	 */
	private static AppLockManager instance;
	public Context context;
	/**
	 * Setting keys passed to SettingDao by the static accessors below.
	 */
	private static String rootKey = "lockroot";
	private static String lockAppsKey = "lockapps";
	private static String firstTimeKey = "lockfirsttime";
	private static String lockScreenKey = "lockscreen";
	private static String closePasswordKey = "lockclosepasswd";
	private static String rootTipDialogKey = "lockroottipdlg";
	private static String secretaryKey = "applocksecretary";
	private static String secretaryTrialKey = "applocksecretarytrial";
	/** packages cached here */
	public Map<String, LockAppData> lockAppDataMap = new HashMap<String, LockAppData>();
	/**
	 * Locked packages keyed by authority id; a locked package appears both in its group's list and
	 * in packageNames.
	 */
	public HashMap<Integer, ArrayList<String>> packagesByGroup = new HashMap<Integer, ArrayList<String>>();
	public ArrayList<String> packageNames = new ArrayList<String>();
	/** root manager packages */
	public static ArrayList<String> rootManagerPackages = new ArrayList<String>() {
		{
			add("com.kingroot.kinguser");
			add("com.qihoo.permmgr");
			add("com.zhiqupk.root");
		}
	};

	private AppLockManager(Context context) {
		this.context = context;
		reload();
	}

	/**
	 * The Context is used only on the first call, when the instance is built and the table is
	 * loaded; later calls return that instance and ignore their argument.
	 */
	public static AppLockManager getInstance(Context context) {
		if (instance == null) {
			instance = new AppLockManager(context);
		}
		return instance;
	}

	/**
	 * Rebuilds both package lists from the table; lockAppDataMap is overwritten per package but
	 * not cleared, so records for packages the table no longer returns stay in it.
	 */
	public void reload() {
		ArrayList<LockAppData> all = LockAppTable.getLockedApps();
		packagesByGroup.clear();
		packageNames.clear();
		if (all != null && all.size() > 0) {
			for (LockAppData data : all) {
				int group = data.getAuthorityId();
				String packageName = data.getPackageName();
				packageNames.add(packageName);
				lockAppDataMap.put(packageName, data);
				// Groups the package under its authority id and creates the list the first time
				// that id is seen; e.g. records (a,1), (b,2), (c,1) give {1:[a,c], 2:[b]}.
				if (packagesByGroup.containsKey(group)) {
					packagesByGroup.get(group).add(packageName);
				} else {
					ArrayList<String> list = new ArrayList<String>();
					list.add(packageName);
					packagesByGroup.put(group, list);
				}
			}
		}
	}

	/** total number of packages */
	public int count() {
		return packageNames.size();
	}

	/**
	 * Returns false when the group has no list, because getPackages returns null in that case.
	 */
	public boolean containsPackage(int group, String packageName) {
		ArrayList<String> packages = getPackages(group);
		return packages != null ? packages.contains(packageName) : false;
	}

	/**
	 * A group above zero selects that authority's list, which is null if the group has no
	 * packages; zero or a negative value returns packageNames. Both are the cached lists
	 * themselves, so a caller that modifies them changes the cache.
	 */
	public ArrayList<String> getPackages(int group) {
		ArrayList<String> packages = new ArrayList<String>();
		if (group > 0) {
			packages = packagesByGroup.get(group);
		} else {
			packages = packageNames;
		}
		return packages;
	}

	/**
	 * Saves data for packageName and updates the cache: lock state 1 adds it,
	 * lock state 0 removes it.
	 * 
	 * @return true if : 1. the data was saved 2. the group of data equals group
	 */
	public boolean updateLockApp(int group, String packageName, LockAppData data) {
		boolean success = false;
		// Rejects a record whose own package name differs from the argument, so the cache key
		// always matches the record.
		if (StringUtil.isEmpty(packageName) || data == null
				|| !data.getPackageName().equals(packageName)) {
			return false;
		}
		int groupData = data.getAuthorityId();
		int lockedValue = data.getIsLockOn();
		// The save runs before the group test, so the record reaches the table even when group
		// differs from its authority id; in that case the cache is left alone and false is
		// returned.
		if (LockAppTable.saveLockAppData(data) && group == groupData) {
			// save lock state in cache
			lockAppDataMap.put(packageName, data);
			// Lock state 1 adds the package to both lists without duplicates, and 0 removes it;
			// any other value updates only lockAppDataMap and still returns true.
			if (lockedValue == 1) {
				if (!packageNames.contains(packageName)) {
					packageNames.add(packageName);
				}
				ArrayList<String> list = packagesByGroup.get(groupData);
				if (list == null) {
					list = new ArrayList<String>();
				}
				if (!list.contains(packageName)) {
					list.add(packageName);
					packagesByGroup.put(groupData, list);
				}
			} else if (lockedValue == 0) {
				if (packageNames.contains(packageName)) {
					packageNames.remove(packageName);
				}
				ArrayList<String> list = packagesByGroup.get(groupData);
				// A missing group list is replaced by an empty one only so contains can be called;
				// nothing is stored, since there is nothing to remove.
				if (list == null) {
					list = new ArrayList<String>();
				}
				if (list.contains(packageName)) {
					list.remove(packageName);
					packagesByGroup.put(groupData, list);
				}
			}
			success = true;
		}
		return success;
	}

	public boolean resetLocks() {
		// Cached records are set to unlocked only when the table update succeeds, but both lists
		// are cleared and true is returned either way.
		if(LockAppTable.unlockAllApps()) {
			for (Map.Entry<String, LockAppData> entry : lockAppDataMap.entrySet()) {
		        LockAppData value = entry.getValue();
				if(value.getIsLockOn() == 1) {
					value.setIsLockOn(0);
				}
			}
		}
		packagesByGroup.clear();
		packageNames.clear();
		return true;
	}

	/**
	 * Check if is rooted
	 * 
	 * @param context
	 * @return 1 rooted, 2 not rooted, 3 root access lost after being rooted
	 */
	public static int getRootStatus(Context context) {
		return SettingDao.getIntSetting(rootKey, context);
	}
	
	/** @param status 1 rooted, 2 not rooted, 3 root access lost after being rooted */
	public static void setRootStatus(Context context, int status) {
		SettingDao.saveSetting(rootKey, status, context);
	}
	
	/** Check if is rooted */
	public static boolean isRooted(Context context) {
		// Statuses 2 and 3 both count as not rooted.
		return getRootStatus(context) == 1;
	}
	
	public static long getFirstTimeMillis(Context context) {
		return SettingDao.getLongSetting(firstTimeKey, context);
	}
	
	public static void setFirstTimeMillis(Context context, long firstTime) {
		SettingDao.saveSetting(firstTimeKey, firstTime, context);
	}

	public static boolean isSecretaryEnabled(Context context) {
		return SettingDao.getBooleanSetting(secretaryKey, context);
	}

	public static void setSecretaryEnabled(Context context,
			boolean enableSecretary) {
		SettingDao.saveSetting(secretaryKey, enableSecretary, context);
	}

	public static boolean isSecretaryTrialEnabled(Context context) {
		return SettingDao.getBooleanSetting(secretaryTrialKey, context);
	}

	public static void setSecretaryTrialEnabled(Context context,
			boolean enableSecretaryTrial) {
		SettingDao.saveSetting(secretaryTrialKey, enableSecretaryTrial, context);
	}

	/** Check if Root Tip Dialog was shown */
	public static boolean isRootTipShown(Context context) {
		return SettingDao.getBooleanSetting(rootTipDialogKey, context);
	}
	
	public static void setRootTipShown(Context context, boolean rootTipShown) {
		SettingDao.saveSetting(rootTipDialogKey, rootTipShown, context);
	}
	
	/** Check if can use password to close */
	public static boolean isClosePasswordEnabled(Context context) {
		return SettingDao.getBooleanSetting(closePasswordKey, context);
	}

	/** Load image in a bitmap */
	public static Bitmap loadBitmap(Context context, int resId, int sampleSize) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
	    // RGB_565 uses two bytes per pixel instead of four, and inSampleSize shrinks each side by
	    // its factor: an 800x600 image with sampleSize 2 decodes to 400x300, a quarter of the
	    // pixels.
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;
	    opt.inPurgeable = true;
	    opt.inInputShareable = true;
	    opt.inSampleSize = sampleSize;
	    InputStream lockInputStream;
	    Resources res = context.getResources();
		try {
			lockInputStream = res.openRawResource(resId);
			bitmap = BitmapFactory.decodeStream(lockInputStream, null, opt);
		} catch (Resources.NotFoundException e) {
			// A missing resource gives null, which callers must handle.
			return bitmap;
		}
	    return bitmap;
	}

	/** Check if a package belongs to the root managers list */
	public static boolean isRootManager(String packageName) {
		return rootManagerPackages.contains(packageName);
	}
	
	public static boolean isTrialExpired(Context context) {
		boolean premium = PremiumFeatures.isPremiumPurchased();
		long firstTime = AppLockManager.getFirstTimeMillis(context);
		// A premium purchase skips the time check entirely.
		if(premium) {
			return false;
		} else {
			// The elapsed time is measured in seconds, so firstTime has to be stored in seconds;
			// 2592000 is 30*24*3600. Example: firstTime 1000 and now 2593001 differ by 2592001, so
			// the trial has expired. A firstTime of 0 never expires.
			long now = System.currentTimeMillis()/1000; // seconds
			if (firstTime > 0 && (now - firstTime > 2592000 || now < firstTime)) {
				// 30 days have passed or the system clock was set back
				return true;
		    } 
		}
		return false;
	}
	
}
