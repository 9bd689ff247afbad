/*
 * Stores and reads friend records in the "friend" SQLite table through static methods. Most
 * methods call DatabaseSchema.getInstance, take DatabaseSchema.helper's writable database, run one
 * insert, update, delete or query, and then pass the database and cursor to
 * DatabaseSchema.closeCursor. Phone number, nickname, reserve name and sort key are encrypted with
 * LocalCrypto, keyed by the friend's authority id, before they are written, and
 * refreshFriendNumber decrypts the stored number with the authority id read from the row. Rows
 * start unconfirmed (confirm 0) on insert and become confirmed in updateFriend, and only confirmed
 * rows reach the loaders that fill a FriendList.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.analytics2.AppEventTracker;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.util.PathUtil;
import ws.cysano.im.util.StringUtil;

public class FriendDao {

	/**
	 * Returns false for null input or when the insert fails, and true otherwise, tracking a
	 * "hasfriend" event only after a successful insert; new rows are unconfirmed and carry the
	 * data1 flag set to 1.
	 */
	public static boolean insertFriend(Friend friend, Context context) {
		boolean isSuccess = true;
		if (friend == null || context == null) {
			return false;
		}

		LocalCrypto localCrypto = new LocalCrypto();
		// String concatenation stores these ids as decimal text, so a kID of 42 is written as
		// "42".
		String kID = friend.kID + "";
		String userID = friend.userId + "";
		// the authority id is stored and used for encryption as text here
		String authorityId = friend.authorityId + "";
		String osType = friend.osType + "";
		// These four fields are encrypted with encryptTextForAuthority and the text form of the
		// authority id, so whatever reads them back needs that same authority to decrypt them.
		String mobile = localCrypto.encryptTextForAuthority(friend.number, authorityId);
		String nickName = localCrypto.encryptTextForAuthority(friend.nickName, authorityId);
		String reserveName = localCrypto.encryptTextForAuthority(friend.reserveName, authorityId);
		String sortKey = localCrypto.encryptTextForAuthority(friend.sortKey, authorityId);

		ContentValues values = new ContentValues();
		values.put("kId", kID);
		values.put("userId", userID);
		values.put("mobile", mobile);
		values.put("nickname", nickName);
		values.put("reserveName", reserveName);
		values.put("sort_key", sortKey);
		values.put("contactId", friend.contactsId);
		values.put("profileVersionCode", friend.profileVersionCode);
		values.put("authorityId", authorityId);
		values.put("confirm", 0);
		values.put("ostype", osType);
		values.put("incomecall", friend.incomeCall);
		values.put("incomering", friend.incomeRing);
		values.put("missedcall", friend.missedCall);
		values.put("msgalerts", friend.msgAlert);

		// The numbered data columns hold the per-friend alert switches and choices;
		// updateAlertSettings writes the same mapping, so both methods must agree when a column
		// changes.
		values.put("data5", friend.incomeCallOn);
		values.put("data3", friend.msgOn);

		values.put("data4", friend.msgRingOn);

		values.put("data9", friend.sendReadAlert);

		values.put("data6", friend.msgChoice);
		values.put("data7", friend.incomeChoice);
		values.put("data8", friend.missedChoice);
		// flag column, set to 1 on insert and cleared by resetFlagByKId
		values.put("data1", 1);

		// getInstance runs before the static helper is read on the next line.
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		long rowId = db.insert("friend", null, values);
		Cursor cursor = null;
		// The insert produces no cursor, so closeCursor receives null for it along with the
		// database.
		DatabaseSchema.closeCursor(db, cursor);
		// SQLiteDatabase.insert returns -1 when the row could not be inserted, for example on a
		// constraint violation.
		if (rowId == -1) {
			isSuccess = false;
		} else {
			AppEventTracker.trackAppsFlyerEvent("hasfriend");
		}
		return isSuccess;
	}

	
	   /**
	    * Writes readpush5minssendtime into data10 of the row with this kId; the count returned by
	    * update is discarded, so true only means the inputs were non-null.
	    */
	   public static boolean updateReadPushTime(Friend friend, Context context) {
	        boolean isSuccess = true;
	        if (friend == null || context == null) {
	            return false;
	        }
	        ContentValues values = new ContentValues();


	        values.put("data10", friend.readpush5minssendtime);
	        // update sql
	        StringBuffer where = new StringBuffer();
	        where.append("kId").append("  = ?");

	        // execute sql
	        DatabaseSchema.getInstance(context);
	        SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
	        String[] selectionArgs = new String[] { String.valueOf(friend.kID) };
	        db.update("friend", values, where.toString(), selectionArgs);
	        Cursor cursor = null;
	        DatabaseSchema.closeCursor(db, cursor);

	        return isSuccess;
	    }
	
	/**
	 * The row is chosen by comparing kId with the name argument rather than friend.kID, so name
	 * must hold the kId as text; a null name returns false before any write.
	 */
	public static boolean updateAlertSettings(String name, Friend friend, Context context) {
		boolean isSuccess = true;
		if (name == null || context == null || friend == null) {
			return false;
		}

		// update sql
		StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		
		ContentValues values = new ContentValues();
		values.put("msgalerts", friend.msgAlert);
		values.put("data6", friend.msgChoice);
		values.put("data4", friend.msgRingOn);

		values.put("data3", friend.msgOn);
		values.put("data5", friend.incomeCallOn);

		values.put("incomecall", friend.incomeCall);
		values.put("data7", friend.incomeChoice);

		values.put("missedcall", friend.missedCall);
		values.put("data8", friend.missedChoice);
		values.put("incomering", friend.incomeRing);
		
		values.put("data9", friend.sendReadAlert);
		// execute sql
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		// String.valueOf on a String returns that string, so a name of "42" selects the row whose
		// kId is 42.
		String[] selectionArgs = new String[] { String.valueOf(name) };
		db.update("friend", values, where.toString(), selectionArgs);
		Cursor cursor = null;
		DatabaseSchema.closeCursor(db, cursor);

		return isSuccess;
	}
	
	
	/**
	 * Re-encrypts nickname, reserve name and sort key with the integer authority id and overwrites
	 * them together with contactId, profileVersionCode and authorityId, leaving mobile and the
	 * alert columns untouched.
	 */
	public static boolean updateFriend(Friend friend, Context context) {
		boolean isSuccess = true;
		if (friend == null || context == null) {
			return false;
		}
		
		int authorityId = friend.authorityId;
		
		// values
		LocalCrypto lc = new LocalCrypto();
		String kID = friend.kID + "";
		String nickName = lc.encryptText(friend.nickName, authorityId);
		String reserveName = lc.encryptText(friend.reserveName, authorityId); 
		String sortKey = lc.encryptText(friend.sortKey, authorityId);
		int profileVersionCode = friend.profileVersionCode;
		ContentValues values = new ContentValues();
		values.put("kId", kID);
		values.put("nickname", nickName);
		values.put("reserveName", reserveName);
		values.put("contactId", friend.contactsId);
		values.put("sort_key", sortKey);
		values.put("profileVersionCode", profileVersionCode);
		values.put("authorityId", authorityId);
		// Setting confirm to 1 is what makes the row visible to loadConfirmedFriends,
		// loadFriendsByAuthority and getConfirmedFriend.
		values.put("confirm", 1);

		// selection
		StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");

		// 数据库操作
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String[] selectionArgs = new String[] { String.valueOf(friend.kID) };
		db.update("friend", values, where.toString(), selectionArgs);
		Cursor cursor = null;
		DatabaseSchema.closeCursor(db, cursor);
		return isSuccess;
	}
	
	/**
	 * Clears the data1 flag that insertFriend sets; it returns false only for a null context and
	 * true even when no row matches, and a kId of 0 is not rejected.
	 */
	public static boolean resetFlagByKId(long kId, Context context) {
		boolean isSuccess = false;
		if (context == null) {
			return isSuccess;
		}
		
		// values
		ContentValues values = new ContentValues();
		values.put("data1", 0);
		// selection
		StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		// database operation
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String[] selectionArgs = new String[] { String.valueOf(kId) };
		db.update("friend", values, where.toString(), selectionArgs);
		Cursor cursor = null;
		DatabaseSchema.closeCursor(db, cursor);
		isSuccess = true;
		return isSuccess;
	}

	/**
	 * Deletes every row because the where clause is null; a stack trace is logged first so the
	 * caller of the wipe is recorded.
	 */
	public static boolean deleteAllFriends(Context context) {
		boolean isSuccess = true;
		if (context == null) {
			isSuccess = false;
			return isSuccess;
		}
		FileLogger.logStackTrace();
		// database operation
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		db.delete("friend", null, null);
		Cursor cursor = null;
		DatabaseSchema.closeCursor(db, cursor);
		return isSuccess;
	}

	
	
	
	/**
	 * Deletes the row with the friend's kId after logging a stack trace, and returns true whether
	 * or not a row existed.
	 */
	public static boolean deleteFriend(Friend friend, Context context) {
		boolean isSuccess = true;
		if (friend == null || context == null) {
			isSuccess = false;
			return isSuccess;
		}
		FileLogger.logStackTrace();
		// database operation
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		String[] selectionArgs = new String[] { String.valueOf(friend.kID) };
		db.delete("friend", where.toString(), selectionArgs);
		Cursor cursor = null;
		DatabaseSchema.closeCursor(db, cursor);
		return isSuccess;
	}

	/**
	 * A kId of 0 counts as no friend and returns null without querying; when rows match, only the
	 * first is read.
	 */
	public static Friend getFriendByKId(long kId, Context context) {
		Friend friend = null;
		if (0L == kId || context == null) {
			return friend;
		}

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(),
				new String[] { String.valueOf(kId) }, null, null, null);
		// moveToFirst is false on an empty result, so friend stays null.
		if (cursor.moveToFirst()) {
			friend = new Friend();
			friend.readFromCursor(cursor);
		}

		DatabaseSchema.closeCursor(db, cursor);
		return friend;
	}

	/**
	 * Same lookup as getFriendByKId, but matched on the userId column, with a userId of 0 treated
	 * as absent.
	 */
	public static Friend getFriendByUserId(long userId, Context context) {
		Friend friend = null;
		if (0L == userId || context == null) {
			return friend;
		}

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		StringBuffer where = new StringBuffer();
		where.append("userId").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { String.valueOf(userId) }, null, null,
				null);
		if (cursor.moveToFirst()) {
			friend = new Friend();
			friend.readFromCursor(cursor);
		}

		DatabaseSchema.closeCursor(db, cursor);
		return friend;
	}

	/**
	 * Yields -1 when getFriendByUserId gives null, which covers a missing row, a userId of 0 and a
	 * null context.
	 */
	public static int getAuthorityId(long userId, Context context) {
		Friend friend = getFriendByUserId(userId, context);
		return friend == null ? -1 : friend.authorityId;
	}

	/**
	 * Appends the confirmed friends of one authority to friendList; addIfAbsent keeps entries
	 * already present, and false is returned only for a null context.
	 */
	public static boolean loadFriendsByAuthority(FriendList friendList, Context context, int authorityID) {
		boolean isSuccess = true;
		if (context == null) {
			return false;
		}

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		StringBuffer where = new StringBuffer();
		where.append("authorityId").append("  = ? and ");
		where.append("confirm").append("  = ?");
		// The confirm value is bound as the text "1" and compared with the stored column.
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { String.valueOf(authorityID), "1" },
				null, null, null);

		// With an empty cursor isAfterLast is true right away, so the loop runs zero times.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Friend friend = new Friend(cursor);
			// indexFriend runs for every row, including ones that addIfAbsent skipped as already
			// present.
			friendList.addIfAbsent(friend);
			friendList.indexFriend(friend);
			cursor.moveToNext();
		}

		DatabaseSchema.closeCursor(db, cursor);
		return isSuccess;
	}

	/**
	 * The kId column is matched against the userID argument; when several rows match, the loop
	 * leaves the last one, and when none match the result is null.
	 */
	public static Friend getConfirmedFriend(Context context, int authorityID, long userID) {
		Friend friend = null;
		// 数据库操作
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		// 查询条件
		StringBuffer where = new StringBuffer();
		where.append("authorityId").append("  = ? and ");
		where.append("kId").append("  = ? and ");
		where.append("confirm").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { String.valueOf(authorityID),
				String.valueOf(userID), "1" }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			friend = new Friend(cursor);
			cursor.moveToNext();
		}

		DatabaseSchema.closeCursor(db, cursor);

		return friend;
	}

	/**
	 * Reads data2 of the row whose userId equals friendKID and returns "" for friendKID below 1, a
	 * null context or no row, and null when the column is null.
	 */
	public static String getFriendData(Context context, long friendKID) {
		String data = "";
		if (friendKID < 1 || context == null) {
			return data;
		}

		// 数据库操作
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		// 查询条件
		StringBuffer where = new StringBuffer();
		where.append("userId").append(" = ?");

		Cursor cursor = db.query("friend", new String[] { "data2" }, where.toString(),
				new String[] { String.valueOf(friendKID) }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			data = cursor.getString(cursor.getColumnIndex("data2"));
			// Values starting with "R.drawable" are returned as stored, while others go through
			// PathUtil.toAppPath, the counterpart of the toExternalPath call in setFriendData.
			if (data != null && !data.startsWith("R.drawable")) {
				data = PathUtil.toAppPath(data);
			}
		}

		DatabaseSchema.closeCursor(db, cursor);

		return data;
	}

	/**
	 * Stores data in data2 after PathUtil.toExternalPath for rows whose userId equals friendKID,
	 * and does nothing when friendKID is below 1 or the context is null.
	 */
	public static void setFriendData(Context context, long friendKID, String data) {
		if (friendKID < 1 || context == null)
			return;

		// 数据库操作
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		// 更新条件
		ContentValues values = new ContentValues();
		values.put("data2", PathUtil.toExternalPath(data));
		StringBuffer where = new StringBuffer();
		where.append("userId").append(" = ?");
		db.update("friend", values, where.toString(), new String[] { String.valueOf(friendKID) });
	}

	/**
	 * Sets data2 to NULL in every row, after which getFriendData returns null for existing
	 * friends.
	 */
	public static void clearFriendData(Context context) {
		if (context == null)
			return;

		// 数据库操作
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		// 更新条件
		ContentValues values = new ContentValues();
		values.putNull("data2");
		db.update("friend", values, null, null);
	}
	
	
	/**
	 * Works like loadFriendsByAuthority without the authority filter, so confirmed friends of
	 * every authority are added.
	 */
	public static boolean loadConfirmedFriends(FriendList friendList, Context context) {
		boolean isSuccess = true;
		if (context == null) {
			return false;
		}

		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		StringBuffer where = new StringBuffer();
		where.append("confirm").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { "1" }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Friend friend = new Friend(cursor);
			friendList.addIfAbsent(friend);
			friendList.indexFriend(friend);
			cursor.moveToNext();
		}

		DatabaseSchema.closeCursor(db, cursor);
		return isSuccess;
	}

	
	/**
	 * Writes phoId into photo_id of the row with f's kId, returning true for any non-null input
	 * regardless of matches.
	 */
	public static boolean updatePhotoId(Friend f, Context context) {
		boolean isSuccess = true;
		if (f == null || context == null) {
			return false;
		}
		
		ContentValues values = new ContentValues();
		values.put("photo_id", f.phoId);
		
		StringBuffer where = new StringBuffer();
		where.append("kId").append(" = ?");
		
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();
		String[] selectionArgs = new String[] { String.valueOf(f.kID) };
		db.update("friend", values, where.toString(), selectionArgs);
		
		Cursor cursor = null;
		DatabaseSchema.closeCursor(db, cursor);
	
		return isSuccess;
	}
	
	// refresh authorityId & number of the friend from the database
	public static void refreshFriendNumber(Friend f, Context context) {
		// When no row has f's kId, f is left unchanged; otherwise authorityId is read first
		// because it is the key used to decrypt the number.
		if (f == null || context == null) {
			return;
		}

		// 数据库操作
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		// 查询条件
		StringBuffer selection = new StringBuffer();
		selection.append("kId").append("  = ?");

		Cursor cursor = db.query("friend", null, selection.toString(), new String[] { String.valueOf(f.kID) }, null,
				null, null);

		if (cursor.moveToFirst()) {
			f.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));

			String encryptNumber = cursor.getString(cursor.getColumnIndex("mobile"));

			// An empty or null stored mobile sets number to null instead of attempting decryption.
			if (!StringUtil.isEmpty(encryptNumber)) {
				LocalCrypto lc = new LocalCrypto();
				// Decrypts with the authority id just read from the row, not whatever f carried
				// before this call.
				f.number = lc.decryptText(encryptNumber, f.authorityId);
			} else {
				f.number = null;
			}
		}

		DatabaseSchema.closeCursor(db, cursor);
	}
	
	/**
	 * Returns 0 when no row matches, unlike getAuthorityId's -1, so callers checking for a missing
	 * friend must use the sentinel of the method they called.
	 */
	public static int getAuthorityIdByKId(long kId, Context context) {
		DatabaseSchema.getInstance(context);
		SQLiteDatabase db = DatabaseSchema.helper.getWritableDatabase();

		// 查询条件
		StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { String.valueOf(kId) }, null, null,
				null);

		int result = 0;
		if (cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex("authorityId"));
		}
		
		DatabaseSchema.closeCursor(db, cursor);
		
		return result;
	}
	
}
