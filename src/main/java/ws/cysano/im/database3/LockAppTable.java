/*
 * Keeps per-user lock settings for installed apps in the appLock table, keyed by packageName and
 * authorityId. Every method opens the database through openWritableDatabase with the
 * AppDataManager context and passes it to DatabaseSchema.closeCursor when done. saveLockAppData
 * updates or inserts one app's row, getLockAppData reads the row for the current user,
 * getLockedApps lists rows whose isLockOn is 1 across all authority ids, and unlockAllApps clears
 * that flag everywhere. The two write methods run inside a transaction, so an exception before
 * setTransactionSuccessful rolls the change back.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

public class LockAppTable {
	/** 打印LOG专用的TAG */
	private static String logTag = "LockAppTableOperation";

	/**
	 * Calls DatabaseSchema.getInstance so that DatabaseSchema.helper can be used on the next line;
	 * the returned instance is ignored.
	 */
	private static final SQLiteDatabase openWritableDatabase(Context context) {
		DatabaseSchema.getInstance(context);
		return DatabaseSchema.helper.getWritableDatabase();
	}

	/**
	 * 保存AppData数据
	 * 
	 * @param data
	 *            需要更改的数据
	 */
	public static boolean saveLockAppData(LockAppData data) {
		if (data == null) {
			return false;
		}

		int userId = AppDataManager.peekInstance().getCurrentUserId();

		ContentValues values = new ContentValues();
		values.put("packageName", data.getPackageName());
		values.put("appName", data.getAppName());
		values.put("imgPath", data.getImgPath());
		values.put("resId", data.getResId());
		values.put("imageType", data.getImageType());
		values.put("isLockOn", data.getIsLockOn());
		values.put("authorityId",
				data.getAuthorityId());
		values.put("showPwdInput",
				data.getShowPwdInput());

		// The update and the possible insert share one transaction, so an exception thrown before
		// setTransactionSuccessful undoes both.
		final SQLiteDatabase db = LockAppTable.openWritableDatabase(AppDataManager.peekInstance()
				.getContext());
		long count = 0;
		try {
			db.beginTransaction();
			// 在表中（appLock）根据packageName和authorityId更改相应的内容
			count = db.update("appLock", values,
					"packageName = ? and authorityId = ? ",
					new String[] { data.getPackageName(), data.getAuthorityId() + "" });

			// No row matched this packageName and the data's authorityId, so the row is inserted
			// instead, with authorityId replaced by the current user id. count then becomes the
			// new row id, or -1 if the insert fails; for example an update of 0 rows followed by
			// an insert returning 7 gives count 7 and a true result.
			if (count <= 0) {
				Logger.log(
						logTag,
						"update applock data , packageName: " + data.getPackageName() + ", userId:"
								+ data.getAuthorityId() + ",  count " + count + " , so need insert");
				values.put("authorityId", userId);
				count += db.insert("appLock", null, values);
			} else {
				Logger.log(
						logTag,
						"update applock data , packageName: " + data.getPackageName() + ", userId:"
								+ data.getAuthorityId() + ",  count " + count + " ,  update ok");
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}

		// True after an update that matched rows or an insert that returned a positive row id; an
		// exception thrown before count is assigned leaves it at 0 and gives false.
		return (count > 0) ? true : false;
	}

	/**
	 * 根据包名获取锁定应用数据类
	 * 
	 * @param packageName
	 *            应用程序的包名
	 * @return 锁定应用数据类 如果找不到则返回null
	 */
	public static LockAppData getLockAppData(String packageName) {
		LockAppData lockAppData = null;
		final SQLiteDatabase db = LockAppTable.openWritableDatabase(AppDataManager.peekInstance()
				.getContext());
		Cursor cursor = null;
		int userId = AppDataManager.peekInstance().getCurrentUserId();
		try {
			// Matches only rows stored under the current user id, so a package saved under another
			// authority is not found.
			cursor = db.query("appLock", null,
					"packageName = ? and authorityId = ? ",
					new String[] { packageName, userId + "" }, null, null, null);
			// 如果未获取到数据,返回null
			if (cursor == null || !cursor.moveToNext()) {
				return null;
			}
			// Only the first matching row is read; any further rows for the same packageName and
			// user are ignored.
			int indexId = cursor.getColumnIndex("id");
			int indexPackageName = cursor.getColumnIndex("packageName");
			int indexAppName = cursor.getColumnIndex("appName");
			int indexImgPath = cursor.getColumnIndex("imgPath");
			int indexResId = cursor.getColumnIndex("resId");
			int indexImageType = cursor.getColumnIndex("imageType");
			int indexIsLockOn = cursor.getColumnIndex("isLockOn");
			int indexShowPwdInput = cursor
					.getColumnIndex("showPwdInput");
			int indexAuthorityId = cursor
					.getColumnIndex("authorityId");

			lockAppData = new LockAppData();
			lockAppData.setId(cursor.getInt(indexId));
			lockAppData.setPackageName(cursor.getString(indexPackageName));
			String appName = cursor.getString(indexAppName);
			// Whatever StringUtil.isEmpty treats as empty is replaced by an empty string before it
			// is set.
			lockAppData.setAppName(StringUtil.isEmpty(appName) ? "" : appName);
			lockAppData.setImgPath(cursor.getString(indexImgPath));
			lockAppData.setResId(cursor.getInt(indexResId));
			lockAppData.setImageType(cursor.getInt(indexImageType));
			lockAppData.setIsLockOn(cursor.getInt(indexIsLockOn));
			lockAppData.setShowPwdInput(cursor.getInt(indexShowPwdInput));
			lockAppData.setAuthorityId(cursor.getInt(indexAuthorityId));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}

		// Null when no row matched, or when an exception was thrown before the object was built.
		return lockAppData;
	}

	/**
	 * 查询出所有处于启用动态锁的应用
	 */
	public static ArrayList<LockAppData> getLockedApps() {
		ArrayList<LockAppData> appDatas = null;
		Cursor cursor = null;
		final SQLiteDatabase db = LockAppTable.openWritableDatabase(AppDataManager.peekInstance()
				.getContext());

		try {
			// There is no authorityId condition, so locked apps of every user are returned.
			cursor = db.query("appLock", null,
					"isLockOn = ? ", new String[] { "1" }, null,
					null, null);

			// 如果未获取到数据,返回null
			if (cursor != null) {
				// A non-null cursor always yields a list, empty when nothing is locked; null comes
				// back when the cursor is null or the query throws, and an exception inside the
				// loop returns the rows read so far.
				appDatas = new ArrayList<LockAppData>();
				int indexId = cursor.getColumnIndex("id");
				int indexPackageName = cursor
						.getColumnIndex("packageName");
				int indexAppName = cursor.getColumnIndex("appName");
				int indexImgPath = cursor.getColumnIndex("imgPath");
				int indexResId = cursor.getColumnIndex("resId");
				int indexImageType = cursor.getColumnIndex("imageType");
				int indexIsLockOn = cursor.getColumnIndex("isLockOn");
				int indexShowPwdInput = cursor
						.getColumnIndex("showPwdInput");
				int indexAuthorityId = cursor
						.getColumnIndex("authorityId");

				LockAppData tempAppData = null;
				while (cursor.moveToNext()) {
					tempAppData = new LockAppData();
					tempAppData.setId(cursor.getInt(indexId));
					tempAppData.setPackageName(cursor.getString(indexPackageName));
					String appName = cursor.getString(indexAppName);
					tempAppData.setAppName(StringUtil.isEmpty(appName) ? "" : appName);
					tempAppData.setImgPath(cursor.getString(indexImgPath));
					tempAppData.setResId(cursor.getInt(indexResId));
					tempAppData.setImageType(cursor.getInt(indexImageType));
					tempAppData.setIsLockOn(cursor.getInt(indexIsLockOn));
					tempAppData.setShowPwdInput(cursor.getInt(indexShowPwdInput));
					tempAppData.setAuthorityId(cursor.getInt(indexAuthorityId));

					appDatas.add(tempAppData);
				}
			} else {
				appDatas = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}

		return appDatas;
	}

	/**
	 * 一键解锁
	 * 
	 * @return 处理是否成功
	 */
	public static boolean unlockAllApps() {
		final SQLiteDatabase db = LockAppTable.openWritableDatabase(AppDataManager.peekInstance()
				.getContext());
		ContentValues values = new ContentValues();
		values.put("isLockOn", 0);

		try {
			db.beginTransaction();
			// 在表中（appLock）把所有已锁定的应用改为未锁定
			long count = db.update("appLock", values,
					"isLockOn = ? ", new String[] { 1 + "" });

			// count is the number of rows changed, 0 when nothing was locked.
			Logger.log(logTag, "off all locked app :" + ((count > 0) ? true : false));

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}

		return true;
	}
}
