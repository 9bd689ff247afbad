/*
 * Static helpers that store, query and delete rows of the FriendControlMsg table through the
 * shared DatabaseSchema helper. Each method takes a Context only to reach that helper. Each builds
 * its filter from msgType, msgSubType, authorityId, userId and isReceive, and turns rows into
 * FriendMessage objects or plain values. The isReceive column splits rows into received (1) and
 * unreceived (0) sets. The two authority list queries read only msgType 10 with msgSubType 65.
 * Queries pass their cursor and database to DatabaseSchema.closeCursor when done; inserts and
 * deletes do not.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.friends.FriendMessage;
import ws.cysano.im.util.Logger;

public class FriendControlMsgDao {

    /**
     * 查询对应权限的已接收控制消息
     * 
     * @param authorityId
     * @param context
     * @return ArrayList<FriendMessage> 控制消息列表
     */
    public static ArrayList<FriendMessage> getControlMsgsByAuthority(int authorityId,
            Context context) {
        ArrayList<FriendMessage> friends = new ArrayList<FriendMessage>();

        // Order follows the placeholders: msgType 10, msgSubType 65, the given authorityId, and
        // isReceive 1, so only received rows come back.
        String[] selectionArgs = new String[] {
                "10", "65",
                "" + authorityId, "1"
        };

        SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query(
                "FriendControlMsg",
                null,
                "msgType = ? and msgSubType = ? and authorityId = ? and isReceive = ? ",
                selectionArgs,
                null,
                null,
                null);

        // The FriendMessage cursor constructor decodes each row; with no match the list is empty.
        while (cursor.moveToNext()) {
            FriendMessage filterRecall = new FriendMessage(cursor);
            friends.add(filterRecall);
        }

        DatabaseSchema.closeCursor(db, cursor);
        return friends;
    }

    /**
     * Reads unreceived (isReceive 0) rows of the same type for authorityId that have a data1
     * value, grouped by userId so each user yields one row; the query does not fix which row
     * SQLite picks inside a group.
     */
    public static ArrayList<FriendMessage> getControlMsgsWithData(int authorityId, Context context) {
        ArrayList<FriendMessage> friends = new ArrayList<FriendMessage>();

        String[] selectionArgs = new String[] {
                "10", "65",
                "" + authorityId, "0"
        };

        SQLiteDatabase db = DatabaseSchema.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query(
                "FriendControlMsg",
                null,
                "msgType = ? and msgSubType = ? and authorityId = ? and isReceive = ?  and data1 is not null ",
                selectionArgs, "userId",
                null, null);

        while (cursor.moveToNext()) {
            FriendMessage filterRecall = new FriendMessage(cursor);
            // data1 holds the timestamp that saveControlMsg wrote, and it overrides whatever the
            // constructor set; rows whose value reads as 0 are skipped.
            filterRecall.timestamp = cursor.getLong(cursor
                    .getColumnIndex("data1"));
            if (0 == filterRecall.timestamp) {
                continue;
            }
            friends.add(filterRecall);
        }

        DatabaseSchema.closeCursor(db, cursor);
        return friends;
    }

    /**
     * 保存控制消息
     * 
     * @param msg 控制消息
     * @param context
     * @return int 0:无有效值;否则为插入记录的行ID
     */
    public static int saveControlMsg(FriendMessage msg, Context context) {
        Logger.debug("FriendCtrlMsg", "save....");
        // Stays 0 when msg or context is null, since no insert happens.
        int affectedRows = 0;

        if (msg != null && context != null) {
            ContentValues values = new ContentValues();

            values.put("msgType", msg.msgType);
            values.put("msgSubType", msg.msgSubType);
            values.put("mateData", msg.metaData);
            values.put("authorityId", msg.authorityId);
            values.put("userId", msg.userId);
            values.put("isReceive", msg.isReceive);
            // The timestamp is stored in data1, which getControlMsgsWithData reads back as the
            // timestamp.
            values.put("data1", msg.timestamp);

            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            // insert returns the new row ID, or -1 on failure; the value is narrowed to int and
            // also written to msg.id, so a failed insert leaves msg.id at -1.
            affectedRows = (int) (db.insert("FriendControlMsg", null, values));
            msg.id = affectedRows;
        }
        return affectedRows;
    }

    /**
     * 删除控制消息
     * 
     * @param msg 控制消息
     * @param context
     * @return b 成功/失败
     */
    public static boolean deleteControlMsg(FriendMessage msg, Context context) {
        Logger.debug("FriendCtrlMsg", "delete....delete(FriendControlMsg friendControlMsg,Context context)");
        boolean b = true;

        // Deletes by the row ID that saveControlMsg stored in msg.id; returns true whenever msg
        // and context are non-null, even if no row matched.
        if (msg != null && context != null) {
            String[] selectionArgs = new String[] {
                "" + msg.id
            };
            SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
            db.delete("FriendControlMsg", "id = ? ",
                            selectionArgs);
        } else {
            b = false;
        }

        return b;
    }

    /**
     * 删除指定authorityid相关控制消息
     * 
     * @param authorityid 某useruid的对应权限
     * @param context
     * @return true
     */
    public static boolean deleteControlMsgsByAuthority(int authorityid, Context context) {
        Logger.debug("FriendCtrlMsg", "delete....delete(int authorityid,Context context)");
        boolean b = true;
        String[] selectionArgs = new String[] {
            "" + authorityid
        };
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        // Removes every row for authorityid, whatever its type or receive state; the result is
        // always true.
        db.delete("FriendControlMsg", "authorityId = ? ",
                        selectionArgs);
        return b;
    }

    /**
     * 删除所有控制消息
     * 
     * @param context
     */
    public static boolean deleteAllControlMsgs(Context context) {
        Logger.debug("FriendCtrlMsg", "delete....delete(Context context)");
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        // A null where clause deletes all rows of the table.
        db.delete("FriendControlMsg", null, null);

        return true;
    }

    /**
     * Deletes the rows matching userId and isReceive; the filter uses only those two columns and
     * the result is always true.
     */
    public static boolean deleteControlMsgsByUserAndReceive(int authorityid, long userId,
            int isReceive, Context context) {
        Logger.debug("FriendCtrlMsg", "delete(int authorityid, long userId,int isReceive,Context context)");
        boolean b = true;
        String[] selectionArgs = new String[] {
                "" + userId, "" + isReceive
        };
        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        db.delete("FriendControlMsg", "userId = ? and isReceive = ? ", selectionArgs);

        return b;
    }

    /**
     * 判断有没有对应被操作人和接收状态的消息
     * 
     * @param AuthorityId
     * @param userId
     * @param isReceive
     * @param context
     * @return 是否存在
     */
    public static boolean hasControlMsgsForUser(int AuthorityId, long userId, int isReceive,
            Context context) {
        ArrayList<FriendMessage> friends = new ArrayList<FriendMessage>();

        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        // Filters on userId and isReceive only and reads every matching row before checking the
        // size; the result is true when at least one row exists.
        Cursor cursor = db.query("FriendControlMsg", null,
                "userId = ? and isReceive = ? ", new String[] {
                        "" + userId, "" + isReceive
                }, null, null, null);

        while (cursor.moveToNext()) {
            FriendMessage filterRecall = new FriendMessage(cursor);
            friends.add(filterRecall);
        }

        DatabaseSchema.closeCursor(db, cursor);

        return friends.size() > 0;
    }

    /**
     * Returns -1 when no row matches userId and isReceive; when several match, the first row of
     * this unordered query supplies the value.
     */
    public static int getAuthorityIdForUser(long usderKId, int isReceive, Context context) {
        int authorityId = -1;

        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Cursor cursor = db.query("FriendControlMsg",
                new String[] {
                    "authorityId"
                },
                "userId = ? and isReceive = ? ",
                new String[] {
                         "" + usderKId, "" + isReceive
                }, null, null, null);

        if (cursor.moveToFirst()) {
            authorityId = cursor.getInt(cursor
                    .getColumnIndex("authorityId"));
        }

        DatabaseSchema.closeCursor(db, cursor);

        return authorityId;
    }

    /**
     * Collects the distinct userId values among unreceived (isReceive 0) rows for authority, in
     * the order first seen.
     */
    public static ArrayList<Long> getUserIdsByAuthority(int authority, Context context) {
        ArrayList<Long> userIds = new ArrayList<Long>();

        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Cursor cursor = db.query("FriendControlMsg", null,
                "authorityId = ? and isReceive = ? ", new String[] {
                        "" + authority, "0"
                }, null, null, null);

        while (cursor.moveToNext()) {
            long userid = cursor.getLong(cursor.getColumnIndex("userId"));

            // contains compares boxed Longs by value, so a user with three rows is added once;
            // each check scans the list, so cost grows with the square of the row count.
            if (!userIds.contains(userid)) {
                userIds.add(userid);
            }
        }

        DatabaseSchema.closeCursor(db, cursor);
        return userIds;
    }
}
