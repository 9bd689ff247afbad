/*
 * Keeps one process-wide set of open SQLite handles, so the table helpers open each external file
 * once and reuse it. getDatabase sorts a path by its name into the primary database, MSGCloud.db
 * or one of four block folders, with block handles cached per folder by block number.
 * getCircleDatabase caches handles by full path, and getFriendDatabase holds a single handle. A
 * handle is opened only for an existing file and stays open until closeAll, or
 * closeMsgCloudAndBlocks for the message and block handles; both also empty the caches so the next
 * request reopens the file. Only getInstance is synchronized.
 */
package ws.cysano.im.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.util.Logger;
import ws.cysano.im.ui.chat.meta_model.MsgFilePaths;
import ws.cysano.im.util.StringUtil;

public class DatabaseManager {
	
	private static DatabaseManager instance = null;
	
	/**
	 * The first existing type-0 path is opened here. Later type-0 calls return this handle
	 * whatever path they pass, until closeAll.
	 */
	private SQLiteDatabase primaryDb = null;
	private SQLiteDatabase secondaryDb = null;
	/**
	 * Keyed by the exact path string, so two spellings of one file open two handles.
	 */
	private HashMap<String, SQLiteDatabase> circleDbs = new HashMap<String, SQLiteDatabase>();
	private SQLiteDatabase friendDb = null;
	
	private SQLiteDatabase msgCloudDb = null;
	/**
	 * These four maps are keyed by block number alone, so Block_3 under two different msgTemp
	 * folders shares one entry.
	 */
	private HashMap<Integer, SQLiteDatabase> tempBlockDbs = new HashMap<Integer, SQLiteDatabase>();
	private HashMap<Integer, SQLiteDatabase> iosUploadDbs = new HashMap<Integer, SQLiteDatabase>();
	private HashMap<Integer, SQLiteDatabase> restoreBlockDbs = new HashMap<Integer, SQLiteDatabase>();
	private HashMap<Integer, SQLiteDatabase> iosRestoreDbs = new HashMap<Integer, SQLiteDatabase>();
	
	private DatabaseManager() {
		
	}
	
	public static synchronized DatabaseManager getInstance() {
		if(instance == null) {
			instance = new DatabaseManager();
		}
		
		return instance;
	}
	
	/**
	 * Resolves a path by its name. A path that names neither MSGCloud.db nor a Block_ file under
	 * one of the four block folders opens the primary database, which stays in use until closeAll.
	 * It returns null when a block file is missing or its number is 0 or not an integer.
	 */
	public SQLiteDatabase getDatabase(String fullPath) {
		SQLiteDatabase database = null;
		int blockIndex = 0;
		int type = 0;
		if(!StringUtil.isEmpty(fullPath)) {
			// MSGCloud.db is checked before the block folders, so a path matching both is treated
			// as type 1. A null or empty path stays type 0 and returns whatever primary handle is
			// cached, possibly null.
			if(fullPath.contains("MSGCloud.db")) {
				type = 1;
			} else {
				if(fullPath.contains("msgTemp" + File.separator + "Block_")) {
					type = 2;
				} else if(fullPath.contains("iosUploadBlock" + File.separator + "Block_")) {
					type = 3;
				} else if(fullPath.contains("msgRestore" + File.separator + "Block_")) {
					type = 4;
				} else if(fullPath.contains("iosRestoreBlock" + File.separator + "Block_")) {
					type = 5;
				}
			}
		}
		
		if(type == 0) {
			Logger.log("ExternalDBService", "fullPath = " + fullPath);
			if(null == primaryDb && !StringUtil.isEmpty(fullPath) && new File(fullPath).exists()) {
				primaryDb = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
			}
			database = primaryDb;
		} else if(1 == type) {
			if(null == msgCloudDb && !StringUtil.isEmpty(fullPath)) {
				File file = new File(fullPath);
				if(file.exists()) {
					msgCloudDb = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
				}
			}
			database = msgCloudDb;
		} else {
			// block databases are cached by the number after "_" in the file name
			File file = new File(fullPath);
			if(file.exists()) {
				String fileName = MsgFilePaths.removeFileExtension(file.getName());
				// If removeFileExtension yields "Block_12", the text after the first underscore is
				// "12" and blockIndex becomes 12. A name without an underscore keeps the whole
				// name, fails to parse and leaves blockIndex at 0.
				int index = fileName.indexOf("_");
				String indexS = fileName.substring(index + 1);
				try {
					blockIndex = Integer.parseInt(indexS);
				} catch (Exception e) {
				}
			}
			if(blockIndex != 0) {
				database = getBlockDatabase(type, fullPath, blockIndex);
			}
		}
		
		return database;
	}
	
