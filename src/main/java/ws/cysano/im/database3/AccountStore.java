package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.util.Logger;

/**
 * The local accounts, one kexinuser row each, in kexin.db. A row's id is the account id that the
 * other tables keep as authorityId. The columns hold a ProfileDetail as PwdUserTable maps it for
 * backups: id = groupId, password = name (the double hash of the password), aeskey = thumbnail
 * (the account key encrypted under that password), isMainPassword = sortOrder, parentId = status,
 * voicePassword = note, question = extra, answer = contentTag, data8 = displayName ("main" for the
 * main account, "decoy" for a decoy one).
 *
 * data6 holds the protected main key: the key encrypted under the double MD5 of the super
 * password, written as Base64 text (PwdUserTable.updateUserToken writes the same column).
 *
 * The dot lock of an account lives in its row too; getDotLockInfo returns it as five strings:
 * 0 voicePassword (the previous pattern), 1 data1 (the encoded lock flags), 2 question (the
 * security question index), 3 answer (the answer or emailed reset code), 4 data2 (the pattern;
 * empty when no lock is set).
 */
public class AccountStore {

	private static final String TAG = "AccountStore";

	private static final String TABLE = "kexinuser";

	private static final String[] lockColumns = { "voicePassword", "data1", "question", "answer",
			"data2" };

	private static SQLiteDatabase getDatabase(Context context) {
		return DatabaseManager.getInstance(context).getWritableDatabase();
	}

