/*
 * Copies friend records from an external database into a circle database. loadFriends reads every
 * friend row through DatabaseManager.getDatabase into a Friend, decrypting the nickname, display
 * name and number. saveFriends inserts such a list into the friend table of the database returned
 * by getCircleDatabase.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.util.StringUtil;

/**
 * Reads the friend table of an external database and writes friends into the circle database.
 */
public class FriendTable {
	/**
	 * Returns null when no database handle is available and an empty list for an empty table. If a
	 * row throws, the friends read before it are returned.
	 */
	public static ArrayList<Friend> loadFriends(String dbPath) {
		ArrayList<Friend> friendList = null;
		
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase(dbPath);
		if(database == null) {
			return null;
		}
		
		Cursor cursor = null;
		try {
			cursor = database.query("friend", null, null, null, null, null, null);
			if(cursor != null) {
				int friend_userId_index = cursor.getColumnIndex("Friend_field1");
				int friend_kid_index = cursor.getColumnIndex("Friend_field2");
				int friend_nickName_index = cursor.getColumnIndex("Friend_field3");
				int friend_displayName_index = cursor.getColumnIndex("Friend_field4");
				int friend_number_index = cursor.getColumnIndex("Friend_field5");
				int friend_friendKid_index = cursor.getColumnIndex("Friend_field10");
				cursor.getColumnIndex("Friend_field12");
				int friend_ostype_index = cursor.getColumnIndex("Friend_field14");
				
				friendList = new ArrayList<Friend>();
				cursor.moveToFirst();
				
				while(!cursor.isAfterLast()) {
					Friend friend = new Friend();
					
					long friendUserId = cursor.getLong(friend_userId_index);
					long friendKid = cursor.getLong(friend_kid_index);
					// Friend_field10 is stored as authorityId and is also the second argument to
					// all three decryptStringLegacy calls, so every text field in a row is
					// decrypted with that row's value.
					int friendKidState = cursor.getInt(friend_friendKid_index);
					int osType = cursor.getInt(friend_ostype_index);
					
					friend.userId = friendUserId;
					friend.kID = friendKid;
					friend.authorityId = friendKidState;
					friend.nickName = BackupUtils.decryptStringLegacy(cursor.getString(friend_nickName_index), friendKidState);
					friend.reserveName = BackupUtils.decryptStringLegacy(cursor.getString(friend_displayName_index), friendKidState);
					friend.number = BackupUtils.decryptStringLegacy(cursor.getString(friend_number_index), friendKidState);
					friend.osType = osType;
					
					friendList.add(friend);
					cursor.moveToNext();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			DatabaseManager.closeCursor(database, cursor);
		}
		
		return friendList;
	}
	
	/**
	 * Inserts one row per friend without a transaction, setting profileVersionCode to 0 and
	 * confirm to 1 on every row. A null or empty path or list returns at once, and a missing file
	 * makes the first insert throw into the catch.
	 */
	public static void saveFriends(ArrayList<Friend> friendList, String dbPath) {
		if(StringUtil.isEmpty(dbPath) || (friendList == null || friendList.isEmpty())) {
			return;
		}
		
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(dbPath);
		try {
			for(Friend friend : friendList) {
				ContentValues values = new ContentValues();
				values.put("kId", friend.kID);
				
				values.put("userId", friend.userId);
				values.put("mobile", friend.number);
				values.put("nickname", friend.nickName);
				values.put("reserveName", friend.reserveName);
				values.put("profileVersionCode", 0);
				values.put("confirm", 1);
				
				values.put("authorityId", friend.authorityId);
				values.put("ostype", friend.osType);
				
				// insert returns -1 rather than throwing when a row is rejected, so the remaining
				// friends are still inserted.
				database.insert("friend", null, values);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(database, null);
		}
	}
}
