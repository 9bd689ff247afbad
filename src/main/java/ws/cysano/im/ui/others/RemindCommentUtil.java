/*
 * Decides when to show a rating prompt and a hidden-mode tip, and shows them through
 * ThreeButtonDialog. updateVersionInfo resets state when the app version changes and counts
 * logins, saturating at five. shouldShowCommentDialog and shouldShowHideTip read that count, the
 * stored prompt flags and times, and whether the current user has any stored data. The dialog
 * button handlers write those same preference keys back, which controls whether and when the
 * prompt returns. shouldShowSecretaryTip uses a separate setting store and a 48-hour delay after
 * the first login.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ws.cysano.im.database3.AlbumDataDao;
import ws.cysano.im.database3.HiddenContactDao2;
import ws.cysano.im.database3.NoteTableOperation;
import ws.cysano.im.database3.PasswordTableOperation;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.PrivateNumberTableOperation;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.model.contact.ContactList;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.others.vault.VaultAdvancedVersionActivity;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.DateUtil;
import ws.cysano.im.util.DocumentUtil;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class RemindCommentUtil {

	/**
	 * Returns true when the album query for the current user with authority "1" returns at least
	 * one album; a null result counts as none.
	 */
	private static boolean hasAlbumData()
	{	
		long loginId = AppDataManager.peekInstance().getCurrentUserId();
		
		ArrayList<AlbumData> albums = AlbumDataDao.queryAlbumsByAuthority(
				String.valueOf(loginId),
				"1",
				AppDataManager.peekInstance().getContext());
				
		if(albums!=null&&albums.size()>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Same check as hasAlbumData, but for authority "4".
	 */
	private static boolean hasShareAlbumData() {
		long loginId = AppDataManager.peekInstance().getCurrentUserId();

		ArrayList<AlbumData> albums = AlbumDataDao.queryAlbumsByAuthority(
				String.valueOf(loginId), "4", AppDataManager
						.peekInstance().getContext());

		if (albums != null && albums.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * This check has a side effect: it deletes stored notes whose value is empty before counting.
	 * A list made up only of blank notes is pruned and reported as empty.
	 */
	private static boolean hasSyncedItems() {
		boolean result = false;
		Context context = AppDataManager.peekInstance().getContext();
		// delete the empty notes
		List<NumberInfo> notes = NoteTableOperation.getNoteList(context);
		// Deleting a note only changes the stored table, not this in-memory list, so index-based
		// iteration stays valid while notes are deleted.
		for (int i = 0; i < notes.size(); i++) {
			NumberInfo no = notes.get(i);
			if (StringUtil.isEmpty(no.value))
				NoteTableOperation.deleteNote(no.id, context);
		}

		// check the remaining notes
		List<NumberInfo> noteList = NoteTableOperation.getNoteList(context);
		// The list is re-read after pruning so that only notes with a value count.
		if (noteList != null && !noteList.isEmpty()) {
			return true;
		}
		
		return result;
	}
	
	private static boolean hasManifestFiles() {
		long loginId = AppDataManager.peekInstance().getCurrentUserId();
		// Counts ".manifest" files in the per-user directory docDir + user id; for user 42 that is
		// docDir + "42".
		int fileNumber = FileUtil.countFilesWithSuffix(new File(StoragePaths.docDir + String.valueOf(loginId)),
				".manifest");
		if (fileNumber > 0)
			return true;
		return false;
	}

	private static boolean hasFriends() {
		FriendList friends = AppDataManager.peekInstance().getFriends();
		if (friends != null && !friends.isEmpty()) {
			return true;
		}
		return false;
	}
	
	private static boolean hasContactData() {
		ContactList group = AppDataManager.peekInstance().getGroups();
		if (group != null && !group.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * True when the password table has at least one row for the current user id, passed as a
	 * string.
	 */
	private static boolean hasMessages() {
		Context context = AppDataManager.peekInstance().getContext();
		String loginId = String.valueOf(AppDataManager.peekInstance()
				.getCurrentUserId());
		int count = PasswordTableOperation.queryPasswordCount(loginId, context);
		return count > 0;
	}

	/**
	 * Meant to run once per successful login, so that shouldShowCommentDialog can require five
	 * logins within the current version. When the stored "VersionName" differs, the login counter
	 * and the shown flag are reset, so each new version restarts the five-login wait.
	 */
	public static void updateVersionInfo()
	{
		Context context = AppDataManager.peekInstance().getContext();
		if(context == null)return;
		String versionName = getVersionName(context);
		String oldVersionName = PreferenceKeys.getString2(
				"VersionName", context);
		// getVersionName returns "" rather than null, so equals here cannot be called on null.
		if (!versionName.equals(oldVersionName)) {
			PreferenceKeys.putString2("VersionName",
					versionName, context);
			PreferenceKeys.putInt2("LoginSuccessFrequency",
					0, context);
			PreferenceKeys.putBoolean2("Have_Show_Commentdialog", false, context);
		}
		
		int loginSuccessFrequency = PreferenceKeys.getInt2(
				"LoginSuccessFrequency", context);
		// The counter stops at 5, the threshold tested in shouldShowCommentDialog. After an
		// upgrade it goes 0 -> 1 on this call and reaches 5 on the fifth login.
		if (loginSuccessFrequency < 5) {
			loginSuccessFrequency++;
			PreferenceKeys.putInt2("LoginSuccessFrequency",
					loginSuccessFrequency, context);
		}
		return;
	}
	
	/**
	 * context must be an Activity because of the cast before show. "Have_Show_Commentdialog" is
	 * set to true even when the activity is finishing and the dialog is not shown.
	 */
	public static void showCommentDialog(final Context context) {
		if (context == null)
			return;

		ThreeButtonDialog customDialog = new ThreeButtonDialog(context);
		customDialog.setTitle(R.string.remindcomment_title);
		customDialog.setMessageResource(R.string.remindcomment_message);
		customDialog.setFirstButton(R.string.remindcomment_btnone,
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the reminder time and opens the review URL from resources. Every
						// "ws.cysano.im" in the URL is replaced with the running package name, so
						// the same string points at whichever package is installed.
						PreferenceKeys.putLong2("Show_Commentdialog_Time", 0L,
								context);
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						String str = context
								.getText(R.string.remindcomment_url).toString();
						if (str != null) {
							intent.setData(Uri.parse(str.replace("ws.cysano.im",
									context.getPackageName())));
							context.startActivity(intent);
						}
					}
				});
		customDialog.setSecondButton(R.string.remindcomment_btntwo,
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores the current time, so shouldShowCommentDialog returns true again
						// once seven days have passed, even though the shown flag is set.
						PreferenceKeys.putLong2("Show_Commentdialog_Time",
								System.currentTimeMillis(), context);
					}
				});
		customDialog.setThirdButton(R.string.remindcomment_btnthree,
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the reminder time, so the seven-day re-prompt cannot fire. With
						// the shown flag set, the prompt stays off until a version change resets
						// that flag.
						PreferenceKeys.putLong2("Show_Commentdialog_Time", 0L,
								context);
					}
				});
		if (!((Activity) context).isFinishing()) {
			Logger.log("RemindCommentUtil", "!((Activity)context).isFinishing(): true");
			customDialog.show();
		} else
			Logger.log("RemindCommentUtil", "!((Activity)context).isFinishing(): false");
		
		PreferenceKeys.putBoolean2("Have_Show_Commentdialog", true, context);
	}

	/**
	 * Only skips first logins. It does not consult shouldShowCommentDialog, so callers that need
	 * those conditions must check them first.
	 */
	public static void showCommentDialogIfNeeded(
			boolean isFirstTimeLoginInNewEdition, boolean firstLogin,
			Context context) {
		if (!isFirstTimeLoginInNewEdition && !firstLogin) {
			showCommentDialog(context);
		}
	}

	/**
	 * Checks are ordered. The channel must equal "googleplay" ignoring case, and a due hide tip
	 * takes precedence. A due seven-day reminder then overrides the shown flag. Otherwise the
	 * prompt needs an unset shown flag, at least five logins, and at least one kind of user data.
	 */
	public static boolean shouldShowCommentDialog() {
		Context context = AppDataManager.peekInstance().getContext();
		if (context == null)
			return false;

		String packageName = FileUtil.getChannel(context);
		packageName = packageName.toLowerCase();
		if(!"googleplay".equals(packageName))
			return false;
		
		boolean hasMoreCondition = shouldShowHideTip();
		if(hasMoreCondition)
			return false;
		
		long showCommentDialogTime = PreferenceKeys.getLong2("Show_Commentdialog_Time",
				context);
		// 604800000 ms is 7 × 24 × 60 × 60 × 1000. With a stored time T, this returns true from T
		// + 604800000 onward. Only the "later" button stores a nonzero time.
		if (showCommentDialogTime != 0) {
			long sevenDays = 604800000L;
			if (System.currentTimeMillis() >= (showCommentDialogTime + sevenDays))
				return true;
		}
		
		if(PreferenceKeys.getBooleanDefaultFalse("Have_Show_Commentdialog", context))
		{
			return false;
		}
		
		boolean isLoginTimesSatisfied = false;
		int loginSuccessFrequency = PreferenceKeys.getInt2(
				"LoginSuccessFrequency", context);
		if (loginSuccessFrequency >= 5)
			isLoginTimesSatisfied = true;
		
		if (isLoginTimesSatisfied) {
			// The checks short-circuit, so hasSyncedItems, which deletes blank notes, runs only
			// when friends, groups and both album checks all come back empty.
			if (hasFriends() || hasContactData() || hasAlbumData()
					|| hasShareAlbumData() || hasSyncedItems() 
					|| hasMessages() || hasManifestFiles()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when the registration time sorts before today's formatted date and "showTip" has
	 * been set to false (it defaults to true), and the user has some data. The comparison is a
	 * plain string comparison, so it follows date order only if "RegistTime" and
	 * DateUtil.formatDate share a format that sorts chronologically.
	 */
	public static boolean shouldShowHideTip() {
		Context context = AppDataManager.peekInstance().getContext();
		long currentTime = System.currentTimeMillis();
		Date d = new Date(currentTime);
		String datetime = DateUtil.formatDate(d);
		boolean showTip = PreferenceKeys.getBooleanDefaultTrue(
				"showTip", context);
		String registTime = PreferenceKeys.getString2(
				"RegistTime", context);
		int compare = registTime.compareTo(datetime);
		if (compare < 0 && !showTip) {
			if (hasFriends() || hasAlbumData() || hasShareAlbumData()
					|| hasSyncedItems() || hasMessages() || hasManifestFiles()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false when the online secretary setting is on, or when there are no active private
	 * numbers, albums, hidden contacts, notes or documents. Otherwise it returns true only when a
	 * first-login time is recorded and more than 172800000 ms (48 hours) have passed since it. A
	 * stored 0 means no time is recorded.
	 */
	public static boolean shouldShowSecretaryTip(Context context) {
		if (SettingDao.getBooleanSetting(PreferenceKeys.onlineSecretaryKey,
				context))
			return false;
		if (!(PrivateNumberTableOperation.getActiveNumberCount() > 0
				|| AlbumDataDao.countAlbums(context) > 0
				|| HiddenContactDao2.countHiddenContacts(context) > 0
				|| NoteTableOperation.getNoteCount(context) > 0
				|| DocumentUtil.listDocumentPaths().size() > 0))
			return false;
		long firstLoginTime = SettingDao.getLongSetting("SecretaryFirstLoginTime",
				context);
		if (0 != firstLoginTime) {
			long now = System.currentTimeMillis();
			if (now - firstLoginTime > 1000 * 60 * 60 * 48)
				return true;
		}
		return false;
	}
	
	/**
	 * Writes "showTip" as true right after showing, so shouldShowHideTip returns false afterwards
	 * until something sets it back to false.
	 */
	public static void showHideTip(final Context context) {
		if (context == null){
			return;
		}
		
		ThreeButtonDialog dialog = new ThreeButtonDialog(context);
		dialog.setTitle(R.string.hide_tip);
		dialog.setMessageResource(R.string.hide_content);
		dialog.setFirstButton(R.string.secretary_learn_more,
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The vault build gets its own upgrade screen in place of the default one.
						Intent intent = new Intent(context,
								AdvancedVersionActivity.class);
						if(AppPackageUtil.isVaultApp(context)){
							intent = new Intent(context,VaultAdvancedVersionActivity.class);
							
						}
						context.startActivity(intent);
					}
				});
		dialog.setThirdButton(R.string.cancel, null );
		dialog.show();

		PreferenceKeys.putBoolean2("showTip", true, context);
	}

	/**
	 * Unlike the other dialogs, this one writes no preference, so nothing here limits how often it
	 * is shown.
	 */
	public static void showOnlinePushTip(final Context context) {
		if (context == null)
			return;
		ThreeButtonDialog dialog = new ThreeButtonDialog(context);
		dialog.setTitle(R.string.hide_tip);
		dialog.setMessageResource(R.string.cmn_online_push);
		dialog.setFirstButton(R.string.secretary_learn_more,
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ChangeLogoSetActivity.class);
						context.startActivity(intent);
					}
				});
		dialog.setThirdButton(R.string.cancel, null );
		dialog.show();
	}
	
	/**
	 * Returns "" when context is null, when the package lookup throws, or when versionName is null
	 * or empty; otherwise it returns the installed version name.
	 */
	private static String getVersionName(Context context) {
		String versionName = "";
		if (context == null)
			return versionName;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							0);
			if (packageInfo != null) {
				versionName = packageInfo.versionName;
				if (versionName == null || versionName.length() <= 0) {
					return "";
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (RuntimeException e) {}
		return versionName;
	}
}
