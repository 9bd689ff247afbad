/*
 * Saves and reads chat group membership rows in chatgroupmember, where each row links a
 * chatGroupId to a userId and kexinId. Rows are turned back into objects through the
 * ChatGroupMember(Cursor) constructor, and the database comes from the
 * DatabaseSchema.getInstance() overload that takes no context.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.messages.ChatGroupMember;

public class ChatGroupMemberDao {
    /**
     * 实体化群组成员
     * 
     * @param member 群组成员对象
     * @return 添加结果
     */
    public static long insertMember(ChatGroupMember member) {
    	// Stays 0 when member is null; otherwise holds the result of SQLiteDatabase.insert, which
    	// is the new row id or -1 on failure.
    	long id = 0;
    	if (member != null) {
    		ContentValues cv = new ContentValues();
        	cv.put("chatGroupId", member.chatGroupId);
        	cv.put("userId", member.userId);
        	cv.put("kexinId", member.kexinId);
            DatabaseSchema db = DatabaseSchema.getInstance();
        	SQLiteDatabase database = db.getWritableDatabase();
        	id = database.insert("chatgroupmember", null, cv);
            DatabaseSchema.closeCursor(database, null);
        }
        return id;
    }
    
    /**
     * 查询群组成员
     * @param userId 用户Id
     * @param chatGroupId 群组Id
     * @return 群组成员
     */
    public static ChatGroupMember findMember(long userId, int chatGroupId) {
    	ChatGroupMember member = null;
    	Cursor cursor = null;
    	DatabaseSchema db = DatabaseSchema.getInstance();
    	SQLiteDatabase database = db.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("chatGroupId").append("  = ? and ");
        builder.append("userId").append("  = ?");
        cursor = database.query("chatgroupmember", null, builder.toString(),
                new String[] { chatGroupId + "", userId + "" }, null, null, null);
        cursor.moveToFirst();
        // The loop walks every match and keeps the last one, so if there are duplicate rows for
        // the same user and group the later row wins; the result is null when nothing matches.
        while (!cursor.isAfterLast()) {
        	member = new ChatGroupMember(cursor);
            cursor.moveToNext();
        }
        DatabaseSchema.closeCursor(database, cursor);
    	
    	return member;
    }
    
    /**
     * Returns every member row of the group in query order, or an empty list when the group has
     * none.
     */
    public static ArrayList<ChatGroupMember> listMembers(int chatGroupId) {
        ArrayList<ChatGroupMember> members = new ArrayList<ChatGroupMember>();
        Cursor cursor = null;
        DatabaseSchema db = DatabaseSchema.getInstance();
        SQLiteDatabase database = db.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("chatGroupId").append("  = ? ");
        cursor = database.query("chatgroupmember", null, builder.toString(),
                new String[] { chatGroupId + "" }, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Each row is converted by the ChatGroupMember(Cursor) constructor while the cursor
            // sits on it, before moveToNext advances.
            members.add(new ChatGroupMember(cursor));
            cursor.moveToNext();
        }
        DatabaseSchema.closeCursor(database, cursor);
        return members;
    }
    
}
