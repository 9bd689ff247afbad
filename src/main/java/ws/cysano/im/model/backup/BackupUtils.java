/*
 * Static helpers for the backup feature: one-time alert flags kept in settings, display text for
 * durations, sizes, progress, speed and backup times, free-space checks, string encryption
 * wrappers and a reversible Base64 shift. backupDatabase builds a timestamped file name, makes
 * sure the backup directory exists and hands the work to DatabaseBackupTask. isNotReadyForBackup
 * reads the stored upload, restore and message-backup states so a caller can hold off while any of
 * them is outside its allowed values.
 */
package ws.cysano.im.model.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.database2.SettingTable;
import ws.cysano.im.database3.PreferenceKeys;
import ws.cysano.im.database3.SettingDao;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.block.BlockItem;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.ui.chat.date.DateTimeUtil;
import ws.cysano.im.ui.view.MessageDialog;
import ws.cysano.im.util.FileUtil;
import ws.cysano.im.util.PrivateNumberUtils;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class BackupUtils {
	public static String backupDir = "";
	public static int backupStatus = 0;
	
	/**
	 * Each alert flag is written as true under a fixed settings key and read back by its matching
	 * check, so after marking, that check returns true.
	 */
	public static void markRestoreAlertShown(Context context) {
		SettingDao.saveSetting("Restore_In_More_For_Alert_Restore_First", true, context);
	}
	
	public static boolean isRestoreAlertShown(Context context) {
		return SettingDao.getBooleanSetting("Restore_In_More_For_Alert_Restore_First", context);
	}
	
	public static void markRecoverAlertShown(Context context) {
		SettingDao.saveSetting("Super_Password_login_Flow_Recover_For_Alert_Restore_First", true, context);
	}
	
	public static boolean isRecoverAlertShown(Context context) {
		return SettingDao.getBooleanSetting("Super_Password_login_Flow_Recover_For_Alert_Restore_First", context);
	}

	public static void showRestoreNotFinishedDialog(Context context) {
		MessageDialog messageDialog = new MessageDialog(context);
		messageDialog.setTitle(R.string.warning);
		messageDialog.setMessage(context.getResources().getString(R.string.Key_6676_restore_not_finish));
		messageDialog.setSinglePositiveButton(R.string.pwd_confirm, null);
		messageDialog.show();
	}

	public static String formatDurationAndSize(Context ctx, long duration, long size_kb) {
		String str_duration = "";
		// Milliseconds are truncated to whole seconds, and 60 s or more is shown in whole minutes,
		// e.g. 125000 ms gives 125 s and then 2. Anything under one second, including 0 or a
		// negative value, is shown as 1.
		duration = duration / 1000;
		if (duration >= 60) {
			int nminute = (int) (duration / 60);
			str_duration = ctx.getString(R.string.Key_6259_duration) + ctx.getString(R.string.private_text_mins, nminute);
		} else {
			duration = duration > 0 ? duration : 1;
			str_duration = ctx.getString(R.string.Key_6259_duration) + (int) duration + " " + ctx.getString(R.string.slideshowsettings_interval_time_unit);
		}

		// size_kb is divided by 1024 before the thresholds, e.g. 3145728 gives 3072, which passes
		// the 1024 test and prints as 3.00MB.
		double dsize_kb = size_kb / 1024.0;

		DecimalFormat df = new DecimalFormat("#.00");
		String str_sizeStr = "";
		if (dsize_kb > 1024 * 1024) {
			str_sizeStr = ctx.getString(R.string.Key_6260_data_size) + df.format(dsize_kb / 1024 / 1024) + "GB";
		} else if (dsize_kb > 1024) {
			str_sizeStr = ctx.getString(R.string.Key_6260_data_size) + df.format(dsize_kb / 1024) + "MB";
		} else {
			str_sizeStr = ctx.getString(R.string.Key_6260_data_size) + (int)dsize_kb + "KB";
		}
		return (str_duration + " " + str_sizeStr);
	}
	
	public static String formatSizeProgress(Context ctx, long progress_kb, long size_kb) {
	
		DecimalFormat df = new DecimalFormat("#.00");
		String str_sizeStr = "";
		// Progress is clamped to the total, so 3000 of 2048 prints as 2.00MB/2.00MB.
		if (progress_kb > size_kb) {
			progress_kb = size_kb;
		}
	
		// Both values use the same thresholds on their KB count, e.g. 512 of 2048 gives
		// 512KB/2.00MB, because 512 is printed without scaling.
		if (size_kb > 1024 * 1024) {
			str_sizeStr = df.format(size_kb / 1024.0 / 1024.0) + "GB";
		} else if (size_kb > 1024) {
			str_sizeStr = df.format(size_kb / 1024.0) + "MB";
		} else {
			str_sizeStr = size_kb + "KB";
		}

		String str_progressStr = "";
		if (progress_kb > 1024 * 1024) {
			str_progressStr = df.format(progress_kb / 1024.0 / 1024.0) + "GB";
		} else if (progress_kb > 1024) {
			str_progressStr = df.format(progress_kb / 1024.0) + "MB";
		} else {
			str_progressStr = progress_kb + "KB";
		}
		return (str_progressStr + "/" + str_sizeStr);
	}
	
	public static String formatSpeed(Context ctx, long bitesize_kb, long duration) {
		duration = duration / 1000;
		// Seconds are floored at 1 to avoid dividing by zero: 5000 KB over 2500 ms gives 2500KB/S,
		// and over 500 ms gives 5000KB/S. A zero rate is shown as 1.
		duration = (duration == 0) ? 1 : duration;
		int speed_KB_s = (int) (bitesize_kb / duration);
		speed_KB_s = (speed_KB_s <= 0) ? 1 : speed_KB_s;
		return (speed_KB_s + "KB/S");
	}
	
	public static void startBackup(Context context) {
		backupDatabase(context, true);
	}

	public static void backupDatabase(Context context, boolean isPause) {
		// The name is the current local time plus ".s", with "-T" before the extension when
		// isPause is false, and startBackup always passes true. Two calls within the same second
		// produce the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		String fileName = (isPause ? sdf.format(new Date()) + ".s" : sdf.format(new Date()) + "-T.s");
		// The directory must exist before the asynchronous task writes into it. The task receives
		// the operation name and the file name as its arguments.
		PrivateNumberUtils.ensureDirectory(StoragePaths.backupDir);
		new DatabaseBackupTask(context).execute(new String[] {"backupDatabase", fileName});
	}
	

	public static String formatDateTime(long timeMillis) {
		Date date = new Date(timeMillis);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}
	
	public static String formatBackupStatus(Context context, BlockItem item) {
		String status = "";
		int restoreState = item.msgType;
		long timestamp = item.timestamp;
		int type = item.type;
		switch (type) {
		case 5:
	       	status = context.getString(R.string.Key_6251_succeed);
			break;
		case 6:
		   	status = context.getString(R.string.Key_6238_paused);
			break;
		case 7 : 
			status = context.getString(R.string.Key_6252_canceled);
			break;
		default:
			break;
		}

		status = DateTimeUtil.formatShortDate(formatDateTime(timestamp));
		return status;
	}

	public static String getLastBackupText(Context context, BlockItem lastBackupItem) {
		String status = "";
		String time = DateTimeUtil.formatDateTimeAmPm(formatDateTime(lastBackupItem.timestamp), context);
		status = context.getString(R.string.Key_6266_last_backup) + " " + time;
		return status;
	}
	
	public static boolean hasFreeSpaceFor(Context ctx, long bytesRequired) {
		long freeSpace = FileUtil.getAvailableSpace(ctx);
		final long MEGABYTE = 1 * 1024 * 1024;
		// The comparison is strict and adds a 1048576 margin, e.g. 10000000 required needs more
		// than 11048576 from FileUtil.getAvailableSpace.
		if (freeSpace > bytesRequired + MEGABYTE) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasSpaceWithMargin(Context ctx, long kilobytesRequired) {
		long freeSpace = FileUtil.getAvailableSpace(ctx);
		// A 104857600 margin is added, so even 0 required needs more than 104857600.
		if (freeSpace > kilobytesRequired + 100 * 1024 * 1024) {
			return true;
		} else {
			return false;
		}
	}

	public static String formatFileSize(Context contex, long kb) {
		DecimalFormat df = new DecimalFormat("#.00");
		// The GB and MB branches use two decimals. The last branch divides once and prints a plain
		// double, e.g. 1536 gives 1.5KB.
		if (kb > 1024 * 1024 * 1024) {
			return df.format(kb / 1024.0 / 1024.0 / 1024.0) + "GB";
		} else if (kb > 1024 * 1024) {
			return df.format(kb / 1024.0 / 1024.0) + "MB";
		} else {
			return kb / 1024.0 + "KB";
		}
	}

	// Size in MB, including a reserve of 100 MB.
	public static int getProgressPercent(Context ctx, long bytesProcessed) {
		// The reserve is added before converting, and the cast truncates, e.g. 52428800 gives
		// (52428800 + 104857600) / 1048576 = 150.
		int percentage = (int) ((bytesProcessed + 100 * 1024 * 1024) / 1024.0 / 1024.0);
		return percentage;
	}
	
	public static String encryptString(String str, int key) {
		// Each call builds a new manager and passes the int key through unchanged. decryptString
		// uses the same class for the reverse.
		LocalCryptoManager cryptoManager = new LocalCryptoManager();
		return cryptoManager.encrypt(str, key);
	}

	public static String decryptString(String str, int key) {
		LocalCryptoManager cryptoManager = new LocalCryptoManager();
		return cryptoManager.decrypt(str, key);
	}

	public static String encryptStringLegacy(String str, int key) {
		LocalFileCrypto cryptoManager = new LocalFileCrypto();
		return cryptoManager.encrypt(str, key);
	}

	public static String decryptStringLegacy(String str, int key) {
		LocalCryptoManager cryptoManager = new LocalCryptoManager();
		return cryptoManager.decryptLegacy(str, key);
	}

	// Base64-encodes the input and shifts each printable ASCII character up by one.
	public static String obfuscateBase64(String strInput) {
		if (StringUtil.isEmpty(strInput)) {
			return null;
		}

		// Base64 output is ASCII, so its length equals its byte count and the loop can index the
		// bytes by str.length().
		String str = Base64.encodeToString(strInput.getBytes(), Base64.NO_WRAP);

		final int INTERVAL = 1;

		byte[] charArray = str.getBytes();

		int strlen = str.length();
		for (int i = 0; i < strlen; i++) {
			// Each printable byte moves up one, and 126 wraps to 32, e.g. "A" encodes to "QQ=="
			// and becomes "RR>>".
			if (charArray[i] >= 32 && charArray[i] <= 126) {
				charArray[i] += INTERVAL;
				if (charArray[i] == 127) {
					charArray[i] = 32;
				}
			}
		}

		return new String(charArray);
	}

	public static String encodeBase64(String strInput) {
		// The URL-safe alphabet uses '-' and '_' in place of '+' and '/', and decodeBase64 reads
		// the same alphabet back.
		return new String(Base64.encode(strInput.getBytes(), Base64.URL_SAFE));
	}
	
	public static String decodeBase64(String strInput) {
		return new String(Base64.decode(strInput, Base64.URL_SAFE));
	}

	// Reverses obfuscateBase64.
	public static String deobfuscateBase64(String strInput) {
		if (StringUtil.isEmpty(strInput)) {
			return null;
		}

		final int INTERVAL = -1;

		byte[] charArray = strInput.getBytes();

		int strlen = strInput.length();
		for (int i = 0; i < strlen; i++) {
			if (charArray[i] >= 32 && charArray[i] <= 126) {
				charArray[i] += INTERVAL;
				if (charArray[i] == 31) {
					charArray[i] = 126;
				}
			}
		}

		byte[] strBytes = Base64.decode(charArray, Base64.NO_WRAP);
		
		return new String(strBytes);
	}

	public static boolean isValidTimestamp(String strInput) {
		try {
			// Only digit strings are parsed, and the value must exceed the constant strictly. A
			// number too long for a long is caught and gives false.
			if (StringUtil.isDigitsOnly(strInput)) {
				long value = Long.valueOf(strInput);
				if (value > 1325350860000L) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}
	
	public static boolean isNotReadyForBackup(Context context) {
		int status;
		// Returns true at the first state outside its allowed set, in this order: upload 0, 5 or
		// 7; restore and auto-restore 0, 6 or 9; message backup 0, 6 or 7.
		status = SettingDao.getIntSetting(PreferenceKeys.uploadStateKey, context);
		if (status != 0 && status != 5 && status != 7) {
			return true;
		}
		// The two restore states are read through SettingTable from kexin.db under cloudTempDir,
		// not from the app settings used by the other checks.
		String sDatabasePath = StoragePaths.cloudTempDir + "kexin.db";
		status = SettingTable.getIntSetting(PreferenceKeys.restoreStateKey, sDatabasePath);
		if (status != 0 && status != 6 && status != 9) {
			return true;
		}
		status = SettingTable.getIntSetting(PreferenceKeys.autoRestoreStateKey, sDatabasePath);
		if (status != 0 && status != 6 && status != 9) {
			return true;
		}
		status = SettingDao.getIntSetting(PreferenceKeys.msgBackupStateKey, context);
		if (status != 0 && status != 7 && status != 6) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the backup databases (the .db files of cloudTempDir) into the log folder, under
	 * backup/, for the feedback screen's database export.
	 */
	public static void exportBackupDatabase(Context context) {
		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// copied.
		java.io.File[] files = new java.io.File(StoragePaths.cloudTempDir).listFiles();
		if (files == null) {
			return;
		}
		java.io.File target = new java.io.File(StoragePaths.logDir, "backup");
		target.mkdirs();
		// Only names ending in ".db" are copied. A failed copy is logged and the loop goes on with
		// the remaining files.
		for (java.io.File f : files) {
			if (f.getName().endsWith(".db")) {
				try {
					FileUtil.copyFile(f, new java.io.File(target, f.getName()));
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Vector<String> parseIndexedJson(String data, int totalCount) {
		// Keys "1" to totalCount become "index_value", e.g. {"1":"a","2":"b"} with 2 gives
		// ["1_a","2_b"]. Empty data or totalCount below 1 gives an empty vector.
		Vector<String> result = new Vector<String>(); 

		if (StringUtil.isEmpty(data)) {
			return result;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(data);
			
			for (int i = 1; i <= totalCount; i++) {
				String strIdx = i + "";
				// getString throws on a missing key, so only the entries collected before the gap
				// are returned.
				result.add( i + "_" + obj.getString(strIdx));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	// Returns false only when backup over mobile data is off and the active network is a mobile one.
	public static boolean shouldSkipBackup(Context context) {
	        if (SettingDao.getBooleanSetting(PreferenceKeys.backupOn3g4gCheckboxStateKey,	context)) {
	        	return true;
	        }
	        
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo info = cm.getActiveNetworkInfo();  
			// No active or available network returns true, and so does any network type other than
			// mobile.
			if (info != null && info.isAvailable()) {
			    if(info.getType() == ConnectivityManager.TYPE_WIFI 
			    		|| info.getType() == ConnectivityManager.TYPE_ETHERNET) { 
			        return true;
			    }
				if(info.getType() == ConnectivityManager.TYPE_MOBILE) {  
					return false; 
				}
				return true;
			}
			return true;
	}
	
	
	public static boolean isLargeEnough(long size) {
		// The threshold is 512000, inclusive.
		return (size >= 500 * 1024);
	}
}
