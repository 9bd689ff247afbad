/*
 * Stores and reads NumberInfo notes in two tables: noteTable in the friend database and note in
 * the circle database. insertNote and loadNotes use noteTable; the time held in name is converted
 * through TimestampConverter, and loadNotes rewraps the value with LocalCryptoManager for the
 * note's type. insertExternalNote writes to note only when isNoteExists finds no row with the same
 * content, so content serves as the duplicate key there.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.chat.NumberInfo;
import ws.cysano.im.model.cloud.headpic.TimestampConverter;
import ws.cysano.im.model.local_crypto.cipher.LocalCryptoManager;
import ws.cysano.im.util.Logger;

public class NoteTable {
    public static boolean insertNote(Context context, NumberInfo notes, String accountName) {
        if (notes == null || context == null) {
            return false;
        }

        ContentValues args = new ContentValues();
        args.put("Note_field1", notes.id);
        // Name is converted to epoch seconds before storage. loadNotes reads it back with
        // getDouble and turns it into a decimal string, so a stored 1700 comes back as "1700.0".
        args.put("Note_field3", TimestampConverter.toEpochSeconds(notes.name));
        args.put("Note_field2", notes.value);
        args.put("Note_field4", notes.type);

        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        if (db == null) {
            return false;
        }

        try {
            db.insert("noteTable", null, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Looks for an exact content match in note. A null content is bound as the string "null"
     * because of the string concatenation.
     */
    public static boolean isNoteExists(Context context, String content, String ownerId) {
        SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(ownerId);

        StringBuffer selection = new StringBuffer();
        selection.append("content").append("  = ? ");
        Cursor c = db.query("note", null, selection.toString(), new String[]{"" + content}, null, null, null);

        if ((c != null) && (c.getCount() >= 1)) {
            DatabaseManager.closeCursor(db, c);
            return true;
        }

        DatabaseManager.closeCursor(db, c);
        return false;
    }

    public static boolean insertExternalNote(Context context, NumberInfo notes, String ownerId) {
        if (notes == null || context == null) {
            return false;
        }
        // When a matching note already exists, nothing is written and false is returned, the same
        // value a failed insert gives.
        if (!isNoteExists(context, notes.value, ownerId)) {
            ContentValues args = new ContentValues();
            // Here name goes through fromEpochSeconds, the opposite direction from the
            // toEpochSeconds call in insertNote.
            args.put("timeStamp", TimestampConverter.fromEpochSeconds(notes.name));
            args.put("title", notes.code);
            args.put("content", notes.value);
            args.put("path", notes.extra);
            args.put("authorityID", notes.type);

            SQLiteDatabase db = DatabaseManager.getInstance().getCircleDatabase(ownerId);
            if (db == null) {
                return false;
            }
            try {
                long result = db.insert("note", null, args);
                Logger.log("ExternalNoteTableOperation", "insert note result :" + result);
                // True only means the insert call returned; the logged result is -1 when SQLite
                // rejected the row.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                DatabaseManager.closeCursor(db, null);
            }
        }

        return false;
    }


    public static ArrayList<NumberInfo> loadNotes(Context ctx, String accountName) {
        ArrayList<NumberInfo> notesList = new ArrayList<NumberInfo>();
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);

        String sql = "select * from noteTable ";
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            // A new LocalCryptoManager is created for each row, and the stored value is rewrapped
            // with the row's type as the id.
            LocalCryptoManager crypto=new LocalCryptoManager();
            NumberInfo notes = new NumberInfo();
            notes.id = c.getInt(c.getColumnIndex("Note_field1"));
            notes.name=String.valueOf(c.getDouble(c.getColumnIndex("Note_field3")));
            notes.value = c.getString(c.getColumnIndex("Note_field2"));
            notes.type = c.getInt(c.getColumnIndex("Note_field4"));
            notes.value=crypto.rewrapStringForId(notes.value,notes.type);
            notesList.add(notes);
        }
        DatabaseManager.closeCursor(db, c);
        return notesList;
    }
}
