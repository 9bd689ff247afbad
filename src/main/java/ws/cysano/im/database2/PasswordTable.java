/*
 * Writes and reads rows of the password table. addPassword takes the next id from getMaxPasswordId
 * and maps the icon name to a type id through PasswordIconFactory. It encrypts the title and the
 * formatted create and update times with LocalFileCrypto under the key version given by
 * size.height, and stores that version in field4. getPasswordList reverses this: it reads the key
 * version first, uses it to decrypt the title and times, and parses the times back to epoch
 * milliseconds. formatDate and parseDate share the "yyyy-MM-dd HH:mm:ss" text form that links the
 * two directions.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.model.backup.PasswordIconFactory;
import ws.cysano.im.model.chat.BidirectionalMap;
import ws.cysano.im.model.cloud.media.MediaSize;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.database3.DatabaseSchema;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.util.Logger;

public class PasswordTable {

	/**
	 * Returns one more than the largest field1. A null cursor returns 1, and an exception leaves
	 * the result at -1.
	 */
	private static final int getMaxPasswordId(Context context, String circleDbName)
	{
		int passwordId = -1;
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		String sql = "select max(password_field1)"
				+ " from password";
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor == null) {
				return 1;
			}
			while (cursor.moveToNext()) {
				passwordId = cursor.getInt(0);
				++passwordId;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("ExternalPMPasswordTableOperation", " queryPMPasswordPhotoItemMaxPhotoId == " + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(database, cursor);
		}
		return passwordId;
	}

	/**
	 * size.width is written to password_field2, which getPasswordList reads back as level.
	 * size.height is the key version used for every encrypted column. Returns -1 when there is no
	 * database or when building or inserting the row throws.
	 */
	public static int addPassword(Context context, PasswordItem item, String circleDbName,
										  int isMainUser, String passwordTokenFingerprint, String passwordToken,
										  MediaSize size)
	{
		// The id is taken before the null check and outside the transaction; addPassword writes it
		// into field1 as given.
		int passwordId = getMaxPasswordId(context, circleDbName);
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		if (database == null) return -1;
		database.beginTransaction();
		try {
			ContentValues map = new ContentValues();
			map.put("password_field1", passwordId);
			map.put("password_field2", size.width);
			
			//encrypt password title
			LocalFileCrypto passwordCrypto = new LocalFileCrypto();
			
			//get password type
			BidirectionalMap mIconNameAndIdMap = PasswordIconFactory.buildPasswordIcons(context);
			
			//encrypt password title &　key version
			map.put("password_field3", passwordCrypto.encryptText(item.title, size.height));
			map.put("password_field4", size.height);
			
			//password type
			map.put("password_field8", mIconNameAndIdMap.getIdByName(item.iconName));
			
			map.put("password_field11", isMainUser);
			map.put("password_field13", passwordToken);
			map.put("password_field15",passwordTokenFingerprint);//password token fingerprint
			
			//create & update time
			LocalFileCrypto timeCrypto = new LocalFileCrypto();
			// Times pass through formatDate before encryption, so milliseconds are dropped and the
			// stored text is in the device's default time zone.
			String createTime = timeCrypto.encryptText(formatDate(item.createTime), size.height);
			String updateTime = timeCrypto.encryptText(formatDate(item.updateTime), size.height);
			
			map.put("password_field16", createTime);
			map.put("password_field17", updateTime);
			
			database.insert("password", null, map);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("PasswordTable", " addPassword == " + e.getMessage());
			// -1 tells the caller the add failed. The transaction ends without being marked
			// successful, so the row is rolled back.
			passwordId = -1;
		} finally {
			database.endTransaction();
			DatabaseManager.closeCursor(database,null);
		}
		return passwordId;
	}
	
	public static ArrayList<PasswordItem> getPasswordList(Context context, String circleDbName)
	{
		ArrayList<PasswordItem> passwords = new ArrayList<PasswordItem>();
		SQLiteDatabase database = DatabaseManager.getInstance().getFriendDatabase(circleDbName);
		Cursor cursor = database.rawQuery("select * from " + "password", null);
		while (cursor.moveToNext()) {
			PasswordItem item = new PasswordItem();
			item.passwordId = cursor.getInt(cursor.getColumnIndex("password_field1"));
			// field2, written from size.width by addPassword, is read into category here.
			item.category = cursor.getInt(cursor.getColumnIndex("password_field2"));
			LocalFileCrypto passwordCrypto = new LocalFileCrypto();
			
			item.isMainPassword = cursor.getInt(cursor.getColumnIndex("password_field11"));//is main password
			// The key version is kept in status and has to be read before the three decrypt calls
			// below, which all depend on it.
			item.status = cursor.getInt(cursor.getColumnIndex("password_field4"));//key version
			item.title = passwordCrypto.decryptText(cursor.getString(cursor.getColumnIndex("password_field3")),
					item.status);
			//get create & update time
			String createTimeString = passwordCrypto.decryptText(cursor.getString
					(cursor.getColumnIndex("password_field16")), item.status);
			String updateTimeString = passwordCrypto.decryptText(cursor.getString
					(cursor.getColumnIndex("password_field17")),item.status);
			long createTime = parseDate(createTimeString);
			long updateTime = parseDate(updateTimeString);
			// A time that cannot be parsed by either pattern is replaced with the current time at
			// loading.
			if (createTime == -1) {
				createTime = System.currentTimeMillis();
			}
			if (updateTime == -1) {
				updateTime = System.currentTimeMillis();
			}
			item.createTime = createTime;
			item.updateTime = updateTime;
			int passwordTypeId = cursor.getInt(cursor.getColumnIndex("password_field8"));
			// The icon map is rebuilt for every row to turn the stored type id back into an icon
			// name.
			BidirectionalMap mIconNameAndIdMap = PasswordIconFactory.buildPasswordIcons(context);
			item.iconName = (mIconNameAndIdMap.getNameById(passwordTypeId));
			passwords.add(item);
		}
		DatabaseManager.closeCursor(database, cursor);
		return passwords;
	}
	
	/**
	 * Uses the device's default time zone. Returns null only if formatting throws.
	 */
	public static String formatDate(long timeStamp) {
		String formatDate = null;
		try {
			Date date = new Date(timeStamp);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
			formatDate = sdf.format(date);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return formatDate;
	}
	
	/**
	 * Tries the full pattern with seconds first, then a pattern with hours and minutes only, so
	 * text that has no seconds still parses. Returns -1 when both patterns fail.
	 */
	public static long parseDate(String strDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
		
		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (ParseException e) {
			try {
				date = simpleDateFormat.parse(strDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		
		if (date != null) {
			long timeStamp = date.getTime();
			return timeStamp;
		}
		return -1;
	}
}
