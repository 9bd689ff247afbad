/*
 * Saves and loads password folder rows in the friend database's PasswordFolder table. It also
 * records, in the static folderMap keyed by passwordId, the stored category code and status of
 * each saved item. savePasswordFolders maps each item's category to a stored code and encrypts
 * titles for categories above 7. loadPasswordFolders reads rows ordered by status and decrypts
 * every title with that status.
 */
package ws.cysano.im.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.model.cloud.media.MediaSize;
import ws.cysano.im.model.local_crypto.cipher.LocalFileCrypto;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordFolderTable {
    /**
     * Shared mutable state that savePasswordFolders fills and that nothing in this class clears.
     * Width holds the stored category code and height holds the status.
     */
    public static HashMap<Integer, MediaSize> folderMap = new HashMap<Integer, MediaSize>();

    public static ArrayList<PasswordItem> loadPasswordFolders(Context context, String accountName) {
        ArrayList<PasswordItem> passwordList = new ArrayList<PasswordItem>();
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        StringBuffer stb = new StringBuffer();
        stb.append("select * from ").append("PasswordFolder")
                .append(" order by ")
                .append("passworGroup_field4").append(" asc");
        Cursor c = db.rawQuery(stb.toString(), null);
        while (c.moveToNext()) {
            PasswordItem password = new PasswordItem();
            password.category = c.getInt(c.getColumnIndex("passworGroup_field1"));
            password.title = c.getString(c.getColumnIndex("passworGroup_field2"));
            password.extraFlag = c.getInt(c.getColumnIndex("passworGroup_field3"));
            password.status = c.getInt(c.getColumnIndex("passworGroup_field4"));
            LocalFileCrypto crypto = new LocalFileCrypto();
            // Decryption is applied to every row, including rows saved from categories 2 to 7,
            // whose titles were stored unencrypted.
            password.title = crypto.decryptText(password.title, password.status);
            passwordList.add(password);
        }
        DatabaseManager.closeCursor(db, c);
        return passwordList;
    }

    public static boolean savePasswordFolders(Context context,
                                              ArrayList<PasswordItem> passwordItems, String accountName) {
        SQLiteDatabase db = DatabaseManager.getInstance().getFriendDatabase(accountName);
        if (db == null) {
            return false;
        }
        db.beginTransaction();
        long row = 0;
        // All inserts run in one transaction, and row keeps only the last insert's id, so the
        // result reflects only the final stored item.
        for (PasswordItem item : passwordItems) {
            // category 1 is not stored
            if (item.category == 1) {
                continue;
            }
            if (item.category > 7) {
                ContentValues cv = new ContentValues();
                MediaSize size = new MediaSize();
                // Categories above 7 are stored as 100 plus their offset past 7, so category 9
                // gives 102, while field3 still stores the category minus 2, which gives 7.
                size.width = item.category - 7 + 100;
                size.height = item.status;
                folderMap.put(item.passwordId, size);
                cv.put("passworGroup_field1", size.width);
                LocalFileCrypto crypto = new LocalFileCrypto();
                // The item's title is overwritten with its encrypted form, so the caller's item
                // object changes too.
                item.title = crypto.encryptText(item.title, item.status);
                cv.put("passworGroup_field2", item.title);
                cv.put("passworGroup_field3", item.category - 2);
                cv.put("passworGroup_field4", item.status);
                row = db.insert("PasswordFolder", null, cv);
            } else {
                ContentValues cv = new ContentValues();
                MediaSize size = new MediaSize();
                // Categories 7 and below are stored as the category minus 1, so category 3 gives 2
                // with field3 at 1. Categories 0 and below give negative codes.
                size.width = item.category - 1;
                size.height = item.status;
                folderMap.put(item.passwordId, size);
                cv.put("passworGroup_field1", item.category - 1);
                cv.put("passworGroup_field2", item.title);
                cv.put("passworGroup_field3", item.category - 2);
                cv.put("passworGroup_field4", item.status);
                row = db.insert("PasswordFolder", null, cv);

            }
        }
        try {
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        // An empty list, a list holding only category 1 items, or a failed last insert returning
        // -1 all give false.
        if (row > 0) {
            return true;
        } else {
            return false;
        }
    }
}
