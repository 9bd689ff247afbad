/*
 * Picks the first screen at launch from which apps of the family are installed and whether local
 * accounts exist. When the CMN app and a main app are both installed, it starts the other app's
 * QueryUserIdActivity for a result or opens WelcomeActivity directly. Otherwise it opens
 * WelcomeActivity, or RssNewsListActivity for a CMN app with no account, and then finishes the
 * launcher.
 */
package ws.cysano.im.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import ws.cysano.im.database3.AccountStore;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

public class LauncherRouter {
	public static void routeLauncher(Activity activity) {
		Intent intent;
		// Number of stored accounts, where count > 0 means this install already holds local user
		// data.
		int count = AccountStore.getUserCount(activity);
		if(AppPackageUtil.isCmnInstalled(activity) && AppPackageUtil.isAnyMainAppInstalled(activity)) {
			intent = new Intent();
			
			if(AppPackageUtil.isMainFamilyApp(activity)) {
				if(count > 0) {
					intent.setComponent(new ComponentName(
							"ws.cysano.cmn",
							"ws.cysano.im.ui.cmn.QueryUserIdActivity"));
					Logger.log("LauncherActivity", "The phone install both app!I am cysano and have private data,so must query CMN's KexinId!");
					// Each query branch uses its own request code (65289, 65290 or 65287), so the
					// caller's result handler can tell which case started the query. The activity
					// is not finished here, which keeps it alive to receive that result.
					activity.startActivityForResult(intent, 65289);
				} else {
					intent.setComponent(new ComponentName(
							"ws.cysano.cmn",
							"ws.cysano.im.ui.cmn.QueryUserIdActivity"));
					Logger.log("LauncherActivity", "The phone install both app!I am cysano and do not have private data,so must query CMN's KexinId!");
					activity.startActivityForResult(intent, 65290);
				}
			} else if(AppPackageUtil.isCmnApp(activity)) {
				if(count > 0) {
					intent = new Intent(activity,WelcomeActivity.class);
					Logger.log("LauncherActivity", "The phone install both app!I am CMN and has private data,work normal!");
					activity.startActivity(intent);
					activity.finish();
				} else {
					// Targets whichever main app package is installed, because the query activity
					// is launched inside that package.
					String packageName = AppPackageUtil.getMainAppPackage(activity);
					intent.setComponent(new ComponentName(
							packageName,
							"ws.cysano.im.ui.cmn.QueryUserIdActivity"));
					Logger.log("LauncherActivity", "The phone install both app!I am CMN and do not have private data,so must query " + packageName + " KexinId!");
					activity.startActivityForResult(intent, 65287);
				}
			} else if(AppPackageUtil.isSentryApp(activity)) {
				intent = new Intent(activity,WelcomeActivity.class);
				Logger.log("LauncherActivity", "The phone install both app!I am sentry and has private data,work normal!");
				activity.startActivity(intent);
				activity.finish();
			}
		} else {
			// Default target, replaced below only for a CMN app with no stored account.
			intent = new Intent(activity, WelcomeActivity.class);
			//work Normal!
			if(AppPackageUtil.isMainFamilyApp(activity)) {
				 Logger.log("LauncherActivity", "The phone only install CysaNo,so CysaNo will work normal or doRestoreDBForCysaNo in WelcomeActivity!");
			} else if(AppPackageUtil.isCmnApp(activity)) {
				 Logger.log("LauncherActivity", "The phone only install CMN,so CMN work normal!");
				 if (count <= 0) {
					 intent = new Intent(activity, RssNewsListActivity.class); 
				 }
			}

			activity.startActivity(intent);
			activity.finish();
		}
	}
}
