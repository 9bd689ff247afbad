/*
 * Keeps one row per auto-add-friend invite in the autoaddfriend table, and lookups find these rows
 * by inviteId. insertAutoAddFriend copies a FriendRecord into a row under different column names,
 * and getAuthorityId and hasInvite later find that row by the same invite id.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ws.cysano.im.model.friends.FriendRecord;

/** desc: 自动添加好友 */
public class AutoAddFriendDao {
    /**
     * 添加自动加好友记录
     * 
     * @param record
     * @param context
     * @return
     */
    public static boolean insertAutoAddFriend(FriendRecord record, Context context) {
        if (record == null || context == null)
            return false;

        ContentValues cv = new ContentValues();
        // FriendRecord fields are stored under other column names: userId goes to kexinId,
        // contactId to userId, photoId to inviteId, groupId to circleId and count to authorityId,
        // so readers must use this mapping.
        cv.put("kexinId", record.userId);
        cv.put("userId", record.contactId);
        cv.put("inviteId", record.photoId);
        cv.put("circleId", record.groupId);
        cv.put("authorityId", record.count);

        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        long id = database.insert("autoaddfriend", null, cv);

        // The new row id is written into record.type only when the insert succeeds; the method
        // returns true even when insert returned -1.
        if (id > 0) {
            record.type = Integer.parseInt(id + "");
        }

        DatabaseSchema.closeCursor(database, null);
        return true;

    }

    /**
     * 获得邀请者用户id
     * 
     * @param inviteId
     * @param context
     * @return
     */
    public static int getAuthorityId(long inviteId, Context context) {
        // An invite id of 0 returns -1 without opening the database, the same value returned when
        // no row matches.
        if (inviteId == 0)
            return -1;
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        Cursor cursor = database.query("autoaddfriend", null,
                "inviteId = ?",
                new String[] { inviteId + "" }, null, null, null);
        int authorityId = -1;
        if (cursor.moveToFirst()) {
            authorityId = cursor.getInt(cursor
                    .getColumnIndex("authorityId"));
        }
        DatabaseSchema.closeCursor(database, cursor);
        return authorityId;
    }

    /**
     * is has auto add friend invite
     * 
     * @param inviteId
     *            邀请者 id
     * @param authorityId
     * @param context
     * @return
     */
    public static boolean hasInvite(long inviteId, int authorityId, Context context) {
        DatabaseSchema db = DatabaseSchema.getInstance(context);
        SQLiteDatabase database = db.getWritableDatabase();
        Cursor cursor = database.query("autoaddfriend", null,
                "inviteId = ?",
                new String[] { inviteId + "" }, null, null, null);
        boolean flag = false;
        // True when at least one row has this invite id.
        if (cursor.getCount() > 0) {
            flag = true;
        }
        DatabaseSchema.closeCursor(database, cursor);
        return flag;

    }

}