	/**
	 * The number of stored accounts, decoy accounts included.
	 */
	public static int getUserCount(Context context) {
		int count = 0;
		SQLiteDatabase db = getDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from " + TABLE, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			Logger.error(TAG, "getUserCount: " + e.getMessage());
		} finally {
			DatabaseManager.closeCursor(db, cursor);
		}
		return count;
	}

	/**
	 * Every account, in id order. Returns an empty list when there is none.
	 */
	public static ArrayList<ProfileDetail> loadAll(Context context) {
		ArrayList<ProfileDetail> users = new ArrayList<ProfileDetail>();
		SQLiteDatabase db = getDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, null, null, null, null, null, "id");
			while (cursor.moveToNext()) {
				users.add(readProfile(cursor));
			}
		} catch (Exception e) {
			Logger.error(TAG, "loadAll: " + e.getMessage());
		} finally {
			DatabaseManager.closeCursor(db, cursor);
		}
		return users;
	}

	/**
	 * The account whose stored password hash is passwordHash, or null when none matches.
	 */
	public static ProfileDetail findProfile(String passwordHash, Context context) {
		ProfileDetail profile = null;
		if (passwordHash == null) {
			return null;
		}
		SQLiteDatabase db = getDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, null, "password = ?", new String[] { passwordHash }, null,
					null, "id");
			if (cursor.moveToFirst()) {
				profile = readProfile(cursor);
			}
		} catch (Exception e) {
			Logger.error(TAG, "findProfile: " + e.getMessage());
		} finally {
			DatabaseManager.closeCursor(db, cursor);
		}
		return profile;
	}

	/**
	 * Inserts a new account. On success the new row id is written back to profile.groupId. A
	 * groupId already set is kept as the row id.
	 */
	public static boolean saveAccount(ProfileDetail profile, Context context) {
		if (profile == null || context == null) {
			return false;
		}
		ContentValues values = profileValues(profile);
		values.put("voicePassword", profile.note);
		values.put("question", profile.extra);
		values.put("answer", profile.contentTag);
		if (profile.groupId != 0) {
			values.put("id", profile.groupId);
		}
		SQLiteDatabase db = getDatabase(context);
		long rowId = -1;
		try {
			rowId = db.insert(TABLE, null, values);
		} finally {
			DatabaseManager.closeCursor(db, null);
		}
		if (rowId == -1) {
			Logger.error(TAG, "saveAccount failed");
			return false;
		}
		profile.groupId = (int) rowId;
		return true;
	}

	/**
	 * Writes the account fields of an existing row, found by profile.groupId. The dot lock and
	 * the protected main key are left as stored.
	 */
	public static boolean saveUser(ProfileDetail profile, Context context) {
		if (profile == null || context == null) {
			return false;
		}
		SQLiteDatabase db = getDatabase(context);
		int rows = 0;
		try {
			rows = db.update(TABLE, profileValues(profile), "id = ?",
					new String[] { String.valueOf(profile.groupId) });
		} finally {
			DatabaseManager.closeCursor(db, null);
		}
		return rows > 0;
	}

	public static void deleteById(int groupId, Context context) {
		SQLiteDatabase db = getDatabase(context);
		try {
			db.delete(TABLE, "id = ?", new String[] { String.valueOf(groupId) });
		} finally {
			DatabaseManager.closeCursor(db, null);
		}
	}

	/**
	 * Moves the account stored under oldPasswordHash to newPasswordHash with its key encrypted
	 * under the new password. True when a row was changed.
	 */
	public static boolean updateAccountKeys(String oldPasswordHash, String newPasswordHash,
			byte[] encryptedKey, Context context) {
		if (oldPasswordHash == null || newPasswordHash == null || context == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("password", newPasswordHash);
		values.put("aeskey", encryptedKey);
		SQLiteDatabase db = getDatabase(context);
		int rows = 0;
		try {
			rows = db.update(TABLE, values, "password = ?", new String[] { oldPasswordHash });
		} finally {
			DatabaseManager.closeCursor(db, null);
		}
		return rows > 0;
	}

	/**
	 * Stores a new password for the main account: its double hash and the account key encrypted
	 * under it. The main account then signs in with that password.
	 */
	public static boolean saveEncryptedKey(Context context, String passwordHash,
			byte[] encryptedKey) {
		ContentValues values = new ContentValues();
		values.put("password", passwordHash);
		values.put("aeskey", encryptedKey);
		SQLiteDatabase db = getDatabase(context);
		int rows = 0;
		try {
			rows = db.update(TABLE, values, "isMainPassword = ?", new String[] { "1" });
		} finally {
			DatabaseManager.closeCursor(db, null);
		}
		return rows > 0;
	}

	/**
	 * The protected main key of the given account, or null when it has none.
	 */
	public static String getProtectedPassword(long userId, Context context) {
		return readColumn(context, "data6", "id = ?", String.valueOf(userId));
	}

	/**
	 * The protected main key of the main account, or null when it has none.
	 */
	public static String getProtectedPassword(Context context) {
		return readColumn(context, "data6", "isMainPassword = ?", "1");
	}

	public static void saveEncryptedSuperPassword(long userId, Context context,
			String protectedKey) {
		writeColumn(context, "data6", protectedKey, "id = ?", String.valueOf(userId));
	}

	public static void saveEncryptedSuperPassword(Context context, String protectedKey) {
		writeColumn(context, "data6", protectedKey, "isMainPassword = ?", "1");
	}

	/**
	 * True while the main account has no protected main key, so its password cannot be reset
	 * through the super password.
	 */
	public static boolean isLoginRestricted(Context context) {
		String protectedKey = getProtectedPassword(context);
		return protectedKey == null || protectedKey.length() == 0;
	}

	/**
	 * The dot lock of the account in the five slots described above. Always five entries; all
	 * null when the account has no row.
	 */
	public static String[] getDotLockInfo(long userId, Context context) {
		String[] info = new String[lockColumns.length];
		SQLiteDatabase db = getDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, lockColumns, "id = ?",
					new String[] { String.valueOf(userId) }, null, null, null);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < lockColumns.length; i++) {
					info[i] = cursor.getString(i);
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "getDotLockInfo: " + e.getMessage());
		} finally {
			DatabaseManager.closeCursor(db, cursor);
		}
		return info;
	}

	public static void saveOldDotLock(long userId, Context context, String pattern) {
		writeColumn(context, lockColumns[0], pattern, "id = ?", String.valueOf(userId));
	}

	public static void writeDotLockOpenFlag(long userId, Context context, String flags) {
		writeColumn(context, lockColumns[1], flags, "id = ?", String.valueOf(userId));
	}

	public static void writeSecurityQuestion(long userId, Context context, String questionIndex) {
		writeColumn(context, lockColumns[2], questionIndex, "id = ?", String.valueOf(userId));
	}

	public static void writeResetCode(long userId, Context context, String resetCode) {
		writeColumn(context, lockColumns[3], resetCode, "id = ?", String.valueOf(userId));
	}

	public static void writeLockData(long userId, Context context, String pattern) {
		writeColumn(context, lockColumns[4], pattern, "id = ?", String.valueOf(userId));
	}

	/**
	 * Turns the dot lock off: the flags and both patterns are cleared. The security question and
	 * answer stay.
	 */
	public static void removeLockData(long userId, Context context) {
		ContentValues values = new ContentValues();
		values.putNull(lockColumns[0]);
		values.putNull(lockColumns[1]);
		values.putNull(lockColumns[4]);
		SQLiteDatabase db = getDatabase(context);
		try {
			db.update(TABLE, values, "id = ?", new String[] { String.valueOf(userId) });
		} finally {
			DatabaseManager.closeCursor(db, null);
		}
	}

	private static ContentValues profileValues(ProfileDetail profile) {
		ContentValues values = new ContentValues();
		values.put("password", profile.name);
		values.put("aeskey", profile.thumbnail);
		values.put("isMainPassword", profile.sortOrder);
		values.put("parentId", profile.status);
		values.put("data8", profile.displayName);
		return values;
	}

	private static ProfileDetail readProfile(Cursor cursor) {
		ProfileDetail profile = new ProfileDetail();
		profile.groupId = cursor.getInt(cursor.getColumnIndex("id"));
		profile.name = cursor.getString(cursor.getColumnIndex("password"));
		profile.thumbnail = cursor.getBlob(cursor.getColumnIndex("aeskey"));
		profile.sortOrder = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
		profile.status = cursor.getInt(cursor.getColumnIndex("parentId"));
		profile.note = cursor.getString(cursor.getColumnIndex("voicePassword"));
		profile.extra = cursor.getString(cursor.getColumnIndex("question"));
		profile.contentTag = cursor.getString(cursor.getColumnIndex("answer"));
		profile.displayName = cursor.getString(cursor.getColumnIndex("data8"));
		return profile;
	}

	private static String readColumn(Context context, String column, String selection,
			String arg) {
		String value = null;
		SQLiteDatabase db = getDatabase(context);
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE, new String[] { column }, selection, new String[] { arg },
					null, null, "id");
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			Logger.error(TAG, "read " + column + ": " + e.getMessage());
		} finally {
			DatabaseManager.closeCursor(db, cursor);
		}
		return value;
	}

	private static void writeColumn(Context context, String column, String value,
			String selection, String arg) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		SQLiteDatabase db = getDatabase(context);
		try {
			int rows = db.update(TABLE, values, selection, new String[] { arg });
			if (rows <= 0) {
				Logger.error(TAG, "no account row for " + column);
			}
		} finally {
			DatabaseManager.closeCursor(db, null);
		}
	}
}
