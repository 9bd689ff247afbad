/*
 * Persists friends awaiting an invite in the "invitefriend" table. saveInviteFriend inserts one
 * row per Friend and writes the new row id back into that Friend. The delete methods remove rows
 * by kexinId, by authorityId, or all of them. loadInviteFriends rebuilds Friend objects for one
 * authorityId into a FriendList2. Each method gets the database from DatabaseSchema and releases
 * it through closeCursor.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendList2;
import ws.cysano.im.util.Logger;

public class InviteFriendDao {
	/**
	 * save invite friends use contact need to add
	 */
	public static boolean saveInviteFriend(Friend friend, Context context) {
		if (friend != null && context != null) {
			long id = 0;
			ContentValues values = new ContentValues();
			// The kID field is stored in the kexinId column and read back from it in
			// loadInviteFriends.
			values.put("kexinId", friend.kID);
			values.put("userId", friend.userId);
			values.put("nickName", friend.nickName);
			values.put("phoneNumber", friend.number);
			values.put("authorityId", friend.authorityId);
			// osType is written here, but loadInviteFriends does not read it back, so loaded
			// friends keep the default osType.
			values.put("osType", friend.osType);
			values.put("data1", friend.additionalMsg);

			DatabaseSchema.getInstance(context);
			SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();
			id = database.insert("invitefriend", null, values);
			// insert returns -1 on failure, so friend.id is copied only for a positive row id. The
			// method still returns true in that case.
			if(id > 0) {
				friend.id = Integer.parseInt(id + "");
			}
			Logger.log("saveInviteFriend", "saveInviteFriend" +" id="+id);
			DatabaseSchema.closeCursor(database, null);
			return true;
		}
		return false;
	}

	public static void deleteInviteFriendByKexinId(long kexinId, Context context) {
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		String sql = "delete from invitefriend where kexinId = ?";
		// The id is bound as a parameter through an Object array, so it is not spliced into the
		// SQL text.
		Object[] bindArgs = new Long[] { kexinId };
		database.execSQL(sql, bindArgs);
		DatabaseSchema.closeCursor(database, null);
	}
	
	public static void deleteInviteFriendByAuthority(int authority, Context context) {
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		String sql = "delete from invitefriend where authorityId = ?";
		Object[] bindArgs = new Integer[] { authority };
		database.execSQL(sql, bindArgs);
		DatabaseSchema.closeCursor(database, null);
	}
	
	public static  void clearInviteFriends(Context context) {
		SQLiteDatabase database = DatabaseSchema.getInstance(context).getWritableDatabase();
		String sql = "delete from invitefriend";
		database.execSQL(sql);
		DatabaseSchema.closeCursor(database, null);
	}

	public static boolean loadInviteFriends(FriendList2 friendList, int authorityId, Context context) {
		DatabaseSchema.getInstance(context);
		SQLiteDatabase database = DatabaseSchema.helper.getWritableDatabase();

		String whereClause = "authorityId = ?";
		String[] whereArgs = new String[] { authorityId + "" };

		Cursor cursor = database.query("invitefriend", null, whereClause,
				whereArgs, null, null, null);

		Friend friend = null;

		// The cursor starts before the first row, so moveToNext visits every row. An empty result
		// adds nothing and still returns true.
		while (cursor.moveToNext()) {
			friend = new Friend();
			friend.id = cursor.getInt(cursor.getColumnIndex("id"));
			friend.kID = cursor.getInt(cursor.getColumnIndex("kexinId"));
			friend.userId = cursor.getLong(cursor.getColumnIndex("userId"));
			friend.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
			friend.number = cursor.getString(cursor.getColumnIndex("phoneNumber"));
			friend.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
			friend.additionalMsg = cursor.getString(cursor.getColumnIndex("data1"));
			// Each loaded friend is flagged as an invite friend, then both added to the list and
			// cached in it.
			friend.isInviteFriend = true;
			friendList.add(friend);
			friendList.cacheFriend(friend);
		}
		DatabaseSchema.closeCursor(database, cursor);
		return true;
	}
}
