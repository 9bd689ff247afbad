/*
 * Stores and reads password-user profiles as ProfileDetail objects in two places. addUser and
 * getUserList use pwdTable in the friend database; the other methods use the kexinuser table in
 * the circle database. The kexinuser row with isMainPassword = 1 is the main user, and its data6
 * column holds the main password token. checkToProtectMainPassword reads that token. When the
 * token is empty and the app holds a passwordToken, protectMainPassword encrypts the app's token
 * with the main user's key and writes it back through updateUserToken.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.crypto.Base64AesCodec;
import ws.cysano.im.model.local_crypto.LocalKeyManager;
import ws.cysano.im.model.local_crypto.cipher.VersionedCodec;
import ws.cysano.im.model.cloud.media.MediaBlob;
import ws.cysano.im.model.profile.ProfileDetail;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class PwdUserTable {
	/**
	 * The result of insert is not checked, so true means only that both arguments and the database
	 * were present.
	 */
	public static boolean addUser(ProfileDetail user, Context context, String circleDBName) {
		if (user == null || context == null) return false;
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDBName);
		if (database == null) return false;
		ContentValues values = new ContentValues();
		values.put("PWD_field2", user.name);
		values.put("PWD_field3", user.sortOrder);
		values.put("PWD_field1", user.groupId);
		values.put("PWD_field12",user.extra);
		values.put("PWD_field11",user.contentTag);
		database.insert("pwdTable",null,values);
		DatabaseManager.closeCursor(database, null);
		return true;
	}
	
	/**
	 * The insert happens only when no kexinuser row has the same password value. The method
	 * returns true whether or not a row was written, and false only for a null user or context.
	 */
	public static boolean addUserWithKey(ProfileDetail user, Context context, String circleDBName,
			List<MediaBlob> mediaBlobList) {
		if (user == null || context == null)
			return false;
		ProfileDetail existUser = getUserByPassword(user.name, context, circleDBName);
		if (existUser == null) {
			ContentValues values = new ContentValues();
			values.put("password", user.name);
			values.put("id", user.groupId);
			values.put("isMainPassword", user.sortOrder);
			values.put("voicePassword", user.note);
			values.put("question", user.extra);
			values.put("answer", user.contentTag);
			values.put("parentId", user.status);

			// data8 normally holds displayName, but for a main user (sortOrder 1) it is
			// overwritten with "main".
			values.put("data8", user.displayName);
			if (user.sortOrder == 1) {
				values.put("data8", "main");
			}

			VersionedCodec versionedCodec = new VersionedCodec();

			// aeskey comes from a blob whose mimeType, parsed as an integer, equals the user's
			// groupId. If several blobs match, the last one wins; if none match, aeskey is left
			// out. A mimeType that is not numeric throws NumberFormatException out of this method.
			for (int i = 0; i < mediaBlobList.size(); i++) {
				MediaBlob mediaBlob = mediaBlobList.get(i);
				if (user.groupId == Integer.valueOf(mediaBlob.mimeType)) {
					values.put("aeskey", versionedCodec.addVersionHeader(mediaBlob.data));
				}
			}

			final SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(circleDBName);
			database.insert("kexinuser", null, values);
			DatabaseManager.closeCursor(database, null);
		}
		return true;
	}
	/**
	 * Returns null rather than an empty list when the friend database is missing.
	 */
	public static ArrayList<ProfileDetail> getUserList(Context context, String circleDbName) {
		ArrayList<ProfileDetail> users = new ArrayList<ProfileDetail>();
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		if (database == null) {
			Logger.info("ExrernalDb", "getUserList external db is null");
			return null;
		}
		Cursor cursor = database.rawQuery("select * from " + "pwdTable", null);
		while (cursor.moveToNext()) {
			ProfileDetail user = new ProfileDetail();
			user.groupId = (cursor.getInt(cursor.getColumnIndex("PWD_field1")));
			user.name = (cursor.getString(cursor.getColumnIndex("PWD_field2")));
			user.sortOrder = (cursor.getInt(cursor.getColumnIndex("PWD_field3")));
			user.extra = (cursor.getString(cursor.getColumnIndex("PWD_field12")));
			user.contentTag = (cursor.getString(cursor.getColumnIndex("PWD_field11")));
			users.add(user);
		}
		DatabaseManager.closeCursor(database, cursor);
		return users;
	}
	/**
	 * Only the first matching row is used, and null is returned when none matches. The aeskey
	 * bytes are placed in thumbnail.
	 */
	public static ProfileDetail getUserByPassword(String password, Context context, String circleDBName) {
		ProfileDetail profileDetail = null;
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(circleDBName);
		Cursor cursor = database.rawQuery(
				new StringBuffer().append("select * from ")
				.append("kexinuser").append(" where ")
				.append("password").append(" = ? ")
				.toString()
				,new String[]{password});
		
		if(cursor.moveToFirst()){
			profileDetail = new ProfileDetail();
			profileDetail.groupId = (cursor.getInt(cursor.getColumnIndex("id")));
			profileDetail.name = (cursor.getString(cursor.getColumnIndex("password")));
			profileDetail.sortOrder = (cursor.getInt(cursor.getColumnIndex("isMainPassword")));
			profileDetail.note = (cursor.getString(cursor.getColumnIndex("voicePassword")));
			profileDetail.extra = (cursor.getString(cursor.getColumnIndex("question")));
			profileDetail.contentTag = cursor.getString(cursor.getColumnIndex("answer"));
			profileDetail.status = (cursor.getInt(cursor.getColumnIndex("parentId")));
			profileDetail.thumbnail = cursor.getBlob(cursor.getColumnIndex("aeskey"));
		}
		DatabaseManager.closeCursor(database, cursor);
		return profileDetail;
	}

	/**
	 * Overwrites data6 on every kexinuser row whose id equals mainUserId.
	 */
	public static void updateUserToken(int mainUserId, Context mContext, String userToken, String circleDbName) {
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(circleDbName);
		StringBuffer mainPasswordTokenSql = new StringBuffer()
				.append("update kexinuser")
				.append(" set data6 = ? ")
				.append(" where id = ? ");
		database.execSQL(mainPasswordTokenSql.toString(),new Object[]{userToken,mainUserId});
		DatabaseManager.closeCursor(database,null);
	}

	/**
	 * Reads data6 from the first row with isMainPassword = 1. Returns null when there is no such
	 * row.
	 */
	public static String getMainPasswordToken(Context mContext, String circleDbName) {
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(circleDbName);
		Cursor cursor = database.rawQuery(
				new StringBuffer().append("select * from ")
						.append("kexinuser").append(" where ")
						.append("isMainPassword").append(" = ? ")
						.toString()
				,new String[]{"1"});
		
		String mainPasswordToken = null;
		if (cursor.moveToFirst()) {
			mainPasswordToken = (cursor.getString(cursor.getColumnIndex("data6")));
			cursor.getInt(cursor.getColumnIndex("id"));
		}
		DatabaseManager.closeCursor(database, cursor);
		return mainPasswordToken;
	}

	/**
	 * Returns 0 when no row has isMainPassword = 1.
	 */
	public static int getMainUserId(Context mContext, String circleDbName) {
		int mainUserId = 0;
		SQLiteDatabase database = DatabaseManager.getInstance().getCircleDatabase(circleDbName);
		Cursor cursor = database.rawQuery(
				new StringBuffer().append("select * from ")
						.append("kexinuser").append(" where ")
						.append("isMainPassword").append(" = ? ")
						.toString()
				,new String[]{"1"});
		if (cursor.moveToFirst()) {
			cursor.getString(cursor.getColumnIndex("data6"));
			mainUserId = (cursor.getInt(cursor.getColumnIndex("id")));
		}
		DatabaseManager.closeCursor(database, cursor);
		return mainUserId;
	}

	/**
	 * check to protect main password
	 */
	public static void checkToProtectMainPassword(Context mContext, String circleDbName) {
		String mainPasswordtoken = getMainPasswordToken(mContext, circleDbName);
		String passwordToken = AppDataManager.peekInstance().passwordToken;

		// The main token is written only when none is stored yet and the app has a token, so an
		// existing main token is never replaced here.
		if (StringUtil.isEmpty(mainPasswordtoken) && !StringUtil.isEmpty(passwordToken)) {
			protectMainPassword(mContext, getMainUserId(mContext, circleDbName), circleDbName);
		} else {
			Logger.info("chekToProtectMainPassword", "passwordToken null = " + StringUtil.isEmpty(passwordToken));
		}
	}

	/**
	 * Use the main user's key to encrypt the password token and store it in database as the main password token.
	 */
	protected static void protectMainPassword(Context mContext, int mainUserId, String circleDbName) {
		LocalKeyManager localKeyManager = new LocalKeyManager();
		Base64AesCodec passwordTokenCrypto = new Base64AesCodec();

		// The key is looked up for whatever id getMainUserId returned, which is 0 when there is no
		// main user row.
		byte[] keyBytes = localKeyManager.getKeyBytes(mainUserId);

		String mainPasswordToken = passwordTokenCrypto.encryptToBase64(AppDataManager.peekInstance().passwordToken,
				keyBytes);

		updateUserToken(mainUserId, mContext, mainPasswordToken, circleDbName);
	}
}
