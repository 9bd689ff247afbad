/*
 * Reads and writes rows of the SQLite "chatgroup" table and deletes their rows in
 * "chatgroupmessage" and "chatgroupmember". Every method is static and gets its database from the
 * DatabaseSchema singleton; some take a Context to reach it, others call getInstance() with no
 * arguments. Callers filter rows by server-side keys: groupId, groupType, groupOwnerId and
 * authorityId, where authorityId is compared with the current user id from AppDataManager in
 * several places. The removal methods first collect the local row ids of the matching chat groups.
 * They then delete child messages (and members) with those ids in an IN list, and delete the
 * chatgroup rows last, so the ids can still be read.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import ws.cysano.im.model.FileLogger;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.guide.GuideManager;
import ws.cysano.im.model.local_crypto.LocalCrypto;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.chat.notification.NotificationCanceller;
import ws.cysano.im.util.Logger;

public class ChatGroupDao {

	public static String TAG="ChatGroupTableOperation";
	
	/**
	 * Copies the group's key and lock fields into a new chatgroup row and returns the row id from
	 * SQLiteDatabase.insert as an int. It returns 0 when chatgroup or context is null, or when the
	 * insert throws, because index keeps its initial 0. It returns -1 when insert reports failure
	 * without throwing.
	 */
	public static int insertChatGroup(ChatGroup chatgroup,Context context){
		int result = 0;
		SQLiteDatabase db = null;
		
		if(chatgroup!=null&&context!=null){	
			
			FileLogger.logStackTrace();
			
			// The data8 value read here is raised by one for the new row, so each insert continues
			// the sequence: a maxId of 7 stores data8 = 8. When no row has data8 yet, getMaxId
			// returns -1 and the new row gets no data8 value.
			int maxId = getMaxId();
			
			long index = 0;
			ContentValues cv = new ContentValues();
			cv.put("serverId", chatgroup.serverId);
			cv.put("groupType", chatgroup.groupType);
			cv.put("groupName", chatgroup.groupName);
			cv.put("authorityId", chatgroup.authorityId);
			cv.put("groupId", chatgroup.groupId);
			cv.put("groupOwnerId", chatgroup.groupOwnerId);
			
			cv.put("lastLockLevel", chatgroup.lastLockLevel);
			cv.put("lastLockTime", chatgroup.lastLockTime);
			
			if (-1 != maxId) {
				cv.put("data8", ++maxId);
			}
			
			// This runs before the insert and whatever the insert's outcome.
			GuideManager.markMsgGuideShown();
			
			DatabaseSchema schema = DatabaseSchema.getInstance(context);
			try {
				db = schema.helper.getWritableDatabase();
				index = db.insert("chatgroup",
						null, cv);
			} catch (Exception e) {
				Logger.error("MSG", e.getMessage());
			} finally {
				
				DatabaseSchema.closeCursor(db, null);
				
				Logger.debug(TAG, "id = " + index);
			}
			// The long row id is narrowed to int here.
			result = (int) index;
		}
		return result;
	}
	
	/**
	 * Returns the data8 value of the row with the highest id among the rows whose data8 is not
	 * null, or -1 when no such row exists or the query throws.
	 */
	public static int getMaxId() {
		Cursor c = null;
		int sequeceId = -1;
		DatabaseSchema schema = DatabaseSchema.getInstance();
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		try {
			StringBuffer sb = new StringBuffer("select * from ");
			sb.append("chatgroup").append(" where ")
					.append("data8")
					.append(" is not null ")
					.append("order by ")
					.append("id").append(" desc ")
					.append(" limit 1 " );
					
			// The ordering is by the id column, not by data8, and "limit 1" makes the loop below
			// read at most one row.
			c = db.rawQuery(sb.toString(), null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (!c.isNull(c.getColumnIndex("data8"))) {
					sequeceId = c.getInt(c
							.getColumnIndex("data8"));
				}
				c.moveToNext();
			}
		} catch (Exception e) {
			Logger.error(TAG,"getMaxId exception:" + e.getMessage());
		} finally {
			DatabaseSchema.closeCursor(db, c);
		}
		return sequeceId;
	}
	
	/**
	 * Deletes the chatgroup row with this local id. It returns true once the delete has run,
	 * whether or not a row matched, and returns false only for id 0 or a null context.
	 */
	public static boolean deleteChatGroup(int chatGroupId,Context context){
		boolean result = false;
		if(chatGroupId!=0&&context!=null){
			DatabaseSchema schema = DatabaseSchema.getInstance(context);
			SQLiteDatabase database = schema.helper.getWritableDatabase();
			StringBuilder strWhere = new StringBuilder();
			strWhere.append("id").append("  = ?");
			String[] whereValue = { chatGroupId + "" };
			database.delete("chatgroup", strWhere.toString(),
					whereValue);
			result = true;
			DatabaseSchema.closeCursor(database, null);
		}
		return result;
	}
	
	/**
	 * Returns the local id of a groupType 9 row owned by the given authority whose groupId
	 * contains the given text, or 0 when none matches.
	 */
	public static int getIdByGroupId(String groupId,int authority){
		int result = 0;
		DatabaseSchema schema = DatabaseSchema.getInstance();
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		Cursor cursor = null;
		
		StringBuilder strWhere = new StringBuilder();
		strWhere.append("groupId").append(" LIKE ?  and ")
				.append("groupType").append(" = ? and ")
				.append("authorityId").append(" = ?");
		// The "%" wildcards make this a substring match: a groupId argument of "12" also matches a
		// stored "3125".
		String[] whereValue = {"%" + groupId + "%", "9" ,authority + ""};
		cursor = database
				.query("chatgroup",null, strWhere.toString(),whereValue,null,null,null);
		cursor.moveToFirst();
		
		// When several rows match, each one overwrites result, so the last row the cursor returns
		// wins.
		while(!cursor.isAfterLast()){
			result = cursor.getInt(cursor
					.getColumnIndex("id"));
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		return result;
	}
	
	/**
	 * Lists the local ids of every groupType 9 row with this owner and authority. The list is
	 * empty when none match.
	 */
	public static List<Integer> getIdsByOwnerAndAuthority(long owner, int authority){
		DatabaseSchema schema = DatabaseSchema.getInstance();
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		
		List<Integer> ids = new ArrayList<Integer>();
		StringBuffer sb = new StringBuffer();
		
		Cursor cursor = null;
		
		sb.append("groupOwnerId").append(" = ? and ");
		sb.append("authorityId").append(" = ? and ");

		sb.append("groupType").append(" = ?");
		
		String[] selectionArgs = new String[] {owner + "", authority + "", "9"};
		cursor = database
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			ids.add(cursor.getInt(cursor
					.getColumnIndex("id")));
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		
		return ids;
	}
	
	/**
	 * Looks up a single row by its local id and returns null when there is none.
	 */
	public static ChatGroup getChatGroupById(Context context, int chatgroupid){
		ChatGroup chatgroup = null;
		
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("id").append(" = ?");
		
		String[] selectionArgs = new String[] {chatgroupid + ""};
		cursor = database
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		// The same last-row-wins loop appears in each single-row lookup below. With duplicate
		// keys, the ChatGroup built from the final cursor row is the one returned.
		while(!cursor.isAfterLast()){					
			chatgroup = new ChatGroup(cursor);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		
		return chatgroup;
	}
	
	/**
	 * Matches on groupId, groupType and authorityId together and returns null when nothing
	 * matches.
	 */
	public static ChatGroup getChatGroupByGroupIdTypeAuthority(Context context, long groupId, int groupType, int authorityId){
		ChatGroup chatgroup = null;
		
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("groupId").append("  = ? and ");
		sb.append("groupType").append(" = ? and ");
		sb.append("authorityId").append(" = ?");
		
		String[] selectionArgs = new String[] {groupId + "", groupType + "", authorityId + ""};
		cursor = database
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){					
			chatgroup = new ChatGroup(cursor);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		
		return chatgroup;
	}
	
	/**
	 * Like the lookup above, with groupOwnerId as a fourth condition.
	 */
	public static ChatGroup getChatGroupByAllKeys(Context context,long groupId, long owner, int groupType, 
			int authorityId){
		ChatGroup chatgroup = null;
		
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("groupId").append("  = ? and ");
		sb.append("groupType").append(" = ? and ");
		sb.append("authorityId").append(" = ? and ");
		sb.append("groupOwnerId").append(" = ?");
		
		String[] selectionArgs = new String[] {groupId + "", groupType + "", authorityId + "", owner + ""};
		cursor = database
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){					
			chatgroup = new ChatGroup(cursor);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		
		return chatgroup;
	}
	
	/**
	 * Matches groupId, groupType and owner, and takes any authority except 0.
	 */
	public static ChatGroup findChatGroupByOwner(Context context,long groupId, long owner, int groupType){
		ChatGroup chatgroup = null;
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("groupId").append("  = ? and ");		
		sb.append("groupType").append(" = ? and ");
		sb.append("groupOwnerId").append(" = ? and ");
		sb.append("authorityId").append(" != ?");
		
		String[] selectionArgs = new String[] {groupId + "", groupType + "", owner + "", 0 + ""};
		cursor = database
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){					
			chatgroup = new ChatGroup(cursor);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		return chatgroup;
	}
	
	/**
	 * Ignores owner and authority, so with several users' rows for the same group, whichever the
	 * cursor returns last is returned.
	 */
	public static ChatGroup getChatGroupByGroupIdAndType(Context context, long groupId, int groupType){
		ChatGroup chatgroup = null;
		
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("groupId").append("  = ? and ");
		sb.append("groupType").append(" = ? ");
		
		String[] selectionArgs = new String[] {groupId + "", groupType + ""};
		cursor = database
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){					
			chatgroup = new ChatGroup(cursor);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		
		return chatgroup;
	}
	
	/**
	 * Returns every chat group stored for the user that AppDataManager reports as current, matched
	 * on authorityId.
	 */
	public static ArrayList<ChatGroup> getChatGroupsOfCurrentUser(){
		int userId = AppDataManager.peekInstance()
				.getCurrentUserId();
		ChatGroup innerChatGroup = null;
		ArrayList<ChatGroup> list = new ArrayList<ChatGroup>();
		
		DatabaseSchema schema = DatabaseSchema.getInstance();
		SQLiteDatabase database = schema.helper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("authorityId").append("  = ? ");
		
		String[] selectionArgs = new String[] {userId + ""};
		cursor = database
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){					
			innerChatGroup = new ChatGroup(cursor);
			list.add(innerChatGroup);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(database, cursor);
		
		return list;
	}
	
	/**
	 * Cancels the notifications of the chat groups that getChatGroupsByOwner returns for this
	 * groupId and deletes their messages and members. It then deletes every chatgroup row whose
	 * groupId column equals the argument. The owner rows are found on the groupOwnerId column, and
	 * the final delete filters on groupId.
	 */
	public static void removeChatGroupByGroupId(Context context, long groupId){
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		
		int index = 0;
		StringBuffer sb1 = null;
		StringBuffer sb2 = null;
		HashSet<ChatGroup> chatGroups = null;
		NotificationCanceller canceller = new NotificationCanceller();
		
		//canceler all notifications belong to the including chat group
		//get all chat group id belong to this group first
		chatGroups = getChatGroupsByOwner(context, groupId, db);
		// Each pass appends one id to both statements, so both IN lists always hold the same ids
		// in the same HashSet iteration order.
		for(ChatGroup g : chatGroups){
			canceller.cancelGroupNotification(context, g);
			int id = g.id;
			
			// Both statements are started on the first id only, so with an empty set sb1 and sb2
			// stay null.
			if(index == 0){
				sb1 = new StringBuffer("delete from chatgroupmessage where chatgroupid in ( ");
				
				sb2 = new StringBuffer("delete from chatgroupmember where chatGroupId in ( ");
			}
			
			sb1.append(id + "");
			sb2.append(id + "");
			index++;
			
			// Comparing the running count with the set size closes the list after the last id. For
			// ids 4 and 9, sb1 becomes "delete from chatgroupmessage where chatgroupid in ( 4 , 9
			// )".
			if(index == chatGroups.size()){
				//this is last one, append " )"
				sb1.append(" )");
				sb2.append(" )");
			}else{
				sb1.append(" , ");
				sb2.append(" , ");
			}
		}
		// A null sb1 means no chat group matched, and running an empty "in ( " statement would be
		// invalid SQL.
		if(null != sb1){
			//remove messages and members belonging to the chat groups first
			db.execSQL(sb1.toString());
			db.execSQL(sb2.toString());
		}
		
		//remove the chat groups
		String strWhere = "groupId = ? ";
		String[] whereValues = new String[] {groupId + ""};
		db.delete("chatgroup", strWhere, whereValues);
		
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Collects the current user's chat groups whose groupOwnerId equals the groupId argument,
	 * using the caller's database handle. The HashSet drops duplicates only as far as ChatGroup's
	 * equals allows.
	 */
	public static HashSet<ChatGroup> getChatGroupsByOwner(Context context, long groupId, SQLiteDatabase db) {
		int userId = AppDataManager.peekInstance().getCurrentUserId();
		HashSet<ChatGroup> chatGroups = new HashSet<ChatGroup>();
		
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("groupOwnerId").append("  = ? and ");		
		sb.append("authorityId").append(" = ?");
		
		String[] selectionArgs = new String[] {groupId + "", userId + ""};
		cursor = db
				.query("chatgroup", null, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){					
			chatGroups.add(new ChatGroup(cursor));
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatGroups;
	}


	/**
	 * Deletes the current user's chatgroupmessage rows for chat groups with this groupId, then
	 * deletes the chatgroup rows with this groupId. Unlike removeChatGroupByGroupId, it issues no
	 * delete against chatgroupmember and cancels no notifications.
	 */
	public static void removeChatGroupsByGroupId(long groupId){
		DatabaseSchema schema = DatabaseSchema.getInstance();
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		
		int index = 0;
		StringBuffer sb = null;
		HashSet<Integer> chatGroupIds = null;
		
		// The ids must be read before the chatgroup delete at the end, which removes the rows they
		// come from.
		chatGroupIds = getIdsByGroupId(groupId, db);
		for(int id : chatGroupIds){
			
			if(index == 0){
				sb = new StringBuffer("delete from chatgroupmessage where chatgroupid in ( ");
			}
			
			sb.append(id + "");
			
			index++;
			if(index == chatGroupIds.size()){
				//this is last one, append ")"
				sb.append(" )");
			}else{
				sb.append(" , ");
			}
		}
		if(null != sb){
			db.execSQL(sb.toString());
		}
		
		//remove the chat group
		String strWhere = "groupId = ? ";
		String[] whereValues = new String[] {groupId + ""};
		db.delete("chatgroup", strWhere, whereValues);
		
		DatabaseSchema.closeCursor(db, null);
		
	}

	/**
	 * Returns the local ids of the chatgroup rows with this groupId that belong to the current
	 * user. Only the id column is fetched.
	 */
	public static HashSet<Integer> getIdsByGroupId(long groupId, SQLiteDatabase db) {
		int userId = AppDataManager.peekInstance().getCurrentUserId();
		HashSet<Integer> ids = new HashSet<Integer>();
		
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		
		sb.append("groupId").append("  = ? and ");		
		sb.append("authorityId").append(" = ?");
		
		String[] selectionArgs = new String[] {groupId + "", userId + ""};
		String[] columns = new String[]{"id"};
		
		cursor = db
				.query("chatgroup", columns, sb.toString(), selectionArgs, null, null, null);
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			ids.add(cursor.getInt(cursor
					.getColumnIndex("id")));
			cursor.moveToNext();
		}
		
		DatabaseSchema.closeCursor(db, cursor);
		return ids;
	}
	
	/**
	 * Deletes, from the current user's chat groups with this groupId, the messages whose kexinId
	 * is in the array and whose isself is 0. Nothing is executed when no chat group matches or the
	 * array is empty.
	 */
	public static void removeMessagesByGroupIdAndKexinIds(Context context, long groupId, JSONArray kexinIds){
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		
		int index = 0;
		StringBuffer sb = null;
		HashSet<Integer> chatGroupIds = null;

		chatGroupIds = getIdsByGroupId(groupId, db);
		for(int id : chatGroupIds){
			
			if(index == 0){
				sb = new StringBuffer("delete from chatgroupmessage where chatgroupid in ( ");
			}
			
			sb.append(id + "");
			
			index++;
			// After the last id the statement moves on to the kexinId list. For ids {4} and
			// kexinIds [11, 12], the loops below build "delete from chatgroupmessage where
			// chatgroupid in ( 4 ) and kexinId in ( 11 , 12 ) and isself = 0".
			if(index == chatGroupIds.size()){
				//this is last one, append ") and kexinId in ( "
				sb.append(" ) and kexinId in ( ");
			}else{
				sb.append(" , ");
			}
		}
		// Both checks are needed: a null sb means no chat group matched, and an empty array would
		// leave the "kexinId in ( " clause open.
		if(null != sb && kexinIds.length() > 0){
			for(int i = 0 ; i < kexinIds.length() ; i++){
				// optLong yields 0 for an entry that is not a number, so such an entry adds 0 to
				// the list.
				sb.append(kexinIds.optLong(i) + "");
				
				if(i == kexinIds.length() - 1){
					sb.append(" ) and isself = 0");
				}else{
					sb.append(" , ");
				}
			}
			
			Logger.debug(TAG+" deleteChatGroupByGroupId ", sb.toString());
			db.execSQL(sb.toString());
		}
		
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Deletes the messages of the given local chat group ids through the caller's database handle
	 * and leaves the chatgroup rows in place. An empty list issues no statement.
	 */
	public static void deleteMessagesOfChatGroups(List<Integer> groupIds, SQLiteDatabase db){
		if(groupIds.size() > 0){
			Iterator<Integer> it = groupIds.iterator();

			StringBuffer sb1 = new StringBuffer("delete from chatgroupmessage where chatgroupid in  ");
			
			StringBuffer sb2 = null;
			
			int index = 0;
			while(it.hasNext()){
				int id = it.next();
				
				if(0 == index){
					sb2 = new StringBuffer(" ( ");
				}
				
				sb2.append(id + "");
				
				// The pre-increment counts the id just appended, so [3, 5] yields "delete from
				// chatgroupmessage where chatgroupid in   ( 3 , 5 )".
				if(++index == groupIds.size()){
					//this is last one, append " )"
					sb2.append(" )");
				}else{
					sb2.append(" , ");
				}
			}
			
			db.execSQL(sb1.toString() + sb2.toString());
		}
	}
	
	/**
	 * Removes every chat group of one authority together with its messages. The authorityId is
	 * concatenated into the SQL as an int.
	 */
	public static void removeChatGroupsByAuthority(Context context, int authorityId){
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		List<Integer> chatgroupIds = new ArrayList<Integer>();
		ChatGroup group = null;
		
		Cursor cursor = db.rawQuery("select * from chatgroup where authorityId = " + authorityId, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			group = new ChatGroup(cursor);
			chatgroupIds.add(group.id);
			cursor.moveToNext();
		}
		
		// Messages go first, while the ids collected above still name existing chat groups.
		deleteMessagesOfChatGroups(chatgroupIds, db);
		
		String sql = "delete from chatgroup where authorityId = " + 
				authorityId;
		
		db.execSQL(sql);
		
		DatabaseSchema.closeCursor(db, cursor);
	}
	
	/**
	 * Overwrites the lock level and lock time of the row with this local id.
	 */
	public static void updateLockLevelAndTime(Context context,int chatgroupId,int lastLevel ,int lastLockTime){
		Logger.debug(TAG, "updateChatGroupLockLevelAndTime");
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("lastLockLevel", lastLevel);
		values.put("lastLockTime", lastLockTime);

		StringBuffer whereString = new StringBuffer();
		whereString.append("id").append(" = ?");
		
		String[] strWhere = new String[] { chatgroupId + "" };
		db.update("chatgroup", values,
				whereString.toString(), strWhere);
		
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Writes a string into the column named by columeName. The row is matched on the id column, so
	 * groupId here is a local row id, not the groupId column.
	 */
	public static void updateStringField(Context context,long groupId,String field,String columeName) {
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(columeName, field);
		StringBuffer whereString = new StringBuffer();
		whereString.append("id").append(" = ?");
		String[] strWhere = new String[] { groupId + "" };
		db
				.update("chatgroup", values,
						whereString.toString(), strWhere);
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Integer counterpart of updateStringField, matched on the same id column.
	 */
	public static void updateIntField(Context context,long groupId,int field,String columeName) {
		DatabaseSchema schema = DatabaseSchema.getInstance(context);
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(columeName, field);
		StringBuffer whereString = new StringBuffer();
		whereString.append("id").append(" = ?");
		String[] strWhere = new String[] { groupId + "" };
		db.update("chatgroup", values,
				whereString.toString(), strWhere);
		DatabaseSchema.closeCursor(db, null);
	}
	
	/**
	 * Stores the draft text in data3 as the output of LocalCrypto.encryptText for myUserId, on the
	 * row with this local id.
	 */
	public static void saveDraft(long chatgroupid,String data,int myUserId) {
	    DatabaseSchema schema = DatabaseSchema.getInstance();
		SQLiteDatabase db = schema.helper.getWritableDatabase();
		
		LocalCrypto crypto = new LocalCrypto();
		String encrypted = crypto.encryptText(data, myUserId);
		ContentValues values = new ContentValues();
		values.put("data3", encrypted);
		StringBuffer whereString = new StringBuffer();
		whereString.append("id").append(" = ?");
		String[] strWhere = new String[] { chatgroupid + "" };
		db.update("chatgroup", values,
				whereString.toString(), strWhere);
		
		DatabaseSchema.closeCursor(db, null);
	}
	
	public static ArrayList<ChatGroup> getChatGroupsForCloud(){
		ArrayList<ChatGroup> chatgroups = new ArrayList<ChatGroup>();
		DatabaseSchema schema = DatabaseSchema.getInstance();
		SQLiteDatabase db = schema.helper.getWritableDatabase();
				
		Cursor cursor;
		ChatGroup group;
		StringBuffer sb = new StringBuffer();
		
		// The parentheses keep the "or" inside the groupType condition: rows qualify when data7 is
		// null or 0 and groupType is not 9.
		sb.append("( ");
		sb.append("data7").append(" is null or ");
		sb.append("data7").append("  = ? ) and ");
		sb.append("groupType").append(" != ? ");
			
		String[] whereValue = { 0 + "", "9" };
		cursor = db.query("chatgroup", null, sb.toString(),
				whereValue, null, null, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			group = new ChatGroup();
			// These rows are filled through createChatGroupForCloud, not through the Cursor
			// constructor the other lookups use.
			group.createChatGroupForCloud(cursor);
			chatgroups.add(group);
			cursor.moveToNext();
		}
		DatabaseSchema.closeCursor(db, cursor);
		return chatgroups;
	}
}
