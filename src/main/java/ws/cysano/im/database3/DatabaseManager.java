/*
 * Defines the app's SQLite schema and its versioned migrations on top of SQLiteOpenHelper. One
 * shared DatabaseHelper, reached through the synchronized getInstance methods, owns the
 * connection. On a new file, onCreate builds the base tables and then replays upgrade steps 5
 * through 18. On an existing file, onUpgrade runs each step whose version is above the stored one
 * and at or below the target. Each create method builds a CREATE TABLE statement in a buffer, and
 * most finish it with dataColumns, which adds eight spare text columns and the closing
 * parenthesis. Step 15 also moves lock settings out of the setting table and into appLock rows by
 * parsing a JSON value.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.chat.broadcast.AlarmReceiver;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

/**
 * Holds no per-instance state of its own: the schema builders, upgrade steps and helper accessors
 * are all static, so onCreate and onUpgrade can both call the same table definitions.
 */
public abstract class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * Created lazily by getInstance and then returned to every caller, so all code shares one
	 * helper and one cached writable connection. The field is public, so code can read or replace
	 * it without going through the synchronized accessors.
	 */
	public static DatabaseHelper helper = null;

	/**
	 * Only DatabaseHelper is ever created, through DatabaseSchema. Callers hold the helper under
	 * the type DatabaseSchema and reach the statics here through that name.
	 */
	protected DatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// SQLiteOpenHelper only records these arguments here. The file is opened or created later,
		// on the first getWritableDatabase or getReadableDatabase call, and that is when onCreate
		// or onUpgrade runs.
		super(context, name, factory, version);
	}

	/**
	 * Names of the eight spare text columns that dataColumns adds to most tables. The order
	 * matters, because dataColumns treats the last entry as the one that closes the column list.
	 */
	public static final String[] dataColumnNames = { "data1", "data2",
			"data3", "data4", "data5", "data6", "data7", "data8" };

	public static class DatabaseHelper extends DatabaseSchema {
		/**
		 * Handle shared by every getWritableDatabase caller. It is null until the first open and
		 * again after closeDatabase, which lets the next call reopen the file.
		 */
		private SQLiteDatabase database = null;
		private Context context;

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {

			if (database == null) {
				database = super.getWritableDatabase();
			}
			return database;
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			database = super.getReadableDatabase();
			return database;
		}

		DatabaseHelper(Context context) {
			// The file name must match the one deleteDatabaseFile removes. Version 18 must match
			// the last upgradeToVersion step, because SQLiteOpenHelper compares it with the
			// version stored in the file to choose between onCreate and onUpgrade. Example: a file
			// stored at version 16 opened here calls onUpgrade(db, 16, 18).
			super(context, "kexin.db", null, 18);
			this.context = context;
		}
		/**
		 * Closes the handle only if it is set and still open; the logged stack trace records which
		 * caller closed it. Clearing the field afterwards makes the next getWritableDatabase
		 * reopen the file rather than return a closed handle.
		 */
		public void closeDatabase() {
			if (database != null && database.isOpen()) {
				Logger.log("DatabaseManager", "CloseDatabase");
				FileLogger.logStackTrace();
				database.close();
				database = null;
			}
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.log("DatabaseManager", "onCreate");
			// The base tables already contain what steps 2 to 4 would add: chatgroupmember,
			// lockscreen, chatpersonalset and the four friend alert columns. Those steps are left
			// out because step 4's ALTER TABLE statements would fail on duplicate columns. As a
			// result, lockscreen starts empty, without the three rows step 3 inserts.
			createFriendTable(db);
			createCircleTable(db);
			createCircleMemberTable(db);
			createGroupTable(db);
			createHiddenContactsTable(db);
			createHiddenContactsDetailTable(db);
			createChatGroupTable(db);
			createChatGroupMessageTable(db);
			createChatNormalSmsTable(db);
			createChatGroupMemberTable(db);
			createChatPersonalSetTable(db);
			createAlbumTable(db);
			createAlbumDataTable(db);
			createLockScreenTable(db);
			createKexinUserTable(db);
			createFailedLoginLogsTable(db);
			createSuccessLoginLogsTable(db);
			createCallLogTable(db);
			createSmsMessageTable(db);
			createInviteFriendTable(db);
			createMatchedFriendTable(db);
			createFriendControlMsgTable(db);
			createPhotoTable(db);
			createFriendDetailTable(db);
			createRsaKeychainTable(db);
			createAesKeyChainTable(db);
			createLocalAesKeyTable(db);
			createMyProfileTable(db);
			createTransferTaskTable(db);
			createReSendMsgCacheTable(db);
			createGroupMemberTable(db);
			
			// Steps 5 to 18 must run in ascending order. Step 13 creates setting and drops the
			// record table made by step 11, and steps 17 and 18 alter albumdata, friend,
			// chatgroupmessage and circle, which must exist by then. The lock-settings migration
			// tied to step 15 is not called here, since a new setting table has no rows to move.
			upgradeToVersion5(db);
			upgradeToVersion6(db);
			upgradeToVersion7(db);
			upgradeToVersion8(db);
			upgradeToVersion9(db);
			upgradeToVersion10(db);
			upgradeToVersion11(db);
			upgradeToVersion12(db);
			upgradeToVersion13(db);
			upgradeToVersion14(db);
			upgradeToVersion15(db);
			upgradeToVersion16(db);
			upgradeToVersion17(db);
			upgradeToVersion18(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.log("DatabaseManager", "onUpgrade");
			if (newVersion >= 2 && oldVersion < 2) {
				upgradeToVersion2(db);
			}
			if (newVersion >= 3 && oldVersion < 3) {
				upgradeToVersion3(db);
			}
			if (newVersion >= 4 && oldVersion < 4) {
				upgradeToVersion4(db);
			}
			if (newVersion >= 5 && oldVersion < 5) {
				upgradeToVersion5(db);
			}
			if (newVersion >= 6 && oldVersion < 6) {
				upgradeToVersion6(db);
			}
			if (newVersion >= 7 && oldVersion < 7) {
				upgradeToVersion7(db);
			}
			if (newVersion >= 8 && oldVersion < 8) {
				upgradeToVersion8(db);
			}
			if (newVersion >= 9 && oldVersion < 9) {
				upgradeToVersion9(db);
			}
			if (newVersion >= 10 && oldVersion < 10) {
				upgradeToVersion10(db);
			}
			if (newVersion >= 11 && oldVersion < 11) {
				upgradeToVersion11(db);
			}
			if (newVersion >= 12 && oldVersion < 12) {
				upgradeToVersion12(db);
			}
			if (newVersion >= 13 && oldVersion < 13) {
				upgradeToVersion13(db);
			}
			if (newVersion >= 14 && oldVersion < 14) {
				upgradeToVersion14(db);
			}
			if (newVersion >= 15 && oldVersion < 15) {
				upgradeToVersion15(db);
				// Must come after upgradeToVersion15, which creates the appLock table this
				// migration inserts into. It reads the setting table, which step 13 created on an
				// earlier open or earlier in this same upgrade.
				migrateLockSettingsToAppLock(db);
			}
			if (newVersion >= 16 && oldVersion < 16) {
				upgradeToVersion16(db);
			}
			if (newVersion >= 17 && oldVersion < 17) {
				upgradeToVersion17(db);
			}
			if (newVersion >= 18 && oldVersion < 18) {
				upgradeToVersion18(db);
			}

		}
	}

	/**
	 * Builds the shared helper on first use from the context of AppDataManager's instance, so
	 * AppDataManager.peekInstance() must already return an object whose context can be read.
	 * Synchronizing on the class ensures concurrent first calls create only one helper.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (helper == null) {
			helper = new DatabaseHelper(AppDataManager.peekInstance().getContext());
		}
		return helper;
	}

	/**
	 * Once the helper exists, the argument is ignored and the existing helper is returned. A null
	 * context falls back to the context held by AppDataManager.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (helper == null) {
			if(null == context){
				helper = new DatabaseHelper(AppDataManager.peekInstance().getContext());
			}
			else{
			// Storing the application context means the long-lived helper does not hold on to the
			// activity or service that made the first call.
			helper = new DatabaseHelper(context.getApplicationContext());
			}
		}
		return helper;
	}
	
	/**
	 * Accepts a null cursor, so finally blocks can call it even when the query threw before a
	 * cursor was assigned.
	 */
	public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}
	
	public static void closeDatabase(Context context) {
		// Goes through getInstance(context), so it creates a helper if none exists and then closes
		// it. Only the connection is closed; the helper object stays in the static field, and the
		// next getWritableDatabase reopens the file.
		DatabaseManager.getInstance(context).closeDatabase();
		AlarmReceiver.cancelGlobalAlarm();//close Database of phone and the Alarm Manager
	}
	
	public static boolean deleteDatabaseFile(Context context){
		// Deletes the file under the same name the helper opens and returns
		// Context.deleteDatabase's success flag. It does not touch the helper's cached connection
		// or the static helper field.
		return context.deleteDatabase("kexin.db");
	}

	// ///////////////////////////////////////////////////
	// Basic database setting
	// ///////////////////////////////////////////////////
	public static class BasicDataColumns {
		/**
		 * Aliases for data1 and data2, read from dataColumnNames so they follow any change to that
		 * array.
		 */
		static final String column1 = dataColumnNames[0];
		static final String column2 = dataColumnNames[1];
	}

	// Appends the data1..data8 text columns and closes the column list
	private static void dataColumns(StringBuffer sqlBuffer) {
		// Writes every name except the last followed by " text," and the last followed by " text)
		// ". With the current array this gives "data1 text,data2 text,...,data7 text,data8 text)
		// ". A caller must therefore end its own column list with a trailing comma and add nothing
		// after this call.
		for (int i = 0; i < dataColumnNames.length - 1; i++) {
			sqlBuffer.append(dataColumnNames[i]).append(" text,");
		}
		sqlBuffer.append(dataColumnNames[dataColumnNames.length - 1]).append(
				" text) ");
	}

	// ///////////////////////////////////////////////////
	// Tables
	// ///////////////////////////////////////////////////
	public static final class ExtendedDataColumns {
		/**
		 * Aliases for data1 through data6; data7 and data8 have no alias in this class.
		 */
		public static final String column1 = dataColumnNames[0];
		public static final String column2 = dataColumnNames[1];
		public static final String column3 = dataColumnNames[2];
		public static final String column4 = dataColumnNames[3];
		public static final String column5 = dataColumnNames[4];
		public static final String column6 = dataColumnNames[5];
	}

	/**
	 * Uses plain CREATE TABLE, so execSQL throws if the file already has this table. The same
	 * holds for every create method in this class except createAppLockTable.
	 */
	public static void createFriendTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("friend").append(" (");
		// AUTOINCREMENT makes SQLite never reuse an id, even after the row with the largest id is
		// deleted.
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("kId").append(" integer,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("nickname").append(" text,");
		sqlBuffer.append("reserveName").append(" text,");
		sqlBuffer.append("mobile").append(" text,");
		sqlBuffer.append("photo_id").append(" integer,");
		sqlBuffer.append("contactId").append(" integer,");
		sqlBuffer.append("sort_key").append(" text,");
		sqlBuffer.append("profileVersionCode").append(" integer,");
		sqlBuffer.append("confirm").append(" integer,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("ostype").append(" integer,");

		// When an insert leaves out one of these four alert columns, it gets the text 'default'.
		// Older files gain the same four columns through upgradeToVersion4. Steps 14 and 17 later
		// add data9 to data16 and field5 to field8 to this table.
		sqlBuffer.append("msgalerts").append(" text default 'default',");
		sqlBuffer.append("missedcall").append(" text default 'default',");
		sqlBuffer.append("incomecall").append(" text default 'default',");
		sqlBuffer.append("incomering").append(" text default 'default',");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createCircleTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		// Step 18 later adds data9 to data16 to this table: four integers that default to 0 and
		// four texts with no default.
		sqlBuffer.append("create table ").append("circle").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("circleId").append(" integer,");
		sqlBuffer.append("isHidden").append(" integer,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("circle_name").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createCircleMemberTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("circlemember").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("cId").append(" integer,");
		sqlBuffer.append("kId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createGroupTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		// The table is named kgroup. In this unquoted statement, a bare "group" would be read as
		// the SQL keyword GROUP and the statement would not parse.
		sqlBuffer.append("create table ").append("kgroup").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("group_name").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");

		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createHiddenContactsTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("hiddencontacts")
				.append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("firstName").append(" text,");
		sqlBuffer.append("middleName").append(" text,");
		sqlBuffer.append("lastName").append(" text,");
		sqlBuffer.append("photoId").append(" integer,");
		sqlBuffer.append("sort_key").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createHiddenContactsDetailTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("hiddencontactsdetail").append(
				" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("hcId").append(" integer,");
		sqlBuffer.append("type").append(" integer,");
		sqlBuffer.append("subType").append(" integer,");
		sqlBuffer.append("value").append(" text,");
		sqlBuffer.append("md5Value").append(" text,");
		// A blob column keeps byte arrays exactly as written, whereas md5Value and value are
		// stored as text.
		sqlBuffer.append("photo").append(" blob,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createChatGroupTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("chatgroup").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("serverId").append(" integer,");
		sqlBuffer.append("groupType").append(" integer,");
		sqlBuffer.append("authorityId").append(" integer,");

		// groupId and groupOwnerId are text here, while serverId, groupType and the lock fields
		// are integers, so readers must use the matching Cursor getter for each column.
		sqlBuffer.append("groupId").append(" text,");
		sqlBuffer.append("groupOwnerId").append(" text,");
		sqlBuffer.append("lastLockLevel").append(" integer,");
		sqlBuffer.append("lastLockTime").append(" integer,");
		sqlBuffer.append("groupName").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createChatGroupMessageTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("chatgroupmessage").append(
				" (");
		// This table is keyed by _id, while chatgroup uses id, so queries and joins must use each
		// table's own key name. Step 17 later adds block_modify, block and modify_flag.
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("chatGroupId").append(" integer,");

		sqlBuffer.append("jucoreMsgId").append(" integer,");
		sqlBuffer.append("message").append(" text,");
		sqlBuffer.append("messgeType").append(" integer,");
		sqlBuffer.append("messageHigh").append(" integer,");
		sqlBuffer.append("kexinId").append(" text,");
		sqlBuffer.append("isSelf").append(" integer,");
		sqlBuffer.append("chatterName").append(" text,");
		// time, lockTime and lockBeginTime have TEXT affinity. A number inserted here is stored as
		// its decimal text, so ORDER BY compares strings: for example '900' sorts after '1000'.
		sqlBuffer.append("time").append(" text,");
		sqlBuffer.append("isReadedFlag").append(" integer,");
		sqlBuffer.append("subMessage").append(" text,");
		sqlBuffer.append("faceIndex").append(" text,");
		sqlBuffer.append("albumlevel").append(" integer,");

		sqlBuffer.append("lockTime").append(" text,");
		sqlBuffer.append("lockBeginTime").append(" text,");
		sqlBuffer.append("isDeleteFromRemote").append(" integer,");
		sqlBuffer.append("readedCount").append(" integer,");
		sqlBuffer.append("deleteCount").append(" integer,");
		sqlBuffer.append("fileProgress").append(" integer,");
		sqlBuffer.append("fileObjectId").append(" integer,");
		sqlBuffer.append("deliverConfirm").append(" integer,");

		sqlBuffer.append("receiverReceivedFlag").append(" integer,");
		sqlBuffer.append("senderReceivedTime").append(" text,");
		sqlBuffer.append("senderReceivedReceiverReadTime").append(" text,");
		sqlBuffer.append("aeskeyDecryptFailed").append(" integer,");
		sqlBuffer.append("lockLevel").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createChatNormalSmsTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("chatnormalsms").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("address").append(" text,");
		sqlBuffer.append("body").append(" text,");
		sqlBuffer.append("date").append(" text,");
		sqlBuffer.append("read").append(" integer,");
		sqlBuffer.append("status").append(" integer,");
		sqlBuffer.append("type").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createChatGroupMemberTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		// Same columns as the IF NOT EXISTS version in upgradeToVersion2, so new files and
		// upgraded files end up with the same chatgroupmember layout.
		sqlBuffer.append("create table ").append("chatgroupmember").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("chatGroupId").append(" integer,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("kexinId").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createChatPersonalSetTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		// On older files, step 4 seeds one row here per kexinuser row; on new files the table
		// starts empty.
		sqlBuffer.append("create table ").append("chatpersonalset").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("bgimageid").append(" integer,");
		sqlBuffer.append("bgimagePath").append(" text,");
		sqlBuffer.append("fontsize").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createAlbumTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		// album and albumdata do not call dataColumns. They close the column list themselves after
		// field4, so they have field1 to field4 instead of data1 to data8.
		sqlBuffer.append("create table ").append("album").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("orderId").append(" integer,");
		sqlBuffer.append("albumName").append(" text,");
		sqlBuffer.append("albumType").append(" integer,");
		sqlBuffer.append("albumSubType").append(" integer,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("defaultFlag").append(" integer,");
		sqlBuffer.append("field1").append(" integer,");
		sqlBuffer.append("field2").append(" integer,");
		sqlBuffer.append("field3").append(" text,");
		// The closing parenthesis is written here because dataColumns, which would normally add
		// it, is not called.
		sqlBuffer.append("field4").append(" text)");
		db.execSQL(sqlBuffer.toString());
	}

	public static void createAlbumDataTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("albumdata").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("aId").append(" integer,");
		sqlBuffer.append("imageUrl").append(" text,");
		sqlBuffer.append("receiveTime").append(" text,");
		sqlBuffer.append("sendOtherFlag").append(" integer,");
		sqlBuffer.append("albumType").append(" integer,");
		sqlBuffer.append("deleteTimeFlag").append(" integer,");
		sqlBuffer.append("msgId").append(" integer,");
		sqlBuffer.append("videoFlag").append(" integer,");
		sqlBuffer.append("videoTime").append(" text,");
		sqlBuffer.append("videoUrl").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("field1").append(" integer,");
		sqlBuffer.append("field2").append(" integer,");
		sqlBuffer.append("field3").append(" text,");
		sqlBuffer.append("field4").append(" text)");
		// Step 17 later adds backupState to this table, with a default of 0.
		db.execSQL(sqlBuffer.toString());
	}

	public static void createLockScreenTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("lockscreen").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("imageType").append(" integer,");
		sqlBuffer.append("resId").append(" integer,");
		sqlBuffer.append("imageName").append(" text,");
		sqlBuffer.append("imagePath").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createKexinUserTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		// Step 4 copies each row's id into chatpersonalset.authorityId when it seeds per-user
		// settings.
		sqlBuffer.append("create table ").append("kexinuser").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("parentId").append(" integer,");
		sqlBuffer.append("password").append(" text,");
		sqlBuffer.append("isMainPassword").append(" integer,");
		sqlBuffer.append("voicePassword").append(" text,");
		sqlBuffer.append("question").append(" text,");
		// aeskey is a blob column, while password, voicePassword and answer are text.
		sqlBuffer.append("aeskey").append(" blob,");
		sqlBuffer.append("answer").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createFailedLoginLogsTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("failedloginlogs").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("failedPassword").append(" text,");
		sqlBuffer.append("userFaceImage").append(" text,");
		sqlBuffer.append("loginTime").append(" text,");
		sqlBuffer.append("location").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createSuccessLoginLogsTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("successloginlogs").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("location").append(" text,");
		sqlBuffer.append("loginTime").append(" text,");
		sqlBuffer.append("messageSendNum").append(" integer,");
		sqlBuffer.append("phoneCallTime").append(" integer,");
		sqlBuffer.append("photoSendNum").append(" integer,");
		sqlBuffer.append("photoReceiveNum").append(" integer,");
		sqlBuffer.append("dataSend").append(" text,");
		sqlBuffer.append("dataReceive").append(" text,");
		sqlBuffer.append("isMainPassword").append(" integer,");
		sqlBuffer.append("userFaceImage").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createCallLogTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("calllog").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("contactId").append(" integer,");
		sqlBuffer.append("callDate").append(" text,");
		sqlBuffer.append("callTime").append(" text,");
		sqlBuffer.append("callType").append(" integer,");
		sqlBuffer.append("isMissedCall").append(" integer,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("kId").append(" integer,");
		sqlBuffer.append("hasRead").append(" integer,");
		sqlBuffer.append("isVoipCall").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createSmsMessageTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("smsmessage").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("contactId").append(" integer,");
		sqlBuffer.append("senderNumber").append(" text,");
		sqlBuffer.append("sendTime").append(" text,");
		sqlBuffer.append("content").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createInviteFriendTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("invitefriend").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("kexinId").append(" integer,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("nickName").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("osType").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createMatchedFriendTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("matchedfriend").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("kexinId").append(" integer,");
		sqlBuffer.append("foundUserId").append(" text,");
		sqlBuffer.append("localId").append(" integer,");
		sqlBuffer.append("matchedPhoneNumber").append(" text,");
		sqlBuffer.append("isHidden").append(" integer,");
		sqlBuffer.append("matchedEmail").append(" text,");
		sqlBuffer.append("contactName").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createFriendControlMsgTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		// SQLite treats table names as case-insensitive, so queries can refer to FriendControlMsg
		// in any letter case.
		sqlBuffer.append("create table ").append("FriendControlMsg").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("msgType").append(" integer,");
		sqlBuffer.append("msgSubType").append(" integer,");
		sqlBuffer.append("mateData").append(" blob,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("isReceive").append(" integer,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createPhotoTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("photo").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("type").append(" integer,");
		sqlBuffer.append("targetId").append(" integer,");
		sqlBuffer.append("data").append(" blob,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createFriendDetailTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("friendDetail").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("kId").append(" integer,");
		sqlBuffer.append("countryId").append(" integer,");
		sqlBuffer.append("city").append(" text,");
		sqlBuffer.append("state").append(" text,");
		sqlBuffer.append("gender").append(" integer,");
		sqlBuffer.append("email").append(" text,");
		sqlBuffer.append("birthday").append(" text,");
		sqlBuffer.append("company").append(" text,");
		sqlBuffer.append("aboutMe").append(" text,");
		sqlBuffer.append("countryName").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createRsaKeychainTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("rsaKeychain").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		// The key material is kept as a blob, so the bytes come back unchanged through
		// Cursor.getBlob.
		sqlBuffer.append("keyBytes").append(" blob,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createAesKeyChainTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("aesKeyChain").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("chatId").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("keyBytes").append(" blob,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createLocalAesKeyTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("localAesKey").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("ownerId").append(" text,");
		sqlBuffer.append("secondOwnerId").append(" text,");
		sqlBuffer.append("keyBytes").append(" blob,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createMyProfileTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("myProfile").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		// userId and kexinId are integers here, while in friend and invitefriend userId is text,
		// so values copied between these tables change storage class.
		sqlBuffer.append("userId").append(" integer,");
		sqlBuffer.append("kexinId").append(" integer,");
		sqlBuffer.append("headPath").append(" text,");
		sqlBuffer.append("fullName").append(" text,");
		sqlBuffer.append("gender").append(" integer,");
		sqlBuffer.append("birthday").append(" text,");
		sqlBuffer.append("mobile").append(" text,");
		sqlBuffer.append("email").append(" text,");
		
		sqlBuffer.append("countryId").append(" integer,");
		sqlBuffer.append("city").append(" text,");
		sqlBuffer.append("state").append(" text,");
		sqlBuffer.append("company").append(" text,");
		
		sqlBuffer.append("versionCode").append(" integer,");
		sqlBuffer.append("friendVersionCode").append(" integer,");
		
		sqlBuffer.append("aboutme").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createTransferTaskTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("transferTask").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("type").append(" text,");
		sqlBuffer.append("msgId").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("taskBytes").append(" blob,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createReSendMsgCacheTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("ReSendMsgCache").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("timeStamp").append(" text,");
		sqlBuffer.append("msgId").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("msgBytes").append(" blob,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	public static void createGroupMemberTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("groupmember").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("gId").append(" integer,");
		sqlBuffer.append("hvId").append(" integer,");
		sqlBuffer.append("fromTable").append(" integer,");
		sqlBuffer.append("authorityId").append(" integer,");
		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	/**
	 * Created by step 16 with plain CREATE TABLE. It logs the full statement only after execSQL
	 * succeeds.
	 */
	public static void createRssTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("rss").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("name").append(" text,");
		sqlBuffer.append("url").append(" text,");
		sqlBuffer.append("systemProvide").append(" text,");
		sqlBuffer.append("used").append(" text,");
		sqlBuffer.append("countryCode").append(" text,");
		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
		Logger.log("createRssSourceTable", "createRssSourceTable:"+sqlBuffer.toString());
	}
	
	/**
	 * Created by step 5. Nearly every id column here is an integer, while the name and address
	 * fields are text.
	 */
	public static void createGroupRecommendTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("grouprecommend").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("groupid").append(" integer,");
		sqlBuffer.append("groupownerId").append(" integer,");
		sqlBuffer.append("recommenderId").append(" integer,");
		sqlBuffer.append("recommenderpublicId").append(" integer,");
		sqlBuffer.append("recommendedid").append(" integer,");
		sqlBuffer.append("recommendedpublicid").append(" integer,");
		sqlBuffer.append("recommendTime").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("status").append(" integer,");
		sqlBuffer.append("gender").append(" integer,");
		sqlBuffer.append("headPhoto").append(" text,");
		sqlBuffer.append("name").append(" text,");
		sqlBuffer.append("address_city").append(" text,");
		sqlBuffer.append("address_state").append(" text,");
		sqlBuffer.append("address_country").append(" text,");
		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Created by step 6. The column is spelled authorityID here, but SQLite column names are
	 * case-insensitive, so queries written with authorityId still match it.
	 */
	public static void createNoteTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("note").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("timeStamp").append(" text,");
		sqlBuffer.append("title").append(" text,");
		sqlBuffer.append("content").append(" text,");
		sqlBuffer.append("path").append(" text,");
		sqlBuffer.append("authorityID").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Created by step 6. kexinId is text here, although invitefriend declares kexinId as integer.
	 */
	public static void createAutoAddFriendTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("autoaddfriend").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("kexinId").append(" text,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("inviteId").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("circleId").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Created by step 7. It has three generic text columns, other1 to other3, in addition to the
	 * eight data columns.
	 */
	public static void createSaveRequestTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("saverequest").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("entityId").append(" integer,");
		sqlBuffer.append("type").append(" integer,");
		sqlBuffer.append("status").append(" integer,");
		
		sqlBuffer.append("other1").append(" text,");
		sqlBuffer.append("other2").append(" text,");
		sqlBuffer.append("other3").append(" text,");
		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	//Secretary Doc Table	
	public static void createPrivateDocTransferLogTable(SQLiteDatabase db) {
		// Created by step 8. authorityID has TEXT affinity here, so a number inserted into it is
		// stored in text form.
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("privatedoctransferlog").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("name").append(" text,");
		sqlBuffer.append("authorityID").append(" text,");
		// When an insert leaves out optTime, SQLite fills it with the current UTC time as text in
		// the form YYYY-MM-DD HH:MM:SS.
		sqlBuffer.append("optTime").append(" datetime default current_timestamp,");
		sqlBuffer.append("operataion").append(" integer,");
		sqlBuffer.append("totalSize").append(" integer,"); 
		sqlBuffer.append("handleSize").append(" integer,");
		sqlBuffer.append("state").append(" integer,");		
		sqlBuffer.append("inputpath").append(" text,");
		sqlBuffer.append("outputpath").append(" text,");
		sqlBuffer.append("revision").append(" text,");		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createPrivateDocTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("privatedoc").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("msgId").append(" integer,");
		sqlBuffer.append("state").append(" integer,");
		sqlBuffer.append("grade").append(" integer,");		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Created by step 8. Its datetime column gets NUMERIC affinity under SQLite's type rules, and
	 * content is declared integer.
	 */
	public static void createSecretaryTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("secretary").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("content").append(" integer,");
		sqlBuffer.append("time").append(" datetime,");
		sqlBuffer.append("sender").append(" integer,");
		sqlBuffer.append("level").append(" integer,");
		sqlBuffer.append("state").append(" integer,");
		sqlBuffer.append("type").append(" integer,");
		sqlBuffer.append("pre1").append(" integer,");
		sqlBuffer.append("pre2").append(" integer,");
		sqlBuffer.append("pre3").append(" integer,");
		sqlBuffer.append("pre4").append(" integer,");
		sqlBuffer.append("pre5").append(" text,");
		sqlBuffer.append("pre6").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
		
	//password manager module
	public static void createPasswordManagerTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_password_manager").append(" (");
		sqlBuffer.append("_id").append(" integer primary key AUTOINCREMENT,");
		sqlBuffer.append("pid").append(" integer,");
		sqlBuffer.append("userID").append(" text,");
		sqlBuffer.append("icon").append(" text,");
		sqlBuffer.append("name").append(" text,");
		// "long" contains none of SQLite's affinity keywords, so these columns get NUMERIC
		// affinity: whole-number millisecond values are stored as integers.
		sqlBuffer.append("createTime").append(" long,");
		sqlBuffer.append("modifyTime").append(" long,");
		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	//password manager module
	public static void createPasswordChildTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_password_child").append(" (");
		// Without AUTOINCREMENT this key is still an alias for the rowid. Inserts may supply their
		// own id, and if the largest id is deleted, SQLite can hand that value out again.
		sqlBuffer.append("id").append(" integer primary key,");
		sqlBuffer.append("title").append(" text,");
		sqlBuffer.append("parent_id").append(" integer,");
		sqlBuffer.append("default_array").append(" integer,");
		sqlBuffer.append("icon").append(" text,");
		sqlBuffer.append("time").append(" long,");
		sqlBuffer.append("createTime").append(" long,");
		sqlBuffer.append("modifyTime").append(" long,");
		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	//password manager module
	public static void createPasswordDetailsTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_password_details").append(" (");
		sqlBuffer.append("id").append(" integer primary key AUTOINCREMENT,");
		sqlBuffer.append("did").append(" integer,");
		sqlBuffer.append("value").append(" text,");
		sqlBuffer.append("name").append(" text,");
		sqlBuffer.append("name_index").append(" integer,");
		// SQLite ignores the size in integer(2). These columns get INTEGER affinity and are not
		// limited to two digits.
		sqlBuffer.append("is_password").append(" integer(2),");
		sqlBuffer.append("is_date").append(" integer(2),");
		sqlBuffer.append("is_ID").append(" integer(2),");
		sqlBuffer.append("is_website").append(" integer(2),");
		sqlBuffer.append("emphasis_index").append(" integer,");
		sqlBuffer.append("group_id").append(" integer,");
		sqlBuffer.append("parent_id").append(" integer,");
		
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Created by step 9, together with the three password-manager tables.
	 */
	public static void createPurchaseTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("purchase").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("time").append(" integer,");
		sqlBuffer.append("pay_id").append(" text,");
		sqlBuffer.append("product_id").append(" text,");
		sqlBuffer.append("transactionId").append(" text,");
		sqlBuffer.append("check_state").append(" integer,");
		sqlBuffer.append("ticket").append(" text,");
		sqlBuffer.append("amount").append(" integer,");
		sqlBuffer.append("quantity").append(" integer,");
		sqlBuffer.append("couponId").append(" integer,");
		sqlBuffer.append("couponType").append(" integer,");
		sqlBuffer.append("couponBonus").append(" integer,");
		sqlBuffer.append("couponResult").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void createSettingTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("setting").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("key").append(" text,");
		sqlBuffer.append("value").append(" text,");
		sqlBuffer.append("time").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Created by step 10, along with six other tables, all with plain CREATE TABLE, so step 10
	 * fails as a whole if any of them already exists.
	 */
	private static void createPrivateHistoryTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_private_history").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("myPhone").append(" text,");
		sqlBuffer.append("friendPhone").append(" text,");
		sqlBuffer.append("call_time").append(" long,");
		sqlBuffer.append("call_type").append(" integer,");
		sqlBuffer.append("friend_country_code").append(" integer,");
		sqlBuffer.append("my_country_code").append(" integer,");
		sqlBuffer.append("call_length").append(" long,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	private static void createPrivateTradeNoTable(SQLiteDatabase db) {
		// Closes the column list itself after tradeno and does not call dataColumns, so this table
		// has no data1 to data8 columns.
		StringBuilder sqlBuffer = new StringBuilder();
		sqlBuffer.append("create table ").append("tb_private_tradeno").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("phone_number").append(" text,");
		sqlBuffer.append("productId").append(" text,");
		sqlBuffer.append("paymentId").append(" text,");
		sqlBuffer.append("is_delete").append(" integer,");
		sqlBuffer.append("tradeno").append(" long)");
		db.execSQL(sqlBuffer.toString());
	}
	
	private static void createPrivateNumberTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_private_number").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("displayName").append(" text,");
		sqlBuffer.append("rewardTime").append(" long,");
		sqlBuffer.append("countryCode").append(" integer,");
		sqlBuffer.append("areaCode").append(" integer,");
		sqlBuffer.append("voicemailExpireTime").append(" long,");
		sqlBuffer.append("provision").append(" integer,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("defaultGreetings").append(" integer,");
		sqlBuffer.append("voicemailStatus").append(" integer,");
		sqlBuffer.append("useVoicemail").append(" integer,");
		sqlBuffer.append("voicemailId").append(" text,");
		sqlBuffer.append("autoSMSReply").append(" integer,");
		sqlBuffer.append("autoSMSContent").append(" text,");
		sqlBuffer.append("payType").append(" integer,");
		sqlBuffer.append("status").append(" integer,");
		sqlBuffer.append("tradeNo").append(" long,");
		sqlBuffer.append("couponId").append(" text,");
		sqlBuffer.append("productId").append(" text,");
		sqlBuffer.append("paymentId").append(" text,");
		sqlBuffer.append("payWay").append(" integer,");
		sqlBuffer.append("getNumberTime").append(" long,");
		sqlBuffer.append("gainTime").append(" long,");
		sqlBuffer.append("payTime").append(" long,");
		sqlBuffer.append("expireTime").append(" long,");
		sqlBuffer.append("primaryFlag").append(" integer,");
		sqlBuffer.append("silentFlag").append(" integer,");
		sqlBuffer.append("suspendFlag").append(" integer,");
		sqlBuffer.append("callForwardFlag").append(" integer,");
		sqlBuffer.append("forwardCountryCode").append(" integer,");
		sqlBuffer.append("forwardDestCode").append(" integer,");
		sqlBuffer.append("readFlag").append(" integer,");
		sqlBuffer.append("planId").append(" integer,");
		sqlBuffer.append("forwardNumber").append(" long,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Declares no key column, so rows are identified only by SQLite's hidden rowid, and the schema
	 * does not stop two rows from sharing a planId.
	 */
	private static void createPrivateTrialCallTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_private_trialcall").append(" (");
		sqlBuffer.append("planId").append(" text,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("planType").append(" integer,");
		sqlBuffer.append("productId").append(" text,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("planName").append(" text,");
		sqlBuffer.append("usedMinutesIn").append(" long,");
		sqlBuffer.append("usedMinutesOut").append(" long,");
		sqlBuffer.append("maxTotalMinutes").append(" long,");
		sqlBuffer.append("usedTextsIn").append(" long,");
		sqlBuffer.append("usedTextsOut").append(" long,");
		sqlBuffer.append("maxTotalTexts").append(" long,");
		sqlBuffer.append("expiration").append(" text,");
		sqlBuffer.append("startTime").append(" long,");
		sqlBuffer.append("endTime").append(" long,");
		sqlBuffer.append("callScope").append(" text,");
		sqlBuffer.append("textScope").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Has no key column; nothing in the schema stops duplicate number pairs.
	 */
	private static void createPrivateWhitelistTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_private_whitelist").append(" (");
		sqlBuffer.append("countryCode").append(" integer,");
		sqlBuffer.append("areaCode").append(" integer,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("specify_countryCode").append(" integer,");
		sqlBuffer.append("specify_areaCode").append(" integer,");
		sqlBuffer.append("specify_phoneNumber").append(" text,");
		sqlBuffer.append("tip_intercept").append(" integer,");
		sqlBuffer.append("white_list_type").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Has no key column, like the whitelist and trial-call tables.
	 */
	private static void createPrivateInfoNotificationTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("tb_private_infonotification").append(" (");
		sqlBuffer.append("countryCode").append(" integer,");
		sqlBuffer.append("areaCode").append(" integer,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("notification_type").append(" text,");
		sqlBuffer.append("result").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	private static void createVirtualNumberTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("virtualNumberManagerInChat").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("gatewayPrimary").append(" text,");
		sqlBuffer.append("gatewayPrimaryPids").append(" text,");
		sqlBuffer.append("gatewayBackup").append(" text,");
		sqlBuffer.append("gatewayBackupPids").append(" text,");
		sqlBuffer.append("virtualNumberPreviousAlarmTime").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Created by step 11 and dropped by step 13, so a file at version 13 or later has no record
	 * table. A new file also creates and then drops it while onCreate replays those steps.
	 */
	private static void createRecordTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("record").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("recordname").append(" text,");
		sqlBuffer.append("recordpath").append(" text,");
		sqlBuffer.append("authorityId").append(" integer,");
		sqlBuffer.append("audioTime").append(" text,");
		sqlBuffer.append("aeskey").append(" text,");
		sqlBuffer.append("createTime").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	private static void createPmWhiteBlacklistTable(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table ").append("pm_whiteblacklist").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("phoneNumber").append(" text,");
		sqlBuffer.append("specify_phoneNumber").append(" text,");
		sqlBuffer.append("white_black_list_type").append(" integer,");
		sqlBuffer.append("specify_phoneNumber_name").append(" text,");
		sqlBuffer.append("specify_countryCode").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	private static void createAppLockTable(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		// This is the only create method here that uses IF NOT EXISTS, so step 15 does not fail on
		// a file that already holds appLock.
		sqlBuffer.append("create table if not exists ").append("appLock").append(" (");
		sqlBuffer.append("id").append(" integer primary key autoincrement,");
		sqlBuffer.append("packageName").append(" text,");
		sqlBuffer.append("appName").append(" text,");
		sqlBuffer.append("imgPath").append(" text,");
		sqlBuffer.append("resId").append(" integer,");
		sqlBuffer.append("imageType").append(" integer,");
		sqlBuffer.append("isLockOn").append(" integer,");
		sqlBuffer.append("showPwdInput").append(" integer,");
		sqlBuffer.append("authorityId").append(" integer,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}
	
	
	/**
	 * Uses IF NOT EXISTS, so a file that already has chatgroupmember is left as it is. The columns
	 * match createChatGroupMemberTable.
	 */
	public static void upgradeToVersion2(SQLiteDatabase db) {
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("create table if not exists ").append("chatgroupmember").append(" (");
		sqlBuffer.append("_id").append(" integer primary key autoincrement,");
		sqlBuffer.append("chatGroupId").append(" integer,");
		sqlBuffer.append("userId").append(" text,");
		sqlBuffer.append("kexinId").append(" text,");
		dataColumns(sqlBuffer);
		db.execSQL(sqlBuffer.toString());
	}

	/**
	 * Creates lockscreen with plain CREATE TABLE, which throws if the table already exists.
	 */
	public static void upgradeToVersion3(SQLiteDatabase db) {
		createLockScreenTable(db);
		ContentValues values = new ContentValues();
		// The same ContentValues is reused for all three inserts. imageType stays 1 and only
		// imagePath is replaced, so the three rows differ only in imagePath, which is stored as
		// literal text.
		values.put("imageType", 1);
		values.put("imagePath", "R.drawable.lockout_2");
		db.insert("lockscreen", null, values);
		values.put("imagePath", "R.drawable.lockout_3");
		db.insert("lockscreen", null, values);
		values.put("imagePath", "R.drawable.lockout_6");
		db.insert("lockscreen", null, values);
	}

	public static void upgradeToVersion4(SQLiteDatabase db) {
		createChatPersonalSetTable(db);
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("select * from kexinuser");
		Cursor cursor = db.rawQuery(sqlBuffer.toString(), null);
		// Inserts one settings row per kexinuser row. Example: users with ids 1 and 3 produce two
		// chatpersonalset rows with authorityId 1 and 3, fontsize 0, and bgimageid set to the
		// integer resource id from R.
		while (cursor.moveToNext()) {
			int authorityId = cursor.getInt(cursor.getColumnIndex("id"));
			ContentValues values = new ContentValues();
			values.put("bgimageid", R.drawable.chat_background_01);
			values.put("authorityId", authorityId);
			values.put("fontsize",0);
			db.insert("chatpersonalset", null, values);
		}

		// ADD COLUMN with a default makes every existing friend row read 'default' in the new
		// column. Each statement throws if the column already exists, so this step must run once
		// per file.
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column msgalerts text default 'default'");// Msg Alerts	
		db.execSQL(sqlBuffer.toString());

		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column incomecall text default 'default'");// Income Call Alerts
		db.execSQL(sqlBuffer.toString());

		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column missedcall text default 'default'");// Missed Call Alerts
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column incomering text default 'default'");// Call Alerts
		db.execSQL(sqlBuffer.toString());
		
	}
	/**
	 * Steps 5 to 12 only create tables, with plain CREATE TABLE, so each one throws if its tables
	 * are already present.
	 */
	public static void upgradeToVersion5(SQLiteDatabase db) {
		createGroupRecommendTable(db);
	}

	public static void upgradeToVersion6(SQLiteDatabase db) {
		createNoteTable(db);
		createAutoAddFriendTable(db);
	}

	public static void upgradeToVersion7(SQLiteDatabase db){
		createSaveRequestTable(db);
	}
	
	public static void upgradeToVersion8(SQLiteDatabase db) {
		createPrivateDocTransferLogTable(db);
		createPrivateDocTable(db);
		createSecretaryTable(db);
	}
	
	public static void upgradeToVersion9(SQLiteDatabase db) {
		createPurchaseTable(db);
		createPasswordManagerTable(db);
		createPasswordChildTable(db);
		createPasswordDetailsTable(db);
	}
	
	/**
	 * Creates seven tables in a row. A failure on any of them aborts the whole upgrade
	 * transaction, so none of the seven is kept.
	 */
	public static void upgradeToVersion10(SQLiteDatabase db) {
		createPrivateHistoryTable(db);
		createPrivateNumberTable(db);
		createPrivateTradeNoTable(db);
		createPrivateTrialCallTable(db);
		createPrivateWhitelistTable(db);
		createPrivateInfoNotificationTable(db);
		createVirtualNumberTable(db);
	}
	
	public static void upgradeToVersion11(SQLiteDatabase db) {
		createRecordTable(db);
	}
	
	public static void upgradeToVersion12(SQLiteDatabase db){
		createPmWhiteBlacklistTable(db);
	}
	
	/**
	 * Creates the setting table that the step-15 migration later reads lock values from.
	 */
	public static void upgradeToVersion13(SQLiteDatabase db){
		createSettingTable(db);
		StringBuffer sqlBuffer = new StringBuffer();
		// IF EXISTS lets this run without error when record is absent. Any rows it held are
		// discarded.
		sqlBuffer.append("DROP TABLE IF EXISTS ").append("record");
		db.execSQL(sqlBuffer.toString());
	}
	
	public static void upgradeToVersion14(SQLiteDatabase db){
		// data9 is an integer with default 1, and data10 to data16 are text with default
		// 'default'. Existing friend rows read these values. Each ALTER throws on a duplicate
		// column, so the version guard in onUpgrade and the single call in onCreate keep this step
		// to one run per file.
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data9 integer default 1");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data10 text default 'default'");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data11 text default 'default'");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data12 text default 'default'");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data13 text default 'default'");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data14 text default 'default'");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data15 text default 'default'");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column data16 text default 'default'");
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Creates the appLock table.
	 * @param db
	 */
	public static void upgradeToVersion15(SQLiteDatabase db){
		createAppLockTable(db);
	}
	
	/**
	 * add the table for storing rss source item.
	 * @param db
	 */
	public static void upgradeToVersion16(SQLiteDatabase db){
		createRssTable(db);
	}
	
	/**
	 * a column backupState of AlbumData to indicate whether need to do backup
	 * @param db
	 */
	public static void upgradeToVersion17(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("albumdata").append(
		" add column backupState integer default 0");
		db.execSQL(sqlBuffer.toString());
		
		// Adds field5 to field8 to friend. Existing rows read 'default' in each new column.
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column field5 text default 'default'");
		db.execSQL(sqlBuffer.toString());

		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column field6 text default 'default'");
		db.execSQL(sqlBuffer.toString());

		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column field7 text default 'default'");
		db.execSQL(sqlBuffer.toString());

		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("friend").append(
				" add column field8 text default 'default'");
		db.execSQL(sqlBuffer.toString());

		// Adds three flags to chatgroupmessage: block_modify and modify_flag default to 1 and
		// block defaults to 0, and existing messages take these values.
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("chatgroupmessage").append(
				" add column block_modify integer default 1");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("chatgroupmessage").append(
				" add column block integer default 0");
		db.execSQL(sqlBuffer.toString());
		
		sqlBuffer = new StringBuffer();
		sqlBuffer.append("alter table ").append("chatgroupmessage").append(
				" add column modify_flag integer default 1");
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * add columns on Circle table
	 * @param db
	 */
	public static void upgradeToVersion18(SQLiteDatabase db){
		StringBuffer sqlBuffer = new StringBuffer();
		
		sqlBuffer.append("alter table ").append("circle")
				.append(" add column data9 integer default 0");
		db.execSQL(sqlBuffer.toString());
		sqlBuffer = new StringBuffer();

		sqlBuffer.append("alter table ").append("circle")
				.append(" add column data10 integer default 0");
		db.execSQL(sqlBuffer.toString());
		sqlBuffer = new StringBuffer();

		sqlBuffer.append("alter table ").append("circle")
				.append(" add column data11 integer default 0");
		db.execSQL(sqlBuffer.toString());
		sqlBuffer = new StringBuffer();

		sqlBuffer.append("alter table ").append("circle")
				.append(" add column data12 integer default 0");
		db.execSQL(sqlBuffer.toString());
		sqlBuffer = new StringBuffer();

		// These four text columns have no default, so existing circle rows read null in data13 to
		// data16.
		sqlBuffer.append("alter table ").append("circle").append(
				" add column data13 text");
		db.execSQL(sqlBuffer.toString());
		sqlBuffer = new StringBuffer();

		sqlBuffer.append("alter table ").append("circle").append(
				" add column data14 text");
		db.execSQL(sqlBuffer.toString());
		sqlBuffer = new StringBuffer();

		sqlBuffer.append("alter table ").append("circle").append(
				" add column data15 text");
		db.execSQL(sqlBuffer.toString());
		sqlBuffer = new StringBuffer();

		sqlBuffer.append("alter table ").append("circle").append(
				" add column data16 text");
		db.execSQL(sqlBuffer.toString());
	}
	
	/**
	 * Moves the lock screen and lock apps values from the setting table
	 * into the appLock table, then removes them from the setting table.
	 * @param db
	 */
	private static void migrateLockSettingsToAppLock(SQLiteDatabase db){
		//read the settings data
		Cursor cursor = null;
		// Starts empty, so a missing key or a failed query leaves the flag false once it is
		// compared below.
		String lockcloseB = ""; 
		try{
			
			// moveToNext checks that a matching row exists, and moveToFirst goes back to that same
			// first row. Only the first row with this key is read; any duplicates are ignored.
			cursor = db.query("setting", new String[]{"value"}, "key = ? ", new String[]{"lockclosepasswd"}, null, null, null);
			if(cursor != null && cursor.moveToNext()){
				cursor.moveToFirst();
				lockcloseB = cursor.getString(cursor.getColumnIndex("value"));
			}
		}catch(Exception e){
			Logger.log("ycy", e.toString());
			e.printStackTrace();
		}
		finally{
			// The finally block releases the cursor on both the normal path and the exception
			// path; each key lookup below repeats this pattern.
			closeCursor(db, cursor);
		}
		
		Logger.log("ycy", lockcloseB);
		// The match is exact and case-sensitive: "true" gives true, while "TRUE" or "1" give
		// false. The result sets showPwdInput on every migrated row.
		boolean lockappClose = lockcloseB.equals("true") ? true : false;
		
		// Resetting the variable means that if the next query throws, its finally block does not
		// receive the cursor closed just above.
		cursor=null;
		String index = "";
		try {
			cursor = db.query("setting", new String[] { "value" }, "key = ? ", new String[] { "lockscreen" }, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				cursor.moveToFirst();
				index = cursor.getString(cursor.getColumnIndex("value"));// the selected picture index
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			closeCursor(db, cursor);
		}
		
		// An empty or missing index gives 0. Otherwise the text must be a decimal integer: for
		// example "2" gives 2, which each migrated row stores as the imgPath text "2".
		int lockImageIndex = StringUtil.isEmpty(index) ? 0 : Integer.parseInt(index);
		
		//read the applock data,and write this data into app lock database
		String lockapps="";
		try {
			cursor = db.query("setting", new String[] { "value" }, "key = ? ", new String[] { "lockapps" }, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				cursor.moveToFirst();
				lockapps = cursor.getString(cursor.getColumnIndex("value")); // a
																				// json
																				// format
																				// string
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			closeCursor(db, cursor);
		}
		
		 // With no lockapps value there is nothing to migrate, and the method returns before the
		 // deletes, leaving the lockscreen key in setting. The lockclosepasswd key is not deleted
		 // on any path.
		 if(StringUtil.isEmpty(lockapps)){
			 return;
		 }
		
		 try {
			 // Expects an object whose "alldata" array holds one object per user, with a "userid"
			 // and a "packs" array of package names. Example:
			 // {"alldata":[{"userid":"2","packs":["a","","b"]}]} produces two appLock rows for
			 // authorityId 2, with packages a and b; the empty entry is skipped.
			 JSONObject alldata = new JSONObject(lockapps);
			 JSONArray alldatapacks = alldata.getJSONArray("alldata");

			 for (int i = 0; i < alldatapacks.length(); i++) {
				JSONObject userData = (JSONObject) alldatapacks.opt(i);
				String userid = userData.getString("userid");
				JSONArray packs = userData.getJSONArray("packs");
				for (int j = 0; j < packs.length(); j++) {
					String packageName = packs.getString(j);

					if (!StringUtil.isEmpty(packageName)) {
						
						// The userid text is parsed for each package and must be a decimal
						// integer; it becomes the row's authorityId.
						int user_id = Integer.valueOf(userid);
						//write the data into AppLock
						LockAppData data = new LockAppData();
						data.setAuthorityId(user_id);
						data.setPackageName(packageName);
						if(lockappClose){
							data.setShowPwdInput(1);
						}else{
							data.setShowPwdInput(0);
						}
						
						// Every migrated row gets the same fixed values: imageType 1, lock on, an
						// empty app name and resId 0. imgPath carries the old lock-screen index.
						data.setImageType(1);
						data.setIsLockOn(1);
						data.setImgPath(lockImageIndex+"");
						data.setAppName("");
						data.setResId(0);

						// LockAppData only carries the values; they are read back through its
						// getters, so the columns written are exactly the eight put here.
						ContentValues values = new ContentValues();
						values.put("packageName", data.getPackageName());
						values.put("appName", data.getAppName());
						values.put("imgPath", data.getImgPath());
						values.put("resId", data.getResId());
						values.put("imageType", data.getImageType());
						values.put("isLockOn", data.getIsLockOn());
						values.put("authorityId", data.getAuthorityId());
						values.put("showPwdInput", data.getShowPwdInput());

						try {
							// Each insert gets its own transaction, nested inside the one
							// SQLiteOpenHelper holds around onUpgrade. If a nested transaction
							// ends without setTransactionSuccessful, the outer one rolls back as
							// well. insert reports a failed row by returning -1 rather than
							// throwing.
							db.beginTransaction();
							Logger.log("transfer data", "update applock data , packageName: " + data.getPackageName() + ", userId:" + data.getAuthorityId() + " ,need insert");
							db.insert("appLock", null, values);
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
							closeCursor(db, null);
						}
					}
				}
			}
			
			// Reached only after every user and package was processed without a JSONException. If
			// parsing fails partway, the rows already inserted stay in appLock and both setting
			// keys remain.
			db.delete("setting", "key = ? ", new String[] { "lockscreen" });
			db.delete("setting", "key = ? ", new String[] { "lockapps" });
		 } catch (JSONException e) {
			 // Only JSON parsing failures are caught here. They are logged, and the upgrade
			 // carries on with the remaining steps.
			 Logger.log("ycy", e.toString());
			 e.printStackTrace();
		 }
	}


	
}// end of class DatabaseManager
