/*
 * Copies the friend list into the friend table of the MsgCloudDatabase and can empty that table.
 * insertFriendList writes one row per Friend, encrypting nickname, reserve name and number with
 * BackupUtils.encryptStringLegacy keyed by the friend's authorityId, and adds the friend's Base64
 * public key from KeyManager. Both methods take the writable database from the shared
 * MsgCloudDatabase instance and pass it to closeCursor in a finally block.
 */
package ws.cysano.im.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.database.MsgCloudDatabase;
import ws.cysano.im.model.backup.BackupUtils;
import ws.cysano.im.model.crypto2.KeyManager;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.util.Logger;

public class FriendCloudTable {
	private static String logTag="FriendCloudTableOperation";
	public static boolean insertFriendList(ArrayList<Friend> friendList) {
		// Returns false for a null or empty list, or if an exception is thrown while writing.
		// Otherwise it returns true.
		if (null == friendList || friendList != null && friendList.isEmpty()) return false;
		MsgCloudDatabase.getInstance();
		// One KeyManager serves the whole loop and looks up each friend's public key by userId.
		KeyManager km = new KeyManager();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			// The same ContentValues is reused for each friend; every key is put on each pass, so
			// no value carries over.
			for(Friend friend:friendList){
				values.put("Friend_field1", friend.userId);
				values.put("Friend_field2", friend.kID);
				values.put("Friend_field3", BackupUtils.encryptStringLegacy(
						friend.nickName,friend.authorityId));
				values.put("Friend_field4",BackupUtils.encryptStringLegacy(
						friend.reserveName,friend.authorityId));
				values.put("Friend_field5", BackupUtils.encryptStringLegacy(
						friend.number,friend.authorityId));
				// Friend_field6 to Friend_field9 and Friend_field11 hold fixed defaults, 0 or an
				// empty string.
				values.put("Friend_field6", 0);
				values.put("Friend_field7", "");
				values.put("Friend_field8", 0);
				values.put("Friend_field9", 0);
				// The authorityId used as the encryption argument above is stored in plain beside
				// those fields.
				values.put("Friend_field10",friend.authorityId);
				values.put("Friend_field11", 0);
				
				String friendPublicKey=km.getFriendPublicKeyBase64(friend.userId);
				values.put("Friend_field12",friendPublicKey);
				// insert returns -1 instead of throwing on a constraint failure, so such a row
				// never reaches the catch block and the method can still return true.
				db.insert("friend", null, values);
			}
		} catch (Exception err) {
			Logger.error(logTag,"insert friend exception:"+err.getMessage());
			return false;
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}

	/**
	 * Empties the friend table, since a null where clause matches every row; the result is true
	 * whatever happens.
	 */
	public static boolean deleteFriendList() {
		MsgCloudDatabase.getInstance();
		SQLiteDatabase db = MsgCloudDatabase.instance.getWritableDatabase();
		try {
		    db.delete("friend", null, null);
		} catch (Exception e) {
			Logger.error(logTag,"deleteFriendList exception:"+e.getMessage());
		} finally {
			MsgCloudDatabase.closeCursor(db,null);
		}
		return true;
	}
}