	/**
	 * Picks the cache map for types 2 to 5 and returns null for any other type. A cached handle is
	 * returned even when fullPath names a different file with the same block number.
	 */
	public SQLiteDatabase getBlockDatabase(int type, String fullPath, int blockIndex) {
		SQLiteDatabase database = null;
		HashMap<Integer, SQLiteDatabase> dbMaps = null;
		if(2 == type) {
			dbMaps = tempBlockDbs;
		} else if(3 == type) {
			dbMaps = iosUploadDbs;
		} else if(4 == type) {
			dbMaps = restoreBlockDbs;
		} else if(5 == type) {
			dbMaps = iosRestoreDbs;
		}
		if(null == dbMaps) {
			return database;
		}
		database = dbMaps.get(blockIndex);
		if(null == database && !StringUtil.isEmpty(fullPath)) {
			File file = new File(fullPath);
			if(file.exists()) {
				database = SQLiteDatabase.openOrCreateDatabase(fullPath, null);
				dbMaps.put(blockIndex, database);
			}
		}

		return database;
	}
	
	/**
	 * Unlike closeCursor, this also closes the database; the manager's fields and maps are not
	 * updated.
	 */
	public static void closeDatabaseAndCursor(SQLiteDatabase db, Cursor cursor) {
		if(db != null) {
			db.close();
		}
		
		if(cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Each existing path is opened once and kept until closeAll.
	 */
	public SQLiteDatabase getCircleDatabase(String dbPath) {
		SQLiteDatabase circleDb = circleDbs.get(dbPath);
		if(circleDb == null && !StringUtil.isEmpty(dbPath)) {
			File file = new File(dbPath);
			// A missing file is not cached, so a later call tries the open again.
			if(file.exists()) {
				circleDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
				circleDbs.put(dbPath, circleDb);
			}
		}
		
		return circleDb;
	}
	
	public SQLiteDatabase getFriendDatabase(String dbPath) {
		// As with primaryDb, the first existing path wins and later paths are not compared with
		// it.
		if(friendDb == null && !StringUtil.isEmpty(dbPath)) {
			File file = new File(dbPath);
			if(file.exists()) {
				friendDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			}
		}
		
		return friendDb;
	}
	
	/**
	 * Closes only the cursor; the database stays open so its cached handle can be reused.
	 */
	public static void closeCursor(SQLiteDatabase db, Cursor cursor) {
		if(cursor != null) {
			cursor.close();
		}
	}
	
	public void closeAll() {
		if(primaryDb != null) {
			primaryDb.close();
			// Resetting to null makes the matching get method reopen the file on its next call.
			primaryDb = null;
		}
		
		if(secondaryDb != null) {
			secondaryDb.close();
			secondaryDb = null;
		}
		
		for(SQLiteDatabase circleDb : circleDbs.values()) {
			circleDb.close();
		}
		circleDbs.clear();
		
		if(friendDb != null) {
			friendDb.close();
			friendDb = null;
		}
		
		closeMsgCloudAndBlocks();
	}
	
	/**
	 * Releases MSGCloud.db and all block handles but leaves the primary, circle and friend handles
	 * open.
	 */
	public void closeMsgCloudAndBlocks() {
		if(null != msgCloudDb) {
			msgCloudDb.close();
			msgCloudDb = null;
		}
		closeMap(tempBlockDbs);
		closeMap(iosUploadDbs);
		closeMap(restoreBlockDbs);
		closeMap(iosRestoreDbs);
	}
	
	public void closeMap(HashMap<Integer, SQLiteDatabase> map) {
		if(null == map || map.isEmpty()) {
			return;
		}
		SQLiteDatabase database = null;
		for(Map.Entry<Integer, SQLiteDatabase> entry : map.entrySet()) {
			database = entry.getValue();
			if(database != null) {
				database.close();
			}
		}
		map.clear();
	}
}
