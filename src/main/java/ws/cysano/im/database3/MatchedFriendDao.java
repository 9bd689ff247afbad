/*
 * Static helpers that insert, update, delete and query rows in the matchedfriend SQLite table.
 * Each call gets the writable database from DatabaseSchema.getInstance and passes it to
 * DatabaseSchema.closeCursor when done. Rows are written from FriendRequestInfo objects and read
 * back as Friend objects, selected by the id, foundUserId, localId or authorityId column. No state
 * is kept between calls; the schema singleton is the only resource they share.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.friends.FriendRequestInfo;
import ws.cysano.im.util.Logger;

public class MatchedFriendDao {
    /**
     * Returns false only for a null argument. With valid arguments it returns true whether or not
     * the insert succeeds. After a successful insert, friendRequestInfo.authorityId holds the new
     * row id.
     */
    public static boolean saveMatchedFriend(FriendRequestInfo friendRequestInfo, Context context) {
        boolean ret = true;
        if (friendRequestInfo == null || context == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("kexinId", friendRequestInfo.kId);
        values.put("foundUserId", friendRequestInfo.userId);
        values.put("localId", friendRequestInfo.messageType);
        values.put("isHidden", (friendRequestInfo.isInviteFriend ? 1 : 0));
        values.put("matchedPhoneNumber", friendRequestInfo.nickName);
        values.put("matchedEmail", friendRequestInfo.number);
        values.put("contactName", friendRequestInfo.additionalMsg);
        values.put("authorityId", friendRequestInfo.status);

        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        long returnValues = db.insert("matchedfriend", null, values);
        // insert returns -1 on failure, so the write-back happens only for a real row id. A row id
        // above Integer.MAX_VALUE would make parseInt throw NumberFormatException.
        if (returnValues > 0) {
            int id = Integer.parseInt("" + returnValues);
            friendRequestInfo.authorityId = id;
        }

        DatabaseSchema.closeCursor(db, null);
        return ret;
    }

    public static void deleteById(long id, Context context) {
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        // The id is passed as a bind argument, not placed in the SQL text. An id with no row
        // changes nothing and raises no error.
        db.execSQL("delete from matchedfriend where id = ?", new Long[]{id});

        DatabaseSchema.closeCursor(db, null);
    }

    /**
     * May remove several rows, one for each match of that found user.
     */
    public static void deleteByFoundUserId(long userId, Context context) {
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        db.execSQL("delete from matchedfriend where foundUserId = ?", new Long[] { userId });

        DatabaseSchema.closeCursor(db, null);
    }

    public static void deleteByLocalId(long localId, Context context) {
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        db.execSQL("delete from matchedfriend where localId = ?", new Long[] { localId });

        DatabaseSchema.closeCursor(db, null);
    }

    public static void deleteByAuthorityId(int authorityId, Context context) {
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        db.execSQL("delete from matchedfriend where authorityId = ?", new Integer[]{authorityId});

        DatabaseSchema.closeCursor(db, null);
    }

    /**
     * Empties the table but keeps its schema.
     */
    public static void deleteAll(Context context) {
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        db.execSQL("delete from matchedfriend");

        DatabaseSchema.closeCursor(db, null);
    }

    /**
     * The authorityId argument is compared with the id column, which holds the row id that
     * saveMatchedFriend writes back into FriendRequestInfo.authorityId. The method returns true
     * without checking how many rows were updated.
     */
    public static boolean updateFriend(long authorityId, long localId,
                                       boolean isHidden, Context context) {
        ContentValues values = new ContentValues();
        values.put("localId", localId);
        // SQLite binds the boolean as 1 or 0, which getByAuthorityId reads back with == 1.
        values.put("isHidden", isHidden);
        StringBuffer where = new StringBuffer();
        where.append("id").append("  = ?");
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        db.update("matchedfriend", values, where.toString(),
                new String[]{String.valueOf(authorityId)});
        DatabaseSchema.closeCursor(db, null);

        return true;
    }

    /**
     * Reads through the writable database. Returns an empty list when no row matches; otherwise it
     * builds one Friend per row, in cursor order.
     */
    public static ArrayList<Friend> getByAuthorityId(int authorityId, Context context) {
        DatabaseSchema schema = DatabaseSchema.getInstance(context);
        SQLiteDatabase db = schema.getWritableDatabase();

        ArrayList<Friend> list = new ArrayList<Friend>();
        Cursor cursor = db.query("matchedfriend",
                new String[]{
                        "id",
                        "kexinId",
                        "foundUserId",
                        "localId",
                        "isHidden",
                        "matchedPhoneNumber",
                        "matchedEmail",
                        "contactName",
                        "authorityId"},
                "authorityId = ?",
                new String[] { "" + authorityId }, null, null, null);

        // Each column name looked up here is in the projection above, so getColumnIndex does not
        // return -1.
        while (cursor.moveToNext()) {
            Friend friend = new Friend();
            friend.id = cursor.getInt(cursor.getColumnIndex("id"));
            friend.kID = cursor.getInt(cursor.getColumnIndex("kexinId"));
            friend.userId = cursor.getLong(cursor.getColumnIndex("foundUserId"));
            friend.contactsId = cursor.getLong(cursor.getColumnIndex("localId"));
            friend.isHidden = cursor.getInt(cursor.getColumnIndex("isHidden")) == 1;
            friend.nickName = cursor.getString(cursor.getColumnIndex("contactName"));
            friend.number = cursor.getString(cursor.getColumnIndex("matchedPhoneNumber"));
            friend.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));

            list.add(friend);
        }
        DatabaseSchema.closeCursor(db, cursor);
        return list;
    }

    /**
     * Returns false for a null context, for no match, or for any Throwable from opening or
     * querying the database; such a Throwable is logged, not rethrown.
     */
    public static boolean hasMatchedFriends(int authorityId, Context context){
        String[] columns = { "id" };
        String[] selectionArgs = { "" + authorityId };

        boolean hasRecord = false;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        if(context!=null){
            try {
                DatabaseSchema schema = DatabaseSchema.getInstance(context);
                db = schema.getWritableDatabase();
                // query puts the selection after WHERE, so this becomes WHERE authorityId = ?
                // limit 1 and the cursor holds at most one row.
                cursor = db.query(
                        "matchedfriend",
                        columns,
                        "authorityId = ? limit 1",
                        selectionArgs, null, null, null);
                if(cursor!=null){
                    hasRecord = cursor.getCount()>0;
                }else{
                    hasRecord = false;
                }
            } catch (Throwable e) {
                Logger.error("MatchedFriendTableOperation", "has Record error!");
            } finally {
                // Runs on both success and failure. db or cursor may still be null here if
                // getInstance or query threw.
                DatabaseSchema.closeCursor(db, cursor);
            }
        }
        return hasRecord;
    }
}
